/*
 * Encodes one daily time window as a word of four bytes, lowest byte first: start hour, start
 * minute, stop hour, stop minute. The constructor rejects out-of-range fields, while fromWord
 * clamps them instead.
 */
package tr.com.aldalia.tcv3.ttoop

/**
 * Tek zaman penceresi — M11..M17 gün-pencere slotlarının word şifresi.
 * 4 u8, LSB→MSB: açılış saat, açılış dk, kapanış saat, kapanış dk.
 */
data class ScheduleWindow(
    val startHour: Int = 0,
    val startMin: Int = 0,
    val stopHour: Int = 0,
    val stopMin: Int = 0,
) {
    init {
        require(startHour in 0..23) { "startHour 0..23 olmalı: $startHour" }
        require(stopHour in 0..23) { "stopHour 0..23 olmalı: $stopHour" }
        require(startMin in 0..59) { "startMin 0..59 olmalı: $startMin" }
        require(stopMin in 0..59) { "stopMin 0..59 olmalı: $stopMin" }
    }

    /**
     * For example, 08:30–17:45 packs to 0x2D111E08.
     */
    fun toWord(): Long =
        (startHour.toLong() and 0xFF) or
            ((startMin.toLong() and 0xFF) shl 8) or
            ((stopHour.toLong() and 0xFF) shl 16) or
            ((stopMin.toLong() and 0xFF) shl 24)

    companion object {
        // Clamping lets any word decode, so an hour byte of 200 becomes 23, and re-encoding the
        // result may not give back the same word.
        fun fromWord(word: Long): ScheduleWindow = ScheduleWindow(
            startHour = (word and 0xFF).toInt().coerceIn(0, 23),
            startMin = ((word shr 8) and 0xFF).toInt().coerceIn(0, 59),
            stopHour = ((word shr 16) and 0xFF).toInt().coerceIn(0, 23),
            stopMin = ((word shr 24) and 0xFF).toInt().coerceIn(0, 59),
        )
    }
}
