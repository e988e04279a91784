package tr.com.aldalia.tcv3ble.update

/**
 * What the update server announces: the newest version ([versionCode], [versionName]), the lowest
 * version code still supported ([minVersionCode]) and where that version's APK is ([apkUrl],
 * already resolved against the manifest's own URL).
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val apkUrl: String,
) {
    /** True when this version is above the [installed] version code. */
    fun isNewerThan(installed: Int): Boolean = versionCode > installed

    /** True when the [installed] version code is below the lowest one still supported. */
    fun isMandatoryFor(installed: Int): Boolean = installed < minVersionCode
}
