package tr.com.aldalia.tcv3.ttoop

/**
 * Param tablosundaki grup başlangıç indeksleri ve M grubu yardımcıları.
 */
@Suppress("MagicNumber")
object ParamIndex {

    // ---- Grup başlangıçları ----
    const val CNF0 = 0
    const val CETH0 = 32
    const val C4850 = 48
    const val M0 = 60
    const val P0 = 108
    const val R0 = 300

    /** Toplam param sayısı. */
    const val COUNT = 1324

    /** M grubu indeksi: M0 + n, n 0..47 (MC_STACK_SIZE=48). */
    fun m(n: Int): Int {
        // Accepts 0..47 only; m(0) is 60 and m(47) is 107, the last index before P0 at 108, so M
        // never overlaps P.
        require(n >= 0 && n < 48) { "M grubu 0..47 arası (MC_STACK_SIZE=48), verilen: $n" }
        return n + M0
    }

    val MC_FLAGS = m(8)
    val MC_ON_SEC = m(9)
    val MC_OFF_SEC = m(10)

    /** Haftanın günü için M indeksi (0=Pazartesi): M11..M17. */
    fun mcWday(day: Int): Int {
        // Day 0 (Monday) maps to m(11) = 71 and day 6 to m(17) = 77.
        require(day >= 0 && day < 7) { "Gün 0..6 arası olmalı (0=Pazartesi), verilen: $day" }
        return m(day + 11)
    }

    val MC_RESERVED = m(18)

    /** Program bloğu: M8..M18. */
    val MC_PROGRAM_RANGE: IntRange = m(8)..m(18)
}
