/*
 * Accepts only serial responses, wrapping their formatted value; any other frame gives null, so
 * exchange keeps waiting.
 */
package tr.com.aldalia.tcv3.ttoop

internal object ReadSerialMatcher : (TtoopDecodeResult.Ok) -> Tcv3Client.SerialResult? {
    override fun invoke(r: TtoopDecodeResult.Ok): Tcv3Client.SerialResult? {
        val p = ParamResponse.parse(r.frame)
        return (p as? ParamResponse.Serial)?.let { Tcv3Client.SerialResult(it.formatted) }
    }
}
