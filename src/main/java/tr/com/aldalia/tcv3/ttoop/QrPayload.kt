/*
 * Turns scanned QR text into a DeviceIdentity by trying four readers in a fixed order and taking
 * the first non-null result, and builds the prefixed text that the first reader reads back. The
 * prefixed key=value, URL query and JSON readers each need at least a serial, MAC or name, while
 * the plain reader needs a MAC. Every reader passes MAC values through normalizeMac, so a stored
 * MAC is null or six uppercase hex pairs joined by colons. No state is kept between calls.
 */
package tr.com.aldalia.tcv3.ttoop

/**
 * Ticari QR metin biçimi çözümleyicisi.
 *
 * Desteklenen formatlar (sırasıyla denenir):
 *
 *  1. Marg biçimi: prefix'li, opsiyonel versiyonlu key=value çiftleri
 *  2. URL biçimi: query parametrelerinden okunur
 *  3. JSON biçimi: hafif regex tabanlı okuma
 *  4. Düz MAC tokenleri: MAC ve ardından kalan ilk token seri numarası olarak
 */
object QrPayload {

    /** Marg QR'larının prefix'i. */
    const val PREFIX = "TCV3:"

    /** Şema versiyonu. */
    const val SCHEMA_VERSION = 1

    /**
     * Six hex pairs separated by ':' or '-'; the two separators may be mixed within one address.
     */
    private val MAC_REGEX = Regex(
        "\\b((?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2})\\b"
    )

    /**
     * Twelve hex digits in a row; the word boundaries keep it from matching inside a longer hex
     * run.
     */
    private val MAC_BARE_REGEX = Regex("\\b([0-9A-Fa-f]{12})\\b")

    /**
     * QR metnini [DeviceIdentity] olarak çözümle. Hiçbir format eşleşmezse null.
     */
    fun parse(text: String?): DeviceIdentity? {
        // Null, empty or whitespace-only input ends here as null.
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // The order matters: JSON or URL text holding a MAC would also satisfy parsePlain, which
        // would then take an unrelated token as the serial.
        return parseMargFormat(raw)
            ?: parseUrl(raw)
            ?: parseJson(raw)
            ?: parsePlain(raw)
    }

    // -------------------------------------------------------------------------
    // Format 1 — Marg: versiyonlu key=value çiftleri
    // -------------------------------------------------------------------------

