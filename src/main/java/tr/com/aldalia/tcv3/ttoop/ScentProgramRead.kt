package tr.com.aldalia.tcv3.ttoop

/**
 * Tek okuma sonucu: tipli program + 11 word'ün ham hali.
 */
data class ScentProgramRead(
    val program: ScentProgram,
    val words: List<Long>,
) {
    /**
     * Aktif günlerin pencere slotları birbirinden farklı mı?
     */
    val windowsDiverged: Boolean get() = ScentProgram.windowsDiverge(words)
}
