package com.example.youtubeinbackground

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(MediaServiceRule()).around(compose)

    @Test
    fun startChecksTheLicenceThenShowsThePlayerWithTheTrialBanner() {
        // The licence stub always refuses, so the player opens under the trial, and the banner
        // counts down the hours.
        compose.waitForText("Ready to play")
        compose.onNodeWithText("hours remaining", substring = true).assertExists()
        val prefs = compose.activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // The trial start time is written on the first launch. The default of 0 stands for no
        // stored start.
        assertTrue(prefs.getLong(MainActivity.KEY_TRIAL_START, 0L) > 0L)

        // Every start checks first. Started again warm, the check is seen before its answer comes.
        compose.activityRule.scenario.recreate()
        // The text can be caught here only because the stub's answer comes after a one-second
        // sleep.
        compose.onNodeWithText("Checking license status...").assertExists()
        compose.waitForText("Ready to play")
    }

    @Test
    fun languageSwitchesStringsAndDirectionAndSurvivesRecreation() {
        compose.waitForText("Ready to play")
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("العربية").performClick()
        compose.onNodeWithText("الإعدادات").assertExists()
        // Right to left: the close button now stands left of the title.
        val close = compose.onNodeWithText("إغلاق").fetchSemanticsNode().boundsInRoot
        val title = compose.onNodeWithText("الإعدادات").fetchSemanticsNode().boundsInRoot
        // In a right-to-left layout the close button's right edge lies at or left of the title's
        // left edge.
        assertTrue(close.right <= title.left)

        // After recreation the Arabic strings must still be shown, with the settings sheet still
        // open.
        compose.activityRule.scenario.recreate()
        compose.waitForText("الإعدادات")
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun pasteFillsTheLinkOrSaysTheClipboardIsEmpty() {
        compose.waitForText("Ready to play")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.clearPrimaryClip()
        compose.onNodeWithText("Paste").performClick()
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
        // Only the controls card's play button is there, not the link's.
        compose.onAllNodesWithContentDescription("Play").assertCountEquals(1)

        // The surrounding spaces are trimmed, so the field shows the bare link. A Play button for
        // the link appears even though the link is not yet checked.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", " https://youtu.be/abc "))
        compose.onNodeWithText("Paste").performClick()
        compose.onNodeWithText("https://youtu.be/abc").assertExists()
        compose.onAllNodesWithContentDescription("Play").assertCountEquals(2)
    }

    @Test
    fun settingsOpenAndCloseKeepTheQualityAndClearTheHistory() {
        compose.waitForText("Ready to play")
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("Default playback quality").assertExists()
        compose.onNodeWithText("High").performClick()

        compose.activityRule.scenario.recreate()
        compose.waitForText("Default playback quality")
        // The settings sheet stays open across recreation, and the chosen quality is read back
        // from the activity state.
        assertEquals(AudioQuality.HIGH, compose.activity.defaultQuality.value)

        compose.onNodeWithText("Clear playback history").performClick()
        assertEquals("Playback history cleared", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Ready to play").assertExists()
        compose.onNodeWithText("No playback history yet.").assertExists()
    }
}
