package tr.com.aldalia.tcv3.ttoop

/** Kartın kayıt alanı kodları. */
enum class ToopReg(val code: Int) {
    /**
     * NULL is register code 0, not a Kotlin null.
     */
    NULL(0), INIT(1), PARAM(2), CANMAP(3), APP(4),
}
