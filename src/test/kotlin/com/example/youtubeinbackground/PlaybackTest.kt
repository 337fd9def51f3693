package com.example.youtubeinbackground

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.YouTubeStandIn

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * start() also sets the youtube.baseUrl system property, which the StreamInfo stub reads on
     * every extraction, so the server must be up before any link is played.
     */
    private val youTube = object : ExternalResource() {
        lateinit var server: YouTubeStandIn
        override fun before() {
            server = YouTubeStandIn(VIDEOS).start()
        }
        override fun after() = server.close()
    }

    private val mediaService = MediaServiceRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(mediaService).around(youTube).around(compose)

    private fun play(link: String) {
        compose.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", link))
        compose.onNodeWithText("Paste").performClick()
        // The link's play button comes first, before the controls card's.
        compose.onAllNodesWithContentDescription("Play")[0].performClick()
    }

    /**
     * Both conditions must hold at the same poll: the item must be the requested one and playback
     * must have ended. check() fails the test if that does not happen within idleUntil's 15 s.
     */
    private fun playToEnd(id: String) {
        play("https://youtu.be/$id")
        check(idleUntil { compose.controller.currentMediaItem?.mediaId == watch(id) && compose.controller.playbackState == Player.STATE_ENDED })
    }

    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    @Test
    fun eachLinkFormPlaysTheCanonicalItemAndJoinsTheHistory() {
        // "Ready to play" appears only once the start-up licence check is over, so every test
        // waits for it before touching the controls.
        compose.waitForText("Ready to play")
        val links = listOf(
            "https://youtu.be/okVideo0001" to "okVideo0001",
            "https://www.youtube.com/watch?v=okVideo0002&t=5" to "okVideo0002",
            "https://youtube.com/shorts/okVideo0003" to "okVideo0003",
        )
        // The three forms are a youtu.be short link, a watch link with an extra t parameter and a
        // shorts link. Each must end up as the same canonical media id.
        for ((link, id) in links) {
            play(link)
            // The controller's current item shows that the extraction and the item switch have
            // finished before the title count is checked.
            check(idleUntil { compose.controller.currentMediaItem?.mediaId == watch(id) })
            // The title stands in the controls card and in the new history row.
            check(idleUntil { compose.onAllNodesWithText("Tone $id").fetchSemanticsNodes().size == 2 })
        }
        // History is newest first: after playing 0001, 0002, 0003 it reads 0003, 0002, 0001, hence
        // the reversed list.
        assertEquals(links.map { watch(it.second) }.reversed(), compose.activity.historyState.map { it.url })

        // The host decides validity, so a v= parameter on example.com is still rejected, and only
        // a toast comes back.
        play("https://example.com/watch?v=okVideo0001")
        assertEquals("Please enter a valid YouTube link", ShadowToast.getTextOfLatestToast())
        // performScrollToNode fails when no row matches, so this confirms the rejected link left
        // the existing history row in place.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Tone okVideo0001"))
    }

    @Test
    fun defaultQualityPicksTheLowestOrHighestBitrate() {
        compose.waitForText("Ready to play")
        for ((quality, id, rate) in listOf(Triple("Low", "okVideo0001", 8000), Triple("High", "okVideo0002", 32000))) {
            compose.onNodeWithText("Open settings").performClick()
            compose.onNodeWithText(quality).performClick()
            compose.onNodeWithText("Close").performClick()
            play("https://youtu.be/$id")
            check(idleUntil { compose.controller.currentMediaItem?.mediaId == watch(id) })
            // The stream URL chosen by quality is carried in requestMetadata.mediaUri, so its file
            // name shows which stream was picked.
            assertTrue(compose.controller.currentMediaItem!!.requestMetadata.mediaUri.toString().endsWith("/$rate.wav"))
        }
    }

    @Test
    fun eachExtractionFailureShowsItsMessageAndCanBeCopied() {
        compose.waitForText("Ready to play")
        val failures = listOf(
            "captcha0001" to "YouTube requested a reCAPTCHA check. Try another link or wait a bit.",
            "ageLimit001" to "This video is age restricted and cannot be played right now.",
            "gone0000001" to "This video is unavailable, deleted, or private.",
            "broken00001" to "The link could not be parsed right now. The extractor may need an update.",
            "silent00001" to "No audio streams are available",
        )
        for ((id, message) in failures) {
            play("https://youtu.be/$id")
            compose.waitForText(message)
        }
        // Without the property, StreamInfo throws a plain ExtractionException, which the app
        // reports with the generic "Details:" prefix.
        System.clearProperty("youtube.baseUrl")
        play("https://youtu.be/okVideo0001")
        compose.waitForText("Failed to extract the link. Details: ")

        compose.onNodeWithText("Copy details").performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copied text must equal the stored error exactly, not just the visible prefix.
        assertEquals(compose.activity.lastExtractionError.value, clip.getItemAt(0).text.toString())
        assertTrue(clip.getItemAt(0).text.startsWith("Failed to extract the link. Details: "))
    }

    @Test
    fun controlsToggleSeekAndSaveThePosition() {
        compose.waitForText("Ready to play")
        play("https://youtu.be/longVideo01")
        val controller = compose.controller
        // Waiting for the Pause icon as well as isPlaying makes sure the UI has caught up before
        // the button is clicked.
        check(idleUntil { controller.isPlaying && compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithContentDescription("Pause").performClick()
        // Playback is paused so the position stays still and the seek checks below can compare
        // exact milliseconds.
        check(idleUntil { !controller.playWhenReady })

        // Starting at 70 s, -30s gives 40 s and +30s gives 70 s again.
        controller.seekTo(70_000L)
        for ((button, position) in listOf("-30s" to 40_000L, "+30s" to 70_000L)) {
            compose.onNodeWithText(button).performClick()
            check(idleUntil { controller.currentPosition == position })
        }
        // Starting at 10 s, -30s stops at 0 rather than going negative, and +30s then gives 30 s.
        controller.seekTo(10_000L)
        for ((button, position) in listOf("-30s" to 0L, "+30s" to 30_000L)) {
            compose.onNodeWithText(button).performClick()
            check(idleUntil { controller.currentPosition == position })
        }

        // Saving at 30 s then shows "00:30 / 05:00", the saved position against the 300 s length
        // of longVideo01.
        compose.onNodeWithContentDescription("Save & stop").performClick()
        assertEquals("Listening position saved", ShadowToast.getTextOfLatestToast())
        compose.waitForText("00:30 / 05:00")
        // With a link still pasted there are two Play buttons, and index 1 is the one on the
        // controls card.
        compose.onAllNodesWithContentDescription("Play")[1].performClick()
        assertTrue(controller.playWhenReady)
    }

    @Test
    fun historyRowsResumeDeleteSurviveRecreationAndLosePositionsOnFooterClear() {
        compose.waitForText("Ready to play")
        // The positions the service's player is handed the long item at.
        check(idleUntil { mediaService.service.get().sessions.isNotEmpty() })
        val player: Player = mediaService.service.get().sessions.single().player
        val startedAt = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The position is recorded at each transition to the long item, so startedAt shows
                // where each play of it began.
                if (mediaItem?.mediaId == watch("longVideo01")) startedAt += player.currentPosition
            }
        })
        // The first play after launch starts at the position saved before it.
        compose.activity.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
            .putLong(watch("longVideo01"), 60_000L).commit()
        play(watch("longVideo01"))
        check(idleUntil { compose.controller.isPlaying })
        // After pausing, seeking to 40 s and pressing Save & stop, the stored 60 000 is replaced
        // by 40 000 for the next play.
        compose.controller.pause()
        compose.controller.seekTo(40_000L)
        compose.onNodeWithContentDescription("Save & stop").performClick()
        playToEnd("okVideo0001")

        // The listener saved where playback ended.
        compose.waitForText("00:20 / 00:20")

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Tone okVideo0001"))
        // The clickable child of the okVideo0001 row removes that row. After recreation only
        // longVideo01 is left in the history.
        compose.onNode(hasClickAction() and hasParent(hasText("Tone okVideo0001"))).performClick()
        // Recreation checks that the history and the saved position come back from storage and not
        // from the old activity.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Tone longVideo01")
        assertEquals(listOf(watch("longVideo01")), compose.activity.historyState.map { it.url })
        // 00:40 is the position saved before okVideo0001 was played through.
        compose.waitForText("00:40 / 05:00")

        compose.onNodeWithText("Tone longVideo01").performClick()
        check(idleUntil { startedAt.size == 2 })
        // The first play started from the pre-seeded 60 s. Tapping the history row resumed from
        // the 40 s saved with Save & stop.
        assertEquals(listOf(60_000L, 40_000L), startedAt)

        // Stopped first, so the item cannot play on to its end and save that after the clear.
        compose.onNodeWithContentDescription("Save & stop").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Clear playback history"))
        compose.onNodeWithText("Clear playback history").performClick()
        val positions = compose.activity.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        // Clearing the history must also remove every saved position from player_prefs, leaving it
        // empty.
        assertTrue(positions.all.isEmpty())
        compose.waitForText("00:00 / 00:00")
    }

    private companion object {
        val VIDEOS = """[
            {"id": "okVideo0001", "title": "Tone okVideo0001", "status": "ok", "seconds": 20},
            {"id": "okVideo0002", "title": "Tone okVideo0002", "status": "ok", "seconds": 20},
            {"id": "okVideo0003", "title": "Tone okVideo0003", "status": "ok", "seconds": 20},
            {"id": "longVideo01", "title": "Tone longVideo01", "status": "ok", "seconds": 300, "sampleRates": [8000]},
            {"id": "captcha0001", "title": "", "status": "captcha"},
            {"id": "ageLimit001", "title": "", "status": "age-restricted"},
            {"id": "gone0000001", "title": "", "status": "unavailable"},
            {"id": "broken00001", "title": "", "status": "malformed"},
            {"id": "silent00001", "title": "Silent", "status": "ok", "sampleRates": []}
        ]"""
    }
}
