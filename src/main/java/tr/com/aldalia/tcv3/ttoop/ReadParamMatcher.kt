package tr.com.aldalia.tcv3.ttoop

// decode → somut sonuç eşlemeleri: nullable dönmesi "bu çerçeve beklenen
// yanıt değil → bekle/fırlat kararını çağıran versin" içindir (bkz. exchange).
// Yalnızca istenen indeksin okuma yanıtı eşleşir; diğer her şey null.
internal class ReadParamMatcher(private val index: Int) : (TtoopDecodeResult.Ok) -> Long? {
    override fun invoke(r: TtoopDecodeResult.Ok): Long? {
        // Read replies for another index also return null, so a late reply to an earlier read is
        // never taken for this one.
        val p = ParamResponse.parse(r.frame)
        return when {
            p is ParamResponse.Read && p.index == index -> p.value
            else -> null
        }
    }
}
