/*
 * Tests the update banner end to end in MainActivity against UpdateServerStub. A rule ordered
 * between BleReady and the activity reads each test's Installed and Serve annotations, sets the
 * installed version code and serves the chosen folder. The tests then check the offered, mandatory
 * and failed states, the grant-download-install path and the no-server case.
 */
package tr.com.aldalia.tcv3ble.update

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tr.com.aldalia.tcv3ble.BleReady
import tr.com.aldalia.tcv3ble.MainActivity
import tr.com.aldalia.tcv3ble.stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {

    /** A manifest served from a temp folder instead of stubs/update-server; "" serves nothing. */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class Serve(val manifest: String)

    /** The version code of the installed app, set before it starts. */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class Installed(val versionCode: Long)

    @get:Rule(order = 0) val ble = BleReady()

    /** The update server stand-in, serving before the app starts so the banner's fetch finds it. */
    @get:Rule(order = 1) val server = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Sets the shadow package info's longVersionCode before the activity rule starts
                // the app, so the banner compares against this value.
                description.getAnnotation(Installed::class.java)?.let {
                    val app = RuntimeEnvironment.getApplication()
                    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
                        .longVersionCode = it.versionCode
                }
                val manifest = description.getAnnotation(Serve::class.java)?.manifest
                // An empty Serve runs the test with no server listening at all.
                if (manifest == "") return base.evaluate()
                // A given manifest is written as manifest.json in a fresh temp folder. Without
                // Serve, stubs/update-server, relative to the working directory, is served
                // instead.
                val dir = manifest?.let { json ->
                    Files.createTempDirectory("update").toFile()
                        .also { File(it, "manifest.json").writeText(json) }
                } ?: File("stubs/update-server")
                UpdateServerStub.start(dir)
                try {
                    base.evaluate()
                } finally {
                    // Stopping in finally frees the port for the next test even when this one
                    // fails.
                    UpdateServerStub.stop()
                }
            }
        }
    }

    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Limits matches to nodes inside the banner, so the same text elsewhere on screen cannot
     * satisfy a wait.
     */
    private fun inBanner(text: String) =
        hasText(text) and hasAnyAncestor(hasTestTag(TAG_UPDATE_BANNER))

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newerVersionShowsAndCloses() {
        // With no Serve annotation, the manifest in stubs/update-server decides. The test expects
        // it to offer 1.1.0 with a Kapat button.
        waitFor(inBanner("Yeni sürüm var: 1.1.0"))
        compose.onNode(inBanner("Kapat")).performClick()
        compose.onNodeWithTag(TAG_UPDATE_BANNER).assertDoesNotExist()
    }

    @Serve("""{"versionCode":18,"versionName":"1.1.0","minVersionCode":18,"apk":"missing.apk"}""")
    @Test fun belowMinimumIsMandatory() {
        // With install permission granted, the action goes straight to downloading missing.apk,
        // which the stub answers with 404.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        waitFor(inBanner("Bu sürüm artık desteklenmiyor — 1.1.0 sürümüne güncelleyin."))
        // minVersionCode 18 makes the update mandatory here, so Kapat is missing and so is Vazgeç
        // after the failed download.
        compose.onNode(inBanner("Kapat")).assertDoesNotExist()
        compose.onNodeWithTag(TAG_UPDATE_ACTION).performClick()
        waitFor(inBanner("Güncelleme indirilemedi."))
        compose.onNode(inBanner("Vazgeç")).assertDoesNotExist()
    }

    @Installed(18)
    @Serve("""{"versionCode":19,"versionName":"1.2.0","minVersionCode":18,"apk":"tcv3ble.apk"}""")
    @Test fun installedVersionCodeDecides() {
        // Installed 18 meets minVersionCode 18, so 1.2.0 is offered as an ordinary update.
        waitFor(inBanner("Yeni sürüm var: 1.2.0"))
    }

    @Test fun updateAsksForGrantThenDownloadsAndInstalls() {
        val app = compose.activity.application
        waitFor(hasTestTag(TAG_UPDATE_ACTION))
        // Clearing first means the activity peeked next is the one the action click starts.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithTag(TAG_UPDATE_ACTION).performClick()
        compose.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        // Without install permission, the first click only opens the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithTag(TAG_UPDATE_ACTION).performClick()
        // After the grant, a second click downloads the APK into cacheDir as update.apk, byte for
        // byte what the stub served, and opens a package installer session.
        compose.waitUntil(5_000) { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        assertArrayEquals(
            File("stubs/update-server/tcv3ble.apk").readBytes(),
            File(app.cacheDir, "update.apk").readBytes(),
        )
        // The installer's status reaches its receiver, which then unregisters, within this test.
        compose.waitUntil(5_000) {
            // Idling the main looper inside the wait delivers queued broadcasts, so both the
            // status broadcast and the receiver's unregistration become visible.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).broadcastIntents.any { it.action.orEmpty().contains("INSTALL_STATUS") } &&
                shadowOf(app).registeredReceivers.none { receiver ->
                    receiver.intentFilter.actionsIterator().asSequence().any { "INSTALL_STATUS" in it }
                }
        }
    }

    @Serve("""{"versionCode":18,"versionName":"1.1.0","minVersionCode":10,"apk":"missing.apk"}""")
    @Test fun missingApkOffersRetry() {
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        waitFor(hasTestTag(TAG_UPDATE_ACTION))
        compose.onNodeWithTag(TAG_UPDATE_ACTION).performClick()
        waitFor(inBanner("Güncelleme indirilemedi."))
        compose.onNode(inBanner("Tekrar dene")).assertExists()
    }

    @Serve("")
    @Test fun noServerNoBanner() {
        // fetchManifest returns null when nothing serves the manifest, and no banner appears.
        assertNull(runBlocking { UpdateService(compose.activity).fetchManifest() })
        compose.waitForIdle()
        compose.onNodeWithTag(TAG_UPDATE_BANNER).assertDoesNotExist()
    }
}
