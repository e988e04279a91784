/*
 * Turns a split TtoopFrame into one typed parameter reply, or null when field 2 is not PAR or the
 * fields do not parse. parse dispatches on field 3 and reads trimmed arguments from fields 4 and
 * 5, with RD and WRT sharing pair. A LOCKED argument to WRT or CMT yields the shared Locked object
 * instead of a number.
 */
package tr.com.aldalia.tcv3.ttoop

/**
 * `PAR` yanıt çerçevesinin ayrıştırılmış hali. Alan 2 = `PAR`, alan 3 = alt komut:
 *
 *  - `RD:{index}:{value}`  → [Read]
 *  - `WRT:{index}:{value}` → [Written]; `WRT:LOCKED` → [Locked]
 *  - `CMT:{count}`         → [Committed]; `CMT:LOCKED` → [Locked]
 *  - `SRL:{year}:{number}` → [Serial]
 *  - `UNL:OK` / `UNL:FAIL` → [UnlockResult]
 */
sealed interface ParamResponse {

    data class Read(val index: Int, val value: Long) : ParamResponse
    data class Written(val index: Int, val readBack: Long) : ParamResponse

    data class Committed(val count: Int) : ParamResponse

    data class Serial(val year: Int, val number: Int) : ParamResponse {
        /** Yıl ve numara pozitifse seri atanmıştır. */
        val isProvisioned: Boolean get() = year > 0 && number > 0

        /** `TCV3-YYYY-NNN`; seri atanmamışsa null. */
        val formatted: String?
            get() = if (isProvisioned) "TCV3-${year.zpad(4)}-${number.zpad(3)}" else null
    }

    data class UnlockResult(val granted: Boolean) : ParamResponse

    data object Locked : ParamResponse

    companion object {

        private const val LOCKED = "LOCKED"

        /**
         * Missing or non-numeric fields give null, never an exception: field 3 CMT with field 4 "
         * 7 " gives Committed(7), and with field 4 x it gives null.
         */
        fun parse(frame: TtoopFrame): ParamResponse? {
            val f = frame.fields
            if (f.getOrNull(2) != "PAR") return null
            return when (f.getOrNull(3) ?: return null) {
                "RD" -> pair(f)?.let { (i, v) -> Read(i, v) }
                "WRT" -> when {
                    // LOCKED is tested before pair, so WRT:LOCKED never reaches number parsing.
                    f.getOrNull(4)?.trim() == LOCKED -> Locked
                    else -> pair(f)?.let { (i, v) -> Written(i, v) }
                }
                "CMT" -> when (val a = f.getOrNull(4)?.trim()) {
                    LOCKED -> Locked
                    else -> a?.toIntOrNull()?.let { Committed(it) }
                }
                "SRL" -> Serial(
                    year = f.getOrNull(4)?.trim()?.toIntOrNull() ?: return null,
                    number = f.getOrNull(5)?.trim()?.toIntOrNull() ?: return null,
                )
                "UNL" -> when (f.getOrNull(4)?.trim()) {
                    "OK" -> UnlockResult(true)
                    "FAIL" -> UnlockResult(false)
                    else -> null
                }
                else -> null
            }
        }

        private fun pair(f: List<String>): Pair<Int, Long>? {
            // The index must fit an Int and the value a Long; fields "12" and "-3" give 12 to -3.
            val index = f.getOrNull(4)?.trim()?.toIntOrNull() ?: return null
            val value = f.getOrNull(5)?.trim()?.toLongOrNull() ?: return null
            return index to value
        }
    }
}
