/*
 * Turns a frame's fields into a telemetry snapshot. A frame tagged TST at index 2 yields a phase
 * code, the remaining seconds and, when fields 5 to 10 parse, a card clock. The clock is read as
 * UTC wall time, so drift against a reference is a plain difference of epoch seconds.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toInstant

data class DeviceTelemetry(
    val phase: Phase,
    val remainingSeconds: Int,
    val clock: DeviceClock?,
) {
    enum class Phase(val code: Int, val label: String) {
        WAITING(0, "Bekliyor"),
        SCENTING(1, "Kokulandırıyor");

        companion object {
            fun fromCode(code: Int): Phase? = entries.firstOrNull { it.code == code }
        }
    }

    /**
     * For example, 125 seconds gives "2 dk 5 sn". A negative count gives negative parts, because
     * Kotlin's integer division truncates toward zero.
     */
    fun formatRemaining(): String {
        val mins = remainingSeconds / 60
        val secs = remainingSeconds % 60
        return "$mins dk $secs sn"
    }

    /**
     * Card clock minus [reference], in seconds. Null if no clock could be parsed from
     * the frame.
     */
    fun driftSecondsFrom(reference: DeviceClock): Long? =
        clock?.driftSecondsFrom(reference)

    companion object {
        fun parse(frame: TtoopFrame): DeviceTelemetry? {
            val f = frame.fields
            // Field 2 must equal "TST" exactly, with no trimming, or the frame is rejected.
            if (f.getOrNull(2) != "TST") return null
            // A missing, non-numeric or unknown phase code returns null.
            val phase = Phase.fromCode(f.getOrNull(3)?.trim()?.toIntOrNull() ?: return null) ?: return null
            val remaining = f.getOrNull(4)?.trim()?.toIntOrNull() ?: return null
            // A missing or non-numeric clock field, or an impossible date, leaves the clock null.
            // Phase and remaining time are still returned.
            val clock = runCatching {
                DeviceClock(
                    year = f[5].trim().toInt(),
                    month = f[6].trim().toInt(),
                    dayOfMonth = f[7].trim().toInt(),
                    hour = f[8].trim().toInt(),
                    minute = f[9].trim().toInt(),
                    second = f[10].trim().toInt(),
                    dayOfWeekIso = isoDayOfWeek(
                        f[5].trim().toInt(),
                        f[6].trim().toInt(),
                        f[7].trim().toInt(),
                    ),
                )
            }.getOrNull()
            return DeviceTelemetry(phase, remaining, clock)
        }

        // Uses ISO numbering, where Monday is 1 and Sunday is 7.
        private fun isoDayOfWeek(year: Int, month: Int, day: Int): Int =
            LocalDate(year, month, day).dayOfWeek.isoDayNumber
    }
}

/** This clock minus [reference], in seconds. */
fun DeviceClock.driftSecondsFrom(reference: DeviceClock): Long =
    toEpochSecondsApprox() - reference.toEpochSecondsApprox()

/**
 * Converts this device wall-clock reading into seconds since the Unix epoch, treating it
 * as UTC.
 */
fun DeviceClock.toEpochSecondsApprox(): Long =
    LocalDateTime(year, month, dayOfMonth, hour, minute, second)
        .toInstant(TimeZone.UTC)
        .epochSeconds
