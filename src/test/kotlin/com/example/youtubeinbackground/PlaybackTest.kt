package com.example.youtubeinbackground

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    private val youTube = object : ExternalResource() {
        lateinit var server: YouTubeStandIn
        override fun before() {
            server = YouTubeStandIn(VIDEOS).start()
        }
        override fun after() = server.close()
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(MediaServiceRule()).around(youTube).around(compose)

    private fun play(link: String) {
        compose.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", link))
        compose.onNodeWithText("Paste").performClick()
        // The link's play button comes first, before the controls card's.
        compose.onAllNodesWithContentDescription("Play")[0].performClick()
    }

    private fun playToEnd(id: String) {
        play("https://youtu.be/$id")
        check(idleUntil { compose.controller.currentMediaItem?.mediaId == watch(id) && compose.controller.playbackState == Player.STATE_ENDED })
    }

    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    @Test
    fun eachLinkFormPlaysTheCanonicalItemAndJoinsTheHistory() {
        compose.waitForText("Ready to play")
        val links = listOf(
            "https://youtu.be/okVideo0001" to "okVideo0001",
            "https://www.youtube.com/watch?v=okVideo0002&t=5" to "okVideo0002",
            "https://youtube.com/shorts/okVideo0003" to "okVideo0003",
        )
        for ((link, id) in links) {
            play(link)
            check(idleUntil { compose.controller.currentMediaItem?.mediaId == watch(id) })
            compose.waitForText("Tone $id")
        }
        assertEquals(links.map { watch(it.second) }.reversed(), compose.activity.historyState.map { it.url })
        compose.onNodeWithText("Tone okVideo0001").assertExists()

        play("https://example.com/watch?v=okVideo0001")
        assertEquals("Please enter a valid YouTube link", ShadowToast.getTextOfLatestToast())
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
        System.clearProperty("youtube.baseUrl")
        play("https://youtu.be/okVideo0001")
        compose.waitForText("Failed to extract the link. Details: ")

        compose.onNodeWithText("Copy details").performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(compose.activity.lastExtractionError.value, clip.getItemAt(0).text.toString())
        assertTrue(clip.getItemAt(0).text.startsWith("Failed to extract the link. Details: "))
    }

    @Test
    fun controlsToggleSeekAndSaveThePosition() {
        compose.waitForText("Ready to play")
        playToEnd("okVideo0001")
        val controller = compose.controller
        controller.pause()
        compose.onNodeWithText("-30s").performClick()
        check(idleUntil { controller.currentPosition == 90_000L })
        compose.onNodeWithText("+30s").performClick()
        check(idleUntil { controller.currentPosition == 120_000L })
        controller.seekTo(10_000L)
        compose.onNodeWithText("-30s").performClick()
        check(idleUntil { controller.currentPosition == 0L })
        compose.onNodeWithText("+30s").performClick()
        check(idleUntil { controller.currentPosition == 30_000L })

        compose.onNodeWithContentDescription("Save & stop").performClick()
        assertEquals("Listening position saved", ShadowToast.getTextOfLatestToast())
        compose.waitForText("00:30 / 02:00")

        compose.onAllNodesWithContentDescription("Play")[1].performClick()
        assertTrue(controller.playWhenReady)
    }

    @Test
    fun historyRowsResumeDeleteSurviveRecreationAndLosePositionsOnFooterClear() {
        compose.waitForText("Ready to play")
        playToEnd("okVideo0001")
        compose.controller.pause()
        compose.onNodeWithText("-30s").performClick()
        compose.onNodeWithContentDescription("Save & stop").performClick()
        playToEnd("okVideo0002")

        var startedAt = -1L
        compose.controller.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                if (startedAt < 0 && player.currentMediaItem?.mediaId == watch("okVideo0001") && player.playbackState == Player.STATE_READY) {
                    startedAt = player.currentPosition
                }
            }
        })
        compose.onNodeWithText("Tone okVideo0001").performClick()
        check(idleUntil { startedAt >= 0 })
        assertTrue("started at $startedAt", startedAt in 90_000L until 100_000L)

        compose.activityRule.scenario.recreate()
        compose.waitForText("Tone okVideo0002")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Tone okVideo0002")) and !hasText("Tone okVideo0002"))
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Tone okVideo0002")))
            .fetchSemanticsNodes()
        compose.onNodeWithText("Clear playback history").performClick()
        val positions = compose.activity.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        assertTrue(positions.all.isEmpty())
        compose.waitForText("00:00 / 00:00")
    }

    private companion object {
        val VIDEOS = """[
            {"id": "okVideo0001", "title": "Tone okVideo0001", "status": "ok"},
            {"id": "okVideo0002", "title": "Tone okVideo0002", "status": "ok"},
            {"id": "okVideo0003", "title": "Tone okVideo0003", "status": "ok"},
            {"id": "captcha0001", "title": "", "status": "captcha"},
            {"id": "ageLimit001", "title": "", "status": "age-restricted"},
            {"id": "gone0000001", "title": "", "status": "unavailable"},
            {"id": "broken00001", "title": "", "status": "malformed"},
            {"id": "silent00001", "title": "Silent", "status": "ok", "sampleRates": []}
        ]"""
    }
}
