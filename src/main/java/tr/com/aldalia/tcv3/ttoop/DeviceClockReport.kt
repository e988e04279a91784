package tr.com.aldalia.tcv3.ttoop

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Cihazın raporladığı tarih/saati tipli [DeviceClock]'a çözer.
 * Alan yoksa ya da damga geçersizse (geçersiz rakam, geçersiz tarih) `null`.
 */
internal object DeviceClockReport {
    fun parse(frame: TtoopFrame): DeviceClock? {
        val f = frame.fields
        if (f.getOrNull(2) != "") return null
        val stamp = f.getOrNull(4)?.trim() ?: return null
        return parseStamp(stamp)
    }

    internal fun parseStamp(stamp: String): DeviceClock? = runCatching {
        // Damga iki parçadır: tarih ve saat.
        val (date, time) = stamp.split(' ', limit = 2)
        val (y, mo, d) = date.split('-').map { it.toInt() }
        val (hh, mi, ss) = time.split(':').map { it.toInt() }
        val local = LocalDate(y, mo, d)
        DeviceClock(
            year = y,
            month = mo,
            dayOfMonth = d,
            hour = hh,
            minute = mi,
            second = ss,
            dayOfWeekIso = local.dayOfWeek.isoDayNumber,
        )
    }.getOrNull()
}
