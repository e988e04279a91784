/*
 * Hilt application class that sets up dependency injection for the app.
 */
package tr.com.aldalia.tcv3ble

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class Tcv3BleApp : Application()
