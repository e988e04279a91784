package tr.com.aldalia.tcv3.ttoop

/**
 * Anlık durum — STATUS yanıtının değerleri, sabit-yer indeksleriyle okunur.
 * - [remainingSeconds] yalnız `mode == TOGGLE && insideWindow` iken doludur; aksi halde `null`.
 */
data class DeviceStatus(
    val outputOn: Boolean,
    val mode: Mode,
    val scenting: Boolean,
    /** Geri sayım (saniye); yalnız TOGGLE modunda pencere içindeyken dolu, aksi halde `null`. */
    val remainingSeconds: Int?,
    /** Tanımlı açık süresi (saniye). */
    val onSeconds: Int,
    /** Tanımlı kapalı süresi (saniye). */
    val offSeconds: Int,
    val programEnabled: Boolean,
    val insideWindow: Boolean,
    /** Giriş kelimesi; okunamazsa 0. */
    val inputWord: Int,
    /** Cihaz saati metni; boşsa `null`. */
    val clockText: String?,
    /** Çalışma süresi sayacı; okunamazsa 0. */
    val uptimeCounter: Long,
    val firmwareVersion: String,
) {
    /** Durumun Türkçe açıklaması. */
    fun describe(): String = when {
        !programEnabled -> "Program kapalı"
        mode == Mode.ALWAYS_OFF -> "Sürekli kapalı"
        mode == Mode.ALWAYS_ON -> if (outputOn) "Sürekli açık — kokulandırıyor" else "Sürekli açık"
        !insideWindow -> "Program penceresi dışında"
        scenting -> "Kokulandırıyor"
        else -> "Bekliyor"
    }

    /** Kalan süre metni (dakika ve saniye); geri sayım yoksa boş. */
    fun formatRemaining(): String =
        remainingSeconds?.let { "${it / 60} dk ${it % 60} sn" } ?: ""

    /** Çalışma modu; [code] cihazın bildirdiği sayısal değerdir. */
    enum class Mode(val code: Int, val label: String) {
        ALWAYS_OFF(0, "Sürekli kapalı"),
        ALWAYS_ON(1, ""),
        TOGGLE(2, "");

        companion object {
            fun fromCode(code: Int): Mode? = entries.firstOrNull { it.code == code }
        }
    }

    companion object {
        /** STATUS yanıtındaki değer sayısı. */
        const val VALUE_COUNT = 12

        /**
         * STATUS yanıtını çözer. STATUS yanıtı değilse, alan sayısı eksikse ya da zorunlu
         * değerler okunamazsa `null`.
         */
        fun parse(frame: TtoopFrame): DeviceStatus? {
            val f = frame.fields
            if (f.getOrNull(2) != "STATUS" || f.size < 15) return null
            fun intAt(i: Int) = f.getOrNull(i)?.trim()?.toIntOrNull()
            val modeCode = intAt(4) ?: return null
            val mode = Mode.fromCode(modeCode) ?: return null
            val inside = intAt(10) == 1

            return DeviceStatus(
                outputOn = intAt(3) == 1,
                mode = mode,
                scenting = intAt(5) == 1,
                // Geri sayım yalnız TOGGLE modunda ve pencere içindeyken geçerlidir.
                remainingSeconds = intAt(6).takeIf { mode == Mode.TOGGLE && inside },
                onSeconds = intAt(7) ?: return null,
                offSeconds = intAt(8) ?: return null,
                programEnabled = intAt(9) == 1,
                insideWindow = inside,
                inputWord = intAt(11) ?: 0,
                clockText = f.getOrNull(12)?.trim()?.takeIf { it.isNotEmpty() },
                uptimeCounter = f.getOrNull(13)?.trim()?.toLongOrNull() ?: 0L,
                firmwareVersion = f.getOrNull(14)?.trim().orEmpty(),
            )
        }
    }
}
