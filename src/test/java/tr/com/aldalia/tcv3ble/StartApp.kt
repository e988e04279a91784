/*
 * Launches the app through its launcher intent on a prepared phone and waits for the update
 * notice. It then prints the semantics tree, with tags in brackets before the texts and indented
 * by depth, and saves a screenshot. The rules run in order: BleReady first, then the simulated
 * card and the update server from stubs/update-server, started before and stopped after. An empty
 * compose rule comes last and finds whichever activity the launch opens.
 */
package tr.com.aldalia.tcv3ble

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tr.com.aldalia.tcv3ble.stubs.SimulatedBleCard
import tr.com.aldalia.tcv3ble.stubs.UpdateServerStub

/**
 * Starts the app as the launcher does, on a phone with Bluetooth on and the permissions allowed,
 * the simulated BLE card in range and the update server stand-in serving; prints what the screen
 * shows and writes target/start.png. Not a *Test: only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val ble = BleReady()
    @get:Rule(order = 1) val outside = object : ExternalResource() {
        override fun before() {
            SimulatedBleCard().putInRange()
            UpdateServerStub.start(File("stubs/update-server"))
        }
        override fun after() = UpdateServerStub.stop()
    }
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The launcher intent starts whatever activity the app marks as its entry point; use
        // closes the scenario afterwards.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            // Waits up to 10 s for a text containing the new-version notice; waitUntil throws if
            // it never shows, so then no dump or screenshot is made.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Yeni sürüm var", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            fun dump(node: SemanticsNode, depth: Int) {
                // A node may hold several texts, joined with commas; a node with neither text nor
                // tag prints nothing, but its children are still visited.
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
                val tag = node.config.getOrNull(SemanticsProperties.TestTag)
                if (text != null || tag != null) println("  ".repeat(depth) + listOfNotNull(tag?.let { "[$it]" }, text).joinToString(" "))
                node.children.forEach { dump(it, depth + 1) }
            }
            // The unmerged tree lists every node, not only the merged ones.
            dump(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
            val png = File("target/start.png")
            // Capturing the root needs the NATIVE graphics mode set on the class; PNG is lossless,
            // so the quality of 100 has no effect.
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
    }
}
