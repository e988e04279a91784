package tr.com.aldalia.tcv3.ttoop

/**
 * Firmware versions parsed from a device frame. Either field may be absent; the
 * version strings are kept as reported and never interpreted.
 */
data class DeviceVersions(
    val software: String? = null,
    val hardware: String? = null,
) {
    /** True if neither field is set. */
    val isEmpty: Boolean get() = software == null && hardware == null

    /** Merges another (usually partial, one-field) result into this one — [other] wins on conflict. */
    operator fun plus(other: DeviceVersions): DeviceVersions = DeviceVersions(
        software = other.software ?: software,
        hardware = other.hardware ?: hardware,
    )

    companion object {
        private const val SW_PREFIX = "tc_software_v"
        private const val HW_PREFIX = "tc_hardware_v"

        /**
         * Returns the software or hardware version from the first field of [frame] that
         * carries one, or null if neither is present. Partial results can be merged with
         * [DeviceVersions.plus].
         */
        fun parse(frame: TtoopFrame): DeviceVersions? {
            // Scans fields in order and returns on the first prefix hit, so a frame carrying both
            // versions yields only one.
            for (field in frame.fields) {
                val f = field.trim()
                when {
                    // Trimmed before matching, so surrounding whitespace on a field is ignored.
                    f.startsWith(SW_PREFIX) ->
                        return DeviceVersions(software = f.removePrefix(SW_PREFIX).ifBlank { null })
                    f.startsWith(HW_PREFIX) ->
                        return DeviceVersions(hardware = f.removePrefix(HW_PREFIX).ifBlank { null })
                }
            }
            // Null rather than an empty DeviceVersions, so callers can tell "no version field"
            // apart.
            return null
        }
    }
}
