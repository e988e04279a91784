package tr.com.aldalia.tcv3.ttoop

import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.CMD_TTOOP

/**
 * Cihaza giden, adlandırılmış istekler — çağıran yalnızca isteği seçer,
 * register/komut alanlarını burada yazarız.
 */
object TtoopRequests {

    // --- Param okuma/yazma — register=PARAM ---

    fun readParam(index: Int): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.PARAM.code.toString(), ParamCmd.READ.code.toString(), index.toString()))

    /**
     * Value comes before index here, unlike readParam where index is the last field; swapping them
     * writes to the wrong parameter.
     */
    fun writeParam(index: Int, value: Long): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.PARAM.code.toString(), ParamCmd.WRITE.code.toString(), value.toString(), index.toString()))

    /**
     * Widens to Long so both overloads send the same decimal text.
     */
    fun writeParam(index: Int, value: Int): TtoopFrame = writeParam(index, value.toLong())

    // --- Sistem: saat, sıfırlamalar ---

    /** Alan sırası: ayın günü, haftanın günü (ISO), saat, dakika, ay, saniye, yıl. */
    fun setClock(clock: DeviceClock): TtoopFrame =
        TtoopFrame(
            cmd = CMD_TTOOP,
            fields = listOf(
                ToopReg.INIT.code.toString(),
                InitCmd.BOOT.code.toString(),
                clock.dayOfMonth.toString(),
                clock.dayOfWeekIso.toString(),
                clock.hour.toString(),
                clock.minute.toString(),
                clock.month.toString(),
                clock.second.toString(),
                clock.year.toString(),
            ),
        )

    /** Cihazı yeniden başlat. */
    fun deviceReset(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.INIT.code.toString(), InitCmd.DEVICE_RESET.code.toString()))

    /** Fabrika değerleri — tüm kullanıcı parametrelerini sıfırlar. */
    fun factoryReset(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.INIT.code.toString(), InitCmd.DEFAULT_PARAM_RESET.code.toString()))

    /** Parametreleri flash'a yaz. */
    fun commitToFlash(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.PARAM.code.toString(), ParamCmd.COMMIT.code.toString()))

    /** Telemetriyi durdur. */
    fun stopTelemetry(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.INIT.code.toString(), InitCmd.STOP_TEST.code.toString()))

    /** Telemetri iste. */
    fun telemetry(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.INIT.code.toString(), InitCmd.GET_TEST.code.toString()))

    // --- Seri no ---

    fun readSerial(): TtoopFrame =
        TtoopFrame(CMD_TTOOP, listOf(ToopReg.PARAM.code.toString(), ParamCmd.USERGET.code.toString()))

    // --- Kilit açma ---

    /** Kilidi PIN ile açar; PIN boş olmamalı ve yalnızca rakam içermeli. */
    fun unlock(pin: String): TtoopFrame {
        // Blank includes whitespace-only, so "  " fails here rather than reaching the digit check.
        require(pin.isNotBlank()) { "PIN boş olamaz" }
        // Only ASCII 0-9: the encoder sends each character as one byte.
        require(pin.all { it in '0'..'9' }) { "PIN yalnızca rakam olmalı (firmware tamsayı bekliyor)" }
        // The PIN goes as given, so leading zeros are kept and it must stay under 64 characters to
        // pass the frame check.
        return TtoopFrame(CMD_TTOOP, listOf(ToopReg.PARAM.code.toString(), ParamCmd.UNLOCK.code.toString(), pin))
    }

}
