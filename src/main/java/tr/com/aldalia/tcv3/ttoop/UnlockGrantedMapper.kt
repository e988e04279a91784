package tr.com.aldalia.tcv3.ttoop

/** Kilit açma yanıtından izin sonucunu (true / false) döndürür; başka yanıtlarda null. */
internal object UnlockGrantedMapper : (TtoopDecodeResult.Ok) -> Boolean? {
    /**
     * Null for any response that is not an unlock result.
     */
    override fun invoke(r: TtoopDecodeResult.Ok): Boolean? =
        (ParamResponse.parse(r.frame) as? ParamResponse.UnlockResult)?.granted
}
