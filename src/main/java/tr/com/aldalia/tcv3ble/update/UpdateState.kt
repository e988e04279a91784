package tr.com.aldalia.tcv3ble.update

/** State of the update process. */
sealed interface UpdateState {
    /**
     * No update is known or running.
     */
    data object Idle : UpdateState
    /** An update described by [manifest] is available. */
    data class Available(val manifest: UpdateManifest, val mandatory: Boolean) : UpdateState
    /** An update step is in progress; [label] describes it. */
    data class Working(val label: String) : UpdateState
    /**
     * Failure keeps the manifest, so the same update can be offered again without fetching it
     * anew.
     */
    data class Failed(val reason: String, val manifest: UpdateManifest) : UpdateState
}
