package tr.com.aldalia.tcv3.ttoop

/**
 * Manuel cihaz girişinin ayrıştırıcısı. MAC normalleştirmesi [QrPayload.normalizeMac] ile
 * yapılır; kullanılabilirlik kararı [DeviceIdentity.isUsable]'a aittir.
 *
 * Kabul edilen biçimler:
 *
 *  - **MAC** — öncelikli: normalize edilebiliyorsa MAC kimliğiyle döner.
 *  - **Ad** — yalnızca MAC değilse VE uzunluk sınırları içindeyse LOCAL_NAME kimliği olur.
 *
 * Ad aralığı: 2..29 karakter.
 */
object ManualEntry {
    const val MIN_NAME_LENGTH = 2
    const val MAX_NAME_LENGTH = 29

    /** Hangi tanımlayıcı biçimi algılandı. */
    enum class Kind { MAC, NAME }

    data class Parsed(val identity: DeviceIdentity, val kind: Kind)

    /**
     * Ham kullanıcı metnini ayrıştırır. Geçerli bir tanımlayıcı yoksa (boş / çok kısa / çok uzun /
     * MAC değil-uzun-ad-değil) `null`. MAC biçimi adın alt-kuralına düşmesin diye önce MAC denenir.
     */
    fun parse(input: String?): Parsed? {
        /**
         * A null input and an all-whitespace input both reduce to an empty string and return null.
         */
        val s = input?.trim().orEmpty()
        if (s.isEmpty()) return null

        // MAC mı? Normalize edilebiliyorsa MAC kimliği.
        QrPayload.normalizeMac(s)?.let { mac ->
            return Parsed(
                DeviceIdentity(mac = mac, raw = s),
                Kind.MAC,
            )
        }

        // Ad mı? Uzunluk 2..29 dışındaysa reddedilir.
        if (s.length in MIN_NAME_LENGTH..MAX_NAME_LENGTH) {
            // Reached only when the text did not normalize as a MAC; a 2..29 character string that
            // is not a MAC becomes a name even if it resembles a malformed MAC.
            return Parsed(
                DeviceIdentity(name = s, raw = s),
                Kind.NAME,
            )
        }
        /**
         * Non-MAC text of 1 character or over 29 characters ends up here.
         */
        return null
    }

    /**
     * `true` yalnızca kullanılabilir bir kimlik çıkarsa. [parse] null veya kullanılamaz kimlik ⇒ false.
     * Karar [DeviceIdentity.isUsable]'a aittir.
     */
    fun isUsable(input: String?): Boolean = parse(input)?.identity?.isUsable == true
}
