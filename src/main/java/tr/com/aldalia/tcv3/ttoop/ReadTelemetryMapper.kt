package tr.com.aldalia.tcv3.ttoop

// decode → somut sonuç eşlemeleri: nullable dönmesi "bu çerçeve beklenen
// yanıt değil → bekle/fırlat kararını çağıran versin" içindir (bkz. exchange).
internal object ReadTelemetryMapper : (TtoopDecodeResult.Ok) -> DeviceTelemetry? {
    /**
     * A null from DeviceTelemetry.parse means the frame is not telemetry, and exchange keeps
     * waiting.
     */
    override fun invoke(r: TtoopDecodeResult.Ok): DeviceTelemetry? = DeviceTelemetry.parse(r.frame)
}
