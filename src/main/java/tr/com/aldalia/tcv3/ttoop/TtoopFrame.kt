package tr.com.aldalia.tcv3.ttoop

/**
 * Bir T-Toop çerçevesi: tek baytlık komut karakteri ve veri alanları.
 *
 * Firmware sınırları kurucuda denetlenir; aşan çerçeve hiç oluşturulmaz.
 */
data class TtoopFrame(
    val cmd: Char,
    val fields: List<String>,
) {
    /**
     * Fields are checked here, so no oversized frame can exist; a too-long field or too many
     * fields throws IllegalArgumentException at build time.
     */
    init {
        // Cmd must fit one byte (code 0..255), so a non-Latin-1 char like 'Ş' is rejected.
        require(cmd.code in 0..255) { "CMD tek bayt olmalı: $cmd" }
        // Alan sayısı (uzunluk baytı dahil) firmware'in RECIVE_DAT_NUMBER sınırını aşamaz.
        require(fields.size + 1 <= MAX_FIELDS) {
            "Alan sayısı firmware sınırını aşıyor: ${fields.size + 1} > $MAX_FIELDS (RECIVE_DAT_NUMBER)"
        }
        // Her alan RECIVE_DAT_LENGTH değerinden KISA olmalı.
        fields.forEachIndexed { i, f ->
            require(f.length < MAX_FIELD_LENGTH) {
                "alan[$i] firmware sınırını aşıyor: ${f.length} >= $MAX_FIELD_LENGTH (RECIVE_DAT_LENGTH)"
            }
        }
    }

    /** Uzunluk baytı: veri alanı sayısı + 1. */
    val lengthByte: Int
        get() = fields.size + 1

    /** Bir veri alanını indisle verir; yoksa null. */
    fun field(index: Int): String? = fields.getOrNull(index)

    /** Alanı tamsayı olarak okur; tamsayı değilse/yoksa null. */
    fun intField(index: Int): Long? = field(index)?.trim()?.toLongOrNull()

    /**
     * START, SEP and the placeholder are the framing characters; fields are not checked for them
     * here.
     */
    companion object {
        const val START = '$'
        const val SEP = ','
        const val CRC_LENGTH_PLACEHOLDER = 'N'

        // Firmware RECIVE_DAT_NUMBER — bir çerçevedeki en fazla alan sayısı.
        const val MAX_FIELDS = 25

        // Firmware RECIVE_DAT_LENGTH — alan uzunlukları bundan KÜÇÜK olmalı.
        const val MAX_FIELD_LENGTH = 64

        // Every request in TtoopRequests uses CMD_TTOOP; CMD_BSL is declared alongside it.
        const val CMD_TTOOP = 'T'
        const val CMD_BSL = 'B'
    }
}
