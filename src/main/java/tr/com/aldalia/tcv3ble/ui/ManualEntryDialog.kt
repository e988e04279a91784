/*
 * Shows an alert dialog where the user types a device name or MAC address and sees live how
 * ManualEntry.parse reads it. The typed text is local state, and its parse result drives the
 * field's error flag, the hint line below it and whether Connect is enabled. Connect passes the
 * parsed identity to onSubmit, while Close and outside dismiss requests both call onDismiss.
 */
package tr.com.aldalia.tcv3ble.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3.ttoop.ManualEntry
import tr.com.aldalia.tcv3ble.R

/**
 * These tags are attached with testTag so UI tests can find the field, the hint line and the
 * Connect button.
 */
const val TAG_MANUAL_FIELD = "manual_field"

const val TAG_MANUAL_HINT = "manual_hint"

const val TAG_MANUAL_CONNECT = "manual_connect"

/**
 * Manual connect: type a device name or a MAC address. How the input was
 * parsed is shown live so the user knows what will be used before connecting.
 *
 * Dismiss requests (scrim tap, Cancel) go to [onDismiss]; the parsed identity
 * goes to [onSubmit].
 */
@Composable
fun ManualEntryDialog(onDismiss: () -> Unit, onSubmit: (DeviceIdentity) -> Unit) {
    // Kept across recompositions and starts empty, so the dialog opens with no hint line.
    var input by remember { mutableStateOf("") }
    // Keyed on input, so parsing runs again only when the text changes, not on every
    // recomposition; a null result is treated as invalid input.
    val parsed = remember(input) { ManualEntry.parse(input) }

    AlertDialog(
        title = { Text(stringResource(R.string.manual_title)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.manual_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth().testTag(TAG_MANUAL_FIELD),
                    label = { Text(stringResource(R.string.manual_label)) },
                    isError = input.isNotBlank() && parsed == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done,
                    ),
                )
                // Order matters: blank is checked first, so "  " shows no hint even if parse
                // returns null. Next comes an invalid warning, then a MAC hint for Kind.MAC; any
                // other kind is described as a name.
                val hint = when {
                    input.isBlank() -> null
                    parsed == null -> stringResource(R.string.manual_invalid)
                    parsed.kind == ManualEntry.Kind.MAC -> stringResource(R.string.manual_as_mac)
                    else -> stringResource(R.string.manual_as_name)
                }
                if (hint != null) {
                    Text(
                        hint,
                        modifier = Modifier.testTag(TAG_MANUAL_HINT),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (parsed == null) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { parsed?.let { onSubmit(it.identity) } },
                enabled = parsed != null,
                modifier = Modifier.testTag(TAG_MANUAL_CONNECT),
            ) { Text(stringResource(R.string.manual_connect)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_close)) }
        },
        onDismissRequest = onDismiss,
    )
}
