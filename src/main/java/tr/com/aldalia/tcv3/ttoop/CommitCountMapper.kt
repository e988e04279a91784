package tr.com.aldalia.tcv3.ttoop

// decode → somut sonuç eşlemeleri: nullable dönmesi "bu çerçeve beklenen
// yanıt değil → bekle/fırlat kararını çağıran versin" içindir (bkz. exchange).
internal object CommitCountMapper : (TtoopDecodeResult.Ok) -> Long? {
    override fun invoke(r: TtoopDecodeResult.Ok): Long? {
        // Committed yields its count and Locked yields -1; any other response is null, so exchange
        // keeps waiting for a matching frame.
        val p = ParamResponse.parse(r.frame)
        return when {
            p is ParamResponse.Committed -> p.count.toLong()
            // Kilitli cihaz: -1 ile bildirilir
            p == ParamResponse.Locked -> -1L
            else -> null
        }
    }
}
