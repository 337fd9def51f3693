/*
 * Runs MainActivity under Robolectric and drives its Compose UI. The cases check the trial banner,
 * trial expiry, a refused activation, the WhatsApp contact link and phone formatting. Each case
 * writes a trial start into app_prefs and only then launches the activity, because checkLicense
 * reads that value at start. ActivityScenario.use closes the activity at the end of each block.
 */
package com.example.youtubeinbackground

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * An empty rule launches no activity, so each test can seed the preferences before
     * ActivityScenario starts one.
     */
    private val compose = createEmptyComposeRule()

    /**
     * MediaServiceRule is the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(MediaServiceRule()).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Starts the app with the trial begun hoursAgo hours before now. */
    private fun startWithTrialBegun(hoursAgo: Double): ActivityScenario<MainActivity> {
        // Example: 5.5 hours is 19,800,000 ms back. A negative value puts the start in the future.
        val start = System.currentTimeMillis() - (hoursAgo * 3_600_000).toLong()
        // commit writes synchronously, so the value is stored before the activity reads it.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(MainActivity.KEY_TRIAL_START, start).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun trialBannerCountsHoursAndLeadsToActivationAndAnOverTrialStartsThere() {
        // 18.5 hours remain, and checkLicense truncates that to 18.
        startWithTrialBegun(5.5).use {
            compose.waitForText("\uD83C\uDF81 Free trial · 18 hours remaining")
            compose.onNodeWithText("Activate").performClick()
            compose.onNodeWithText("App Activation").assertExists()
        }
        // Ended, and a start time in the future (a clock set back) counts as ended too.
        for (hoursAgo in listOf(24.5, -2.0)) {
            startWithTrialBegun(hoursAgo).use {
                compose.waitForText("Your free trial has ended. Please activate the app to continue.")
                compose.onNodeWithText("Ready to play").assertDoesNotExist()
            }
        }
    }

    @Test
    fun activationShowsTheServersRefusalAndKeepsThePlayerClosed() {
        // 30 hours back is well past 24, so the activation form shows at once.
        startWithTrialBegun(30.0).use {
            compose.waitForText("App Activation")
            compose.onNodeWithText("Phone number").performTextInput("91234567")
            compose.onNodeWithText("Activation code").performTextInput("ABCD-1234")
            compose.onNodeWithText("Activate now").performClick()
            // Checked right after the click, while isActivationSubmitting is still true.
            compose.onNodeWithText("Activating...").assertExists()
            compose.waitForText("The licence server refused the request")
            // The button label comes back once the request ends, and the refusal keeps the player
            // hidden.
            compose.onNodeWithText("Activate now").assertExists()
            compose.onNodeWithText("Ready to play").assertDoesNotExist()
        }
    }

    @Test
    fun whatsappLinkCarriesTheDeviceIdAndThePhone() {
        fun sentText(phone: String): String {
            startWithTrialBegun(30.0).use {
                compose.waitForText("App Activation")
                if (phone.isNotEmpty()) compose.onNodeWithText("Phone number").performTextInput(phone)
                compose.onNodeWithText("\uD83D\uDCF2 Contact us for an activation code").performClick()
            }
            // The link must equal the prefix plus the re-encoded text, so the message is one fully
            // encoded query parameter.
            val link = shadowOf(app).nextStartedActivity.data!!
            assertEquals("https://wa.me/?text=" + Uri.encode(link.getQueryParameter("text")), link.toString())
            return link.getQueryParameter("text")!!
        }
        val deviceId = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        val withPhone = sentText("0912 345")
        // Read after the first launch, which created the id.
        val id = deviceId.getString("device_id", null)!!
        assertEquals(
            "Hello, I would like to request an activation code.\nDevice ID: $id\nPhone with country code: +968912345",
            withPhone,
        )
        // A restart keeps the device id.
        assertEquals(
            "Hello, I would like to request an activation code.\nDevice ID: $id\nPhone with country code: Not provided",
            sentText(""),
        )
    }

    @Test
    fun phoneIsFormattedForWhatsApp() {
        // The expected outputs show separators and brackets dropped, Arabic-Indic and Persian
        // digits read as digits, and input with no digits giving null.
        assertEquals("+96891234567", formatPhoneForWhatsApp("+968 9123-4567"))
        assertEquals("+9681234", formatPhoneForWhatsApp("00968 1234"))
        assertEquals("+968912345", formatPhoneForWhatsApp("(0)912 345"))
        assertEquals("+968912345", formatPhoneForWhatsApp("٠٩١٢٣٤٥"))
        assertEquals("+968123", formatPhoneForWhatsApp("۹۶۸۱۲۳"))
        assertEquals("+9681234", formatPhoneForWhatsApp(" +1234"))
        assertNull(formatPhoneForWhatsApp("phone"))
    }
}
