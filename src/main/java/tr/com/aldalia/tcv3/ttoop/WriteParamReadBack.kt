/*
 * Maps a decoded reply to the read-back value of a Written reply for this index, or to -1 for
 * Locked.
 */
package tr.com.aldalia.tcv3.ttoop

/** Parametre yazma yanıtından geri okunan değer (kart kilitliyse -1). */
internal class WriteParamReadBack(private val index: Int) : (TtoopDecodeResult.Ok) -> Long? {
    override fun invoke(r: TtoopDecodeResult.Ok): Long? {
        val p = ParamResponse.parse(r.frame)
        return when {
            p is ParamResponse.Written && p.index == index -> p.readBack
            p == ParamResponse.Locked -> -1L
            else -> null
        }
    }
}
