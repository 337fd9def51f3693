package com.example.youtubeinbackground

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.YouTubeStandIn

/**
 * The start (mvn -B test -Dtest=StartApp): Robolectric is the Android host. This does the host's
 * part only: it binds PlaybackService, starts the YouTube stand-in with stubs/sample-videos.json,
 * launches MainActivity, prints the texts on screen and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(MediaServiceRule()).around(compose)

    @Test
    fun start() {
        YouTubeStandIn(File("stubs/sample-videos.json").readText()).start().use { youTube ->
            println("YouTube stand-in at ${youTube.baseUrl}")
            // The result is not checked, so if the check is still running after 15 s, that state
            // is what gets printed.
            idleUntil { !compose.activity.isLicenseChecking.value }
            // The traversal is depth first: a node's own texts and descriptions come before its
            // children's. On the unmerged tree each text appears once, on the node that holds it.
            fun texts(node: SemanticsNode): List<String> =
                (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                    node.children.flatMap { texts(it) }
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("| $it") }

            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
