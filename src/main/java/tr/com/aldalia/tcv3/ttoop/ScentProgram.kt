package tr.com.aldalia.tcv3.ttoop

/**
 * Koku programı — M8..M18 (11 word).
 *
 * M8 → **bit0: programEnabled, bit1..7: gün bayrakları** (Pazartesi=bit1 … Pazar=bit7).
 * Genel açma anahtarı ≠ gün filtresi. M9/M10 → açık/kapalı süreler, integer saniye.
 * M11..M17 → 7 gün-pencere slotu; yazarken hepsine aynı pencere yazılır
 * (4 u8, [ScheduleWindow.toWord]). M18 → onay word'ü, yazma yolunda `0` gönderilir.
 */
data class ScentProgram(
    val programEnabled: Boolean = false,       // M8 bit0 — genel anahtar
    val onSeconds: Int = 0,                    // M9 — açık kalma süresi (saniye)
    val offSeconds: Int = 0,                   // M10 — kapalı kalma süresi (saniye)
    val window: ScheduleWindow = ScheduleWindow(), // M11..M17 — ortak pencere
    val dayEnabled: List<Boolean> = List(7) { false }, // M8 bit1..7 — gün bayrakları
) {
    init {
        require(dayEnabled.size == 7) {
            "7 gün gerekli, verilen: ${dayEnabled.size}"
        }
        // Zero is allowed for both durations.
        require(onSeconds >= 0 && offSeconds >= 0) { "Süreler negatif olamaz" }
    }

    /** 11 word'lük yük (M8..M18). Onay word'ü M18 = 0. */
    fun toWords(): List<Long> = buildList {
        add(flagsWord())
        // Durations are non-negative (init), so the 32-bit mask leaves them unchanged.
        add(onSeconds.toLong() and 0xFFFFFFFFL)
        add(offSeconds.toLong() and 0xFFFFFFFFL)
        // The same window goes into all seven day slots, so fromWords gets it back from whichever
        // active day it reads.
        repeat(7) { add(window.toWord()) }
        add(0L) // M18 onay
    }

    private fun flagsWord(): Long {
        var b = 0
        if (programEnabled) b = b or 1
        dayEnabled.forEachIndexed { i, on ->
            if (on) b = b or (1 shl (1 + i))
        }
        // Example: enabled with Monday and Sunday set gives 1 | 2 | 128 = 0x83. Bit 8 and above
        // never occur, so the mask only fixes the width.
        return b.toLong() and 0xFFL
    }

    fun setOnSeconds(value: Int) = copy(onSeconds = value)
    fun setOffSeconds(value: Int) = copy(offSeconds = value)
    fun setDayEnabled(day: Int, on: Boolean) = copy(dayEnabled = dayEnabled.toMutableList().also { it[day] = on })
    fun setWindow(transform: (ScheduleWindow) -> ScheduleWindow) = copy(window = transform(window))

    /** Yazma sırası M8'den başlayarak: bayrak → süreler → 7 pencere → onay. */
    fun toWriteFrames(): List<TtoopFrame> =
        toWords().mapIndexed { i, w -> TtoopRequests.writeParam(ParamIndex.m(i + 8), w) }

    companion object {
        /** Word listesinde 7 gün-pencere slotunun (M11..M17) indisleri. */
        private val WDAY_SLICE = 3..9

        /** Okunacak parametre indeksleri. */
        val READ_INDICES: List<Int> = ParamIndex.MC_PROGRAM_RANGE.toList()

        /** Gün etiketleri, bit1..bit7 sırasıyla (Pazartesi..Pazar). */
        val DAY_NAMES = listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")

        fun fromWords(words: List<Long>): ScentProgram {
            require(words.size == 11) {
                "M8..M18 = 11 word gerekli, verilen: ${words.size}"
            }
            // Only the low byte counts: bit0 is programEnabled, and bits 1..7 are Monday..Sunday
            // at index i = bit (1 + i).
            val flags = (words[0] and 0xFF).toInt()
            val days = (0 until 7).map { i ->
                flags and (1 shl (1 + i)) != 0
            }
            // Pencere = ilk aktif günün slotu. Hiç gün yoksa Pazartesi slotu kullanılır.
            val activeDay = days.indexOfFirst { it }.let { if (it < 0) 0 else it }
            // Any value above Int.MAX_VALUE in words[1] or words[2] becomes negative after
            // toInt(), and init then throws.
            return ScentProgram(
                programEnabled = flags and 1 != 0,
                onSeconds = (words[1] and 0xFFFFFFFFL).toInt(),
                offSeconds = (words[2] and 0xFFFFFFFFL).toInt(),
                window = ScheduleWindow.fromWord(words[WDAY_SLICE.first + activeDay]),
                dayEnabled = days,
            )
        }

        /**
         * Aktif günlerin pencere slotları (M11..M17) birbirinden farklı mı?
         * Aktif gün yoksa `false`.
         */
        fun windowsDiverge(words: List<Long>): Boolean {
            require(words.size == 11) {
                "M8..M18 = 11 word gerekli, verilen: ${words.size}"
            }
            val flags = (words[0] and 0xFF).toInt()
            val activeWindows = (0 until 7)
                .filter { flags and (1 shl (1 + it)) != 0 }
                .map { words[WDAY_SLICE.first + it] }
            // A single active day or identical slots give false. Example: Monday 0x2D111E08 and
            // Friday 0x2D111E09 give true.
            return activeWindows.isNotEmpty() && activeWindows.any { it != activeWindows[0] }
        }
    }
}