    private fun parseMargFormat(raw: String): DeviceIdentity? {
        // The prefix check ignores case, so "tcv3:" is accepted too.
        if (!raw.startsWith(PREFIX, ignoreCase = true)) return null
        val body = raw.substringAfter(':')
        val parts = body.split(';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A bare "TCV3:" or one made only of ';' yields no tokens and returns null.
        if (parts.isEmpty()) return null

        // İlk token sayıysa şema versiyonudur; key=value çiftleri ondan sonra gelir.
        val firstValueIsVersion = parts.firstOrNull()?.toIntOrNull() != null
        var version: Int? = null
        // The version is read inside the drop argument; for "TCV3:1;S=AB12;M=aa-bb-cc-dd-ee-ff"
        // the parts are ["1","S=AB12","M=aa-bb-cc-dd-ee-ff"], version becomes 1 and one token is
        // dropped.
        val kvPairs = parts.drop(if (firstValueIsVersion) { version = parts[0].toIntOrNull(); 1 } else 0)

        var serial: String? = null
        var mac: String? = null
        var name: String? = null
        var pin: String? = null

        kvPairs.forEach { token ->
            val key = token.substringBefore('=', "").trim().uppercase()
            val value = token.substringAfter('=', "").trim()
            // Tokens without '=' or with an empty value are skipped; a repeated key overwrites the
            // earlier value, and an invalid MAC sets mac back to null.
            if (value.isEmpty()) return@forEach
            when (key) {
                "S", "SN", "SERIAL" -> serial = value
                "M", "MAC" -> mac = normalizeMac(value)
                "N", "NAME" -> name = value
                "P", "PIN" -> pin = value
            }
        }

        // A PIN alone is not enough to count as a match.
        if (serial == null && mac == null && name == null) {
            return null
        }
        return DeviceIdentity(
            mac = mac,
            name = name,
            serial = serial,
            pin = pin,
            schemaVersion = version,
            raw = raw
        )
    }

    // -------------------------------------------------------------------------
    // Format 2 — URL biçimi
    // -------------------------------------------------------------------------

    private fun parseUrl(raw: String): DeviceIdentity? {
        if (!raw.startsWith("http://", ignoreCase = true) &&
            !raw.startsWith("https://", ignoreCase = true)
        ) return null

        // The query is everything after the first '?', taken as written without percent-decoding.
        val query = raw.substringAfter('?', "")
        if (query.isEmpty()) return null

        // Keys are lowercased, so "MAC=" and "mac=" both match; with duplicate keys toMap keeps
        // the last one.
        val params = query.split('&')
            .mapNotNull {
                val k = it.substringBefore('=', "").trim().lowercase()
                val v = it.substringAfter('=', "").trim()
                if (k.isNotEmpty() && v.isNotEmpty()) k to v else null
            }
            .toMap()

        val macRaw = params[""] ?: params["mac"]
        val mac = macRaw?.let { normalizeMac(it) }
        val name = params[""] ?: params["name"]
        val serial = params[""] ?: params["serial"] ?: params[""]
        val pin = params[""] ?: params["pin"]

        if (mac == null && name == null && serial == null) return null
        return DeviceIdentity(
            mac = mac,
            name = name,
            serial = serial,
            pin = pin,
            schemaVersion = params[""]?.toIntOrNull(),
            raw = raw
        )
    }

    // -------------------------------------------------------------------------
    // Format 3 — JSON
    // -------------------------------------------------------------------------

    /** Çok hafif bir JSON parse (dep eklemeden). */
    private fun parseJson(raw: String): DeviceIdentity? {
        // The whole trimmed text must be wrapped in braces; nothing is checked inside.
        if (!raw.startsWith('{') || !raw.endsWith('}')) return null

        fun valueOf(vararg keys: String): String? {
            for (k in keys) {
                // Only quoted string values match, and the first occurrence anywhere in the text
                // wins, nested objects included.
                val v = Regex("\"" + k + "\"\\s*:\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(raw)?.groupValues?.get(1)?.trim()
                // Keys are tried in the given order, so "mac" beats "address" when both are
                // non-empty.
                if (!v.isNullOrEmpty()) {
                    return v
                }
            }
            return null
        }

        val mac = valueOf("mac", "address")?.let { normalizeMac(it) }
        val name = valueOf("name")
        val serial = valueOf("serial")
        val pin = valueOf("pin", "pass")

        // Unlike valueOf, this version pattern is case-sensitive and needs an unquoted number.
        if (mac == null && name == null && serial == null) return null
        // Versiyonu regex ile sayı olarak yakala
        val version = Regex("\"v(?:ersion)?\"\\s*:\\s*(\\d+)").find(raw)
            ?.groupValues?.get(1)?.toIntOrNull()
        return DeviceIdentity(
            mac = mac,
            name = name,
            serial = serial,
            pin = pin,
            schemaVersion = version,
            raw = raw
        )
    }

    // -------------------------------------------------------------------------
    // Format 4 — Düz MAC tokenleri
    // -------------------------------------------------------------------------

    private fun parsePlain(raw: String): DeviceIdentity? {
        val macMatch = MAC_REGEX.find(raw)
        // Any match already holds twelve hex digits, so normalizing it never yields null here.
        var mac = macMatch?.groupValues?.get(1)?.let(::normalizeMac)
        if (mac == null) {
            val bare = MAC_BARE_REGEX.find(raw)?.groupValues?.get(1)
            mac = bare?.let(::normalizeMac)
            if (mac == null) return null
        }

        // Seri numarası: MAC çıkarıldıktan sonra kalan ilk boş olmayan token.
        val withoutMac = raw
            .replace(MAC_REGEX, "")
            .replace(MAC_BARE_REGEX, "")
        // Every MAC-shaped run is removed first, so for "AA:BB:CC:DD:EE:FF SN123" the serial is
        // "SN123", while a serial of exactly twelve hex digits would also be removed.
        val serialToken = withoutMac
            .split(' ', '\t', '\r', '\n', ',', ';')
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }

        return DeviceIdentity(
            mac = mac,
            name = null,
            serial = serialToken,
            pin = null,
            schemaVersion = null,
            raw = raw
        )
    }

    /** Ortak MAC normalleştirici: büyük harf, `:` ile ayrılmış 6 bayt; geçersizse null. */
    fun normalizeMac(value: String): String? {
        // All non-hex characters are dropped, so "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF",
        // but "0xAABBCCDDEEFF" keeps the leading '0', has 13 digits and returns null.
        val clean = value.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        if (clean.length != 12) return null
        return clean.uppercase().chunked(2).joinToString(":")
    }

    // -------------------------------------------------------------------------
    // Encoder
    // -------------------------------------------------------------------------

    /**
     * QR için kanonik metin üret (parse hem Marg hem JSON hem URL okur).
     */
    fun encode(serial: String, name: String, mac: String, pin: String? = null): String {
        // An invalid MAC throws IllegalStateException instead of producing text.
        val macNorm = normalizeMac(mac) ?: error("Geçersiz MAC: $mac")
        // For example "TCV3:1;S=AB12;N=Pump;M=AA:BB:CC:DD:EE:FF"; the round trip through parse
        // holds only when serial and name contain no ';'.
        val sb = StringBuilder(PREFIX).append(SCHEMA_VERSION).append(";S=").append(serial)
            .append(";N=").append(name)
            .append(";M=").append(macNorm)
        // A null or blank PIN leaves out the P field, which parse then reads as a null pin.
        if (!pin.isNullOrBlank()) sb.append(";P=").append(pin)
        return sb.toString()
    }
}
