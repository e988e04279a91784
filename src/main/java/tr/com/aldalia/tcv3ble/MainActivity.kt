package tr.com.aldalia.tcv3ble

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt needs this on the activity for it to receive injected dependencies.
 */
@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    /**
     * All UI comes from AppRoot; the saved state bundle is not read here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}
