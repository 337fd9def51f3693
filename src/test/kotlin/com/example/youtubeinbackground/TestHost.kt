/*
 * Test host helpers shared by the test classes. MediaServiceRule stands in for the system's
 * service binding so MainActivity's MediaController can connect to PlaybackService. idleUntil
 * advances the main looper in 10 ms steps while real threads keep working. waitForText and
 * controller are built on it and on the activity's controller future.
 */
package com.example.youtubeinbackground

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part that Robolectric does not do by itself: it creates PlaybackService and hands
 * its binder to bindService, so the activity's MediaController connects.
 */
class MediaServiceRule : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>

    public override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, PlaybackService::class.java)
        // Media3's MediaSessionService hands out its session binder on onBind only for this
        // action, so the intent must carry it.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // The binder must be registered before the activity asks to bind, which is why this rule
        // is outermost in every chain.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent))
    }

    public override fun after() {
        service.destroy()
    }
}

/** Steps the main looper and its fake clock, while real threads (extraction, ExoPlayer) go on. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
    // The timeout is measured in wall time, while idleFor moves only the looper's fake clock. A 15
    // s wait therefore covers a few thousand 10 ms steps of simulated time.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return true
        // The short real sleep lets extraction and ExoPlayer threads make progress between looper
        // steps.
        Thread.sleep(2)
    }
    // One last check means a condition met during the final sleep still counts.
    return condition()
}

fun ComposeTestRule.waitForText(text: String) {
    // The text match is a substring match. On timeout, check throws with the missing text in its
    // message.
    check(idleUntil { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }) {
        "no text \"$text\" on screen"
    }
}

val AndroidComposeTestRule<*, MainActivity>.controller: MediaController
    get() = activity.controllerFuture!!.get()
