/*
 * Holds a device wall-clock reading whose fields are range-checked at construction, so any
 * instance that exists satisfies the limits below. The companion builds instances from a
 * LocalDateTime or from a Clock read in the system time zone, and both paths pass through the same
 * checks. Consumers read scheduleDayIndex or call format().
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime

/**
 * Cihaz saati: tarih, saat ve haftanın günü. Yıl 2000..2099 ile sınırlıdır (firmware sınırı).
 */
data class DeviceClock(
    val year: Int,
    val month: Int,
    val dayOfMonth: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    /** ISO pazartesi=1…pazar=7. */
    val dayOfWeekIso: Int,
) {
    /**
     * These checks run on every construction, including the data class copy(), and a failure
     * throws IllegalArgumentException.
     */
    init {
        // now() throws here if the system date falls outside 2000..2099, because the year is
        // passed through unchanged.
        require(year in 2000..2099) { "Yıl 2000..2099 olmalı (firmware sınırı): $year" }
        require(month in 1..12) { "Ay 1..12 olmalı: $month" }
        require(dayOfMonth in 1..31) { "Gün 1..31 olmalı: $dayOfMonth" }
        require(hour in 0..23) { "Saat 0..23 olmalı: $hour" }
        require(minute in 0..59) { "Dakika 0..59 olmalı: $minute" }
        require(second in 0..59) { "Saniye 0..59 olmalı: $second" }
        // This 1..7 range keeps scheduleDayIndex within 0..6: Monday 1 gives (1+6)%7 = 0, and
        // Sunday 7 gives 13%7 = 6.
        require(dayOfWeekIso in 1..7) { "Haftanın günü 1..7 olmalı (1=Pzt): $dayOfWeekIso" }
    }

    /** Gün-index'i: pazartesi=0…pazar=6. */
    val scheduleDayIndex: Int get() = (dayOfWeekIso + 6) % 7

    /** "YYYY-MM-DD HH:MM:SS" — insan-okur zaman damgası. */
    fun format(): String =
        "${year.zpad(4)}-${month.zpad(2)}-${dayOfMonth.zpad(2)} " +
            "${hour.zpad(2)}:${minute.zpad(2)}:${second.zpad(2)}"

    /**
     * now() reads the given Clock once, so passing a fixed Clock makes the result repeatable.
     */
    companion object {
        /** Bir [LocalDateTime] → DeviceClock. */
        fun fromLocalDateTime(now: LocalDateTime): DeviceClock = DeviceClock(
            year = now.year, month = now.monthNumber, dayOfMonth = now.dayOfMonth,
            hour = now.hour, minute = now.minute, second = now.second,
            dayOfWeekIso = now.dayOfWeek.isoDayNumber,
        )

        /** Verilen saatin şu anki değeri, sistem saat diliminde. */
        fun now(clock: Clock = Clock.System): DeviceClock =
            fromLocalDateTime(clock.now().toLocalDateTime(TimeZone.currentSystemDefault()))
    }
}
