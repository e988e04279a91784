package tr.com.aldalia.tcv3.ttoop

/**
 * Outcome of comparing an expected unit identity (typically from a QR label) against
 * what the connected card actually reports.
 */
sealed interface IdentityVerdict {
    /** False only for a [Mismatch]. */
    val allowsUse: Boolean get() = this !is Mismatch

    /** Short Turkish detail string for UI display, if relevant. */
    val warning: String?
        get() = when (this) {
            is Match ->
                null
            is Mismatch ->
                "Bağlanılan cihaz beklenenden farklı: QR '$expected' diyor, kart '$actual' bildiriyor. " +
                    "Etiket başka bir üniteye ait olabilir veya modül değişmiş olabilir."
            // Unsupported and NoExpectation still allow use; only a Mismatch blocks it, and these
            // warnings are advisory.
            Unsupported ->
                "Cihaz kimliği doğrulanamadı — bu firmware sürümü seri numarası okumayı desteklemiyor."
            // Reached when the unit was chosen from a list or typed in, so nothing ties it to a
            // physical label.
            NoExpectation ->
                "Bu cihaz seri numarasıyla doğrulanmadı — QR okutulmadan (listeden ya da elle) seçildi. " +
                    "Menzilde birden çok ünite olabilir; ayarları uygulamadan önce doğru cihaza " +
                    "bağlandığınızı fiziksel olarak teyit edin."
            is Unreadable ->
                "Cihaz kimliği okunamadı: $reason"
        }

    /** QR expectation and device report agree. */
    data class Match(val serial: String) : IdentityVerdict

    /** QR expectation and device report are both present but disagree. */
    data class Mismatch(val expected: String, val actual: String) : IdentityVerdict

    /** No QR expectation to compare against. */
    data object NoExpectation : IdentityVerdict

    /** The device identity could not be read; [reason] says why. */
    data class Unreadable(val reason: String) : IdentityVerdict

    /** The firmware does not support reading the serial number. */
    data object Unsupported : IdentityVerdict
}
