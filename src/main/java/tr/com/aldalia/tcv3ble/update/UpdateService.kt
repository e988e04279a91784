package tr.com.aldalia.tcv3ble.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import tr.com.aldalia.tcv3ble.R

/**
 * The update server named by the `update_manifest_url` setting: reads its manifest, downloads the
 * APK the manifest names into the cache and hands that APK to Android's installer.
 */
class UpdateService(private val context: Context) {

    /**
     * The two limits apply separately, to connecting and to each read, so a download that keeps
     * sending data is never cut off as a whole.
     */
    private companion object {
        const val TIMEOUT_MS = 5_000
        const val APK_FILE = "update.apk"
    }

    /**
     * The server's manifest, or null when there is none (any answer but 200) or it can't be read:
     * no connection, or not the JSON `{versionCode, versionName, minVersionCode, apk}`. `apk` may
     * be relative to the manifest's URL.
     */
    suspend fun fetchManifest(): UpdateManifest? = withContext(Dispatchers.IO) {
        try {
            val url = URL(context.getString(R.string.update_manifest_url))
            // Any answer but 200 ends here with null, and the body is not parsed.
            val text = get(url) { it.readBytes().decodeToString() } ?: return@withContext null
            val json = JSONObject(text)
            UpdateManifest(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                minVersionCode = json.getInt("minVersionCode"),
                apkUrl = URL(url, json.getString("apk")).toString(),
            )
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    /** Android's "install unknown apps" grant for this app. */
    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Downloads the [manifest]'s APK into the cache; null when that fails. */
    suspend fun download(manifest: UpdateManifest): File? = withContext(Dispatchers.IO) {
        // There is one fixed file, so each download overwrites the previous one. A failed copy can
        // leave a partial file, but null is returned then, so that file is not handed on.
        val apk = File(context.cacheDir, APK_FILE)
        try {
            get(URL(manifest.apkUrl)) { input -> apk.outputStream().use { input.copyTo(it) } }
                ?.let { apk }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Writes [apk] into a [PackageInstaller] session and commits it; throws when the session can't
     * be created, written or committed. Android then asks the user to confirm: its confirmation
     * screen arrives with the session's status broadcast and is started from there.
     */
    suspend fun install(apk: File): Unit = withContext(Dispatchers.IO) {
        // The receiver is registered on the application context because onReceive unregisters it
        // from that same context.
        val app = context.applicationContext
        val installer = app.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite(APK_FILE, 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written APK to disk before the stream closes and the session is
                // committed.
                session.fsync(out)
            }
            // The session id in the action gives each session its own receiver, so one session's
            // status never reaches another's.
            val action = "${app.packageName}.UPDATE_INSTALL_STATUS.$sessionId"
            // From Android 13 the exported flag can be passed. Only this app's own PendingIntent
            // sends this broadcast, so the receiver is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(
                    InstallStatusReceiver(), IntentFilter(action), Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                app.registerReceiver(InstallStatusReceiver(), IntentFilter(action))
            }
            // Mutable, so the installer can add its status to the intent.
            val mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            // Below Android 12 a PendingIntent is mutable without any flag.
            val flags = if (mutable) PendingIntent.FLAG_MUTABLE else 0
            val intent = Intent(action).setPackage(app.packageName)
            val status = PendingIntent.getBroadcast(app, sessionId, intent, flags)
            // Returns at once. The outcome, including the request for user confirmation, arrives
            // later as the broadcast above.
            session.commit(status.intentSender)
        }
    }

    /** Opens [url] and hands its body to [read]; null when the answer isn't 200. */
    private fun <T> get(url: URL, read: (InputStream) -> T): T? {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            // The finally block still disconnects when this returns early.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * One session's status from the installer: when the user has to confirm, starts Android's
 * confirmation screen; a final status unregisters the receiver.
 */
private class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status =
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // A missing status counts as a failure, so the receiver is still unregistered.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getParcelableExtra only exists from Android 13.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        } else {
            // Every status other than pending user action is final, so the receiver is done with
            // this session.
            context.applicationContext.unregisterReceiver(this)
        }
    }
}
