package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Donanım olmadan TTOOP'u uçtan uca test etmek için cihaz simülatörü.
 * INIT: boot, cihaz-reset, default-reset, test okuma; PARAM: OKU / YAZ / COMMIT / USERGET / UNLOCK.
 *
 * Yanıtlar `green, INF` önekli 'T' çerçevesi olarak kodlanır ve [chunkSize] baytlık parçalar
 * halinde [incoming] akışına basılır.
 */
open class SimulatedTcv3Device(
    initial: ScentProgram = DEFAULT_PROGRAM,
    private val latencyMs: Long = 0, private val chunkSize: Int = BleFraming.DEFAULT_ATT_PAYLOAD,
    /** `false` ise PARAM COMMIT komutuna hiç yanıt verilmez. */
    private val supportsCommit: Boolean = true,
) : Tcv3Link {
    companion object {
        /** Fabrika varsayılanları (simüle TC_V3'ün karttaki başlangıç değerleri). */
        val DEFAULT_PROGRAM = ScentProgram(
            programEnabled = true, onSeconds = 45, offSeconds = 900,
            window = ScheduleWindow(8, 0, 18, 0),
            dayEnabled = List(7) { day -> day <= 4 },
        )
    }

    private val params = HashMap<Int, Long>().also { map ->
        val words = initial.toWords()
        // READ_INDICES and toWords() must line up one to one; word i is stored at READ_INDICES[i].
        ScentProgram.READ_INDICES.forEachIndexed { i, index -> map[index] = words[i] }
    }

    /**
     * Test/UI için: program word'lerini (M8..M18 = `ScentProgram.READ_INDICES` sırasıyla)
     * doğrudan parametre tablosuna yazar.
     */
    fun seedProgramWords(words: List<Long>) {
        require(words.size == ScentProgram.READ_INDICES.size) {
            "M8..M18 = ${ScentProgram.READ_INDICES.size} word gerekli, verilen: ${words.size}"
        }
        ScentProgram.READ_INDICES.zip(words).forEach { (i, w) -> params[i] = w }
    }

    /**
     * Missing indices read as 0, so the program can always be built even from a partly filled
     * table.
     */
    fun currentProgram(): ScentProgram = ScentProgram.fromWords(ScentProgram.READ_INDICES.map { params[it] ?: 0L })
    fun param(index: Int): Long = params[index] ?: 0L

    val received = mutableListOf<TtoopFrame>()
    private val decoder = TtoopDecoder()
    /**
     * emit suspends once 64 unread chunks are buffered, which can stall write() when no one is
     * collecting.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val incoming: Flow<ByteArray> = _incoming.asSharedFlow()

    var writePin: String? = null
    var unlocked = false
        private set
    /**
     * With writePin null, writes are always allowed and the unlock state has no effect.
     */
    private val writeAllowed get() = writePin == null || unlocked
    var dropNextRequests = 0
    var corruptNextResponses = 0
    var crcErrors = 0
        private set
    var resetCount = 0
        private set
    var factoryResetCount = 0
        private set
    var unlockAttempts = 0
        private set
    var clock: DeviceClock? = null
        private set

    /** Ön-set edilebilir canlı durum (test okumasında döner). */
    var phase: DeviceTelemetry.Phase = DeviceTelemetry.Phase.WAITING

    /** Canlı kalan süre (saniye); test okumasında döner. */
    var remainingSeconds: Int = 0

    var serialYear: Int = 2026
    var serialNumber: Int = 1

    var committedProgram: ScentProgram? = null      // PARAM COMMIT anındaki program snapshot'ı
        private set

    private suspend fun respond(vararg message: String) {
        if (latencyMs > 0) delay(latencyMs)
        var wire = TtoopEncoder.encode(TtoopFrame(TtoopFrame.CMD_TTOOP, listOf("green", "INF") + message))
        // Only the whole encoded frame is corrupted, never a single chunk, and each corrupted
        // response uses up one count.
        if (corruptNextResponses > 0) { corruptNextResponses--; wire = corrupt(wire) }
        for (piece in BleFraming.chunk(wire, chunkSize)) _incoming.emit(piece)
    }

    /** Sondan ilk rakamı bir artırarak çerçeveyi bozar (CRC artık tutmaz). */
    private fun corrupt(wire: ByteArray): ByteArray {
        val copy = wire.copyOf()
        // Scans from the end, so the last digit changes (often the checksum); 9 wraps to 0 to keep
        // the frame length unchanged.
        for (i in copy.indices.reversed()) {
            val c = copy[i].toInt().toChar()
            if (c.isDigit()) {
                copy[i] = (if (c == '9') '0' else c + 1).code.toByte()
                return copy
            }
        }
        // A frame with no digit at all is returned as an unchanged copy and still reaches the
        // reader intact.
        return copy
    }

    override suspend fun write(bytes: ByteArray) {
        // The decoder keeps partial input between calls, so a frame split across several writes is
        // handled once it is complete.
        for (r in decoder.feedAll(bytes)) when (r) {
            is TtoopDecodeResult.CrcMismatch -> crcErrors++
            is TtoopDecodeResult.Ok -> handle(r.frame)
        }
    }

    private suspend fun handle(frame: TtoopFrame) {
        received += frame
        // The frame is still recorded in received before it is dropped, so tests can count
        // requests the device ignored.
        if (dropNextRequests > 0) { dropNextRequests--; return }
        when (frame.intField(0)?.toInt()) {
            ToopReg.INIT.code -> handleInit(frame)
            ToopReg.PARAM.code -> handleParam(frame)
        }
    }

    private suspend fun handleInit(frame: TtoopFrame) {
        val cmd = frame.intField(1)?.toInt() ?: return
        // boot: p2..p8 alanlarından cihaz saati kurulur, ardından versiyon satırları döner
        if (cmd == InitCmd.BOOT.code) {
            // Any missing boot field cancels the whole boot: the clock is not changed and no
            // version lines are sent.
            val day = frame.intField(2)?.toInt() ?: return
            val dayOfWeek = frame.intField(3)?.toInt() ?: return
            val hour = frame.intField(4)?.toInt() ?: return
            val min = frame.intField(5)?.toInt() ?: return
            val month = frame.intField(6)?.toInt() ?: return
            val sec = frame.intField(7)?.toInt() ?: return
            val year = frame.intField(8)?.toInt() ?: return
            // Invalid date fields leave clock null instead of throwing, so later test reads return
            // the short TST line.
            clock = runCatching { DeviceClock(year, month, day, hour, min, sec, dayOfWeek) }.getOrNull()
            respond("tc_software_v$softwareVersion")
            respond("tc_hardware_v$hardwareVersion")
            return
        }
        if (cmd == InitCmd.DEVICE_RESET.code) { resetCount++; return }
        if (cmd == InitCmd.DEFAULT_PARAM_RESET.code) {
            factoryResetCount++
            val words = DEFAULT_PROGRAM.toWords()
            // Only the READ_INDICES entries are reset to defaults; other indices written through
            // PARAM WRITE keep their values.
            ScentProgram.READ_INDICES.forEachIndexed { i, index -> params[index] = words[i] }
            return
        }
        if (cmd != InitCmd.GET_TEST.code) return

        // test okuması: TST satırı (saat biliniyorsa tarih/saat ekli), ardından STATUS satırı
        val clock = clock
        if (clock == null) {
            // With no clock set, only phase and remaining time are sent, not the six date/time
            // fields.
            respond("TST", "${phase.code}", "$remainingSeconds")
        } else {
            respond(
                "TST", "${phase.code}", "$remainingSeconds", "${clock.year}", "${clock.month}",
                "${clock.dayOfMonth}", "${clock.hour}", "${clock.minute}", "${clock.second}",
            )
        }
        val scenting = phase == DeviceTelemetry.Phase.SCENTING
        val prog = currentProgram()
        respond(
            "STATUS", if (scenting) "1" else "0", "2", if (scenting) "1" else "0",
            "$remainingSeconds", "${prog.onSeconds}", "${prog.offSeconds}",
            "1", "1", "0",
            clock?.let { "${it.hour.zpad(2)}:${it.minute.zpad(2)}:${it.second.zpad(2)}" } ?: "00:00:00",
            "0", softwareVersion,
        )
    }

    /** Boot yanıtında dönen versiyonlar (`tc_software_v…` / `tc_hardware_v…`). */
    var softwareVersion = "3.1.0-dev0"
    var hardwareVersion = "V3R0.0-dev"

    private suspend fun handleParam(frame: TtoopFrame) {
        when (frame.intField(1)?.toInt()) {
            ParamCmd.READ.code -> {
                val index = frame.intField(2)?.toInt() ?: return
                respond("PAR", "RD", "$index", param(index).toString())
            }

            ParamCmd.WRITE.code -> {
                // The value comes before the index in the frame (p2 = value, p3 = index), the
                // reverse of the order in the response.
                val value = frame.intField(2) ?: return
                val index = frame.intField(3)?.toInt() ?: return
                if (!writeAllowed) respond("PAR", "WRT", "LOCKED")
                else {
                    params[index] = onWrite(index, value)
                    // The echo reads back the stored value, so any change made by onWrite is
                    // visible to the sender.
                    respond("PAR", "WRT", "$index", param(index).toString())
                }
            }

            ParamCmd.COMMIT.code -> {
                // Güncel programın snapshot'ı alınır; COMMIT desteklemeyen cihaz sessiz kalır.
                if (!supportsCommit) return
                if (!writeAllowed) respond("PAR", "CMT", "LOCKED")
                else {
                    committedProgram = currentProgram()
                    respond("PAR", "CMT", "${ScentProgram.READ_INDICES.size}")
                }
            }

            ParamCmd.USERGET.code -> respond("PAR", "SRL", "$serialYear", "$serialNumber")
            ParamCmd.UNLOCK.code -> {
                unlockAttempts++
                val pin = frame.field(2)?.trim()
                // A failed attempt also clears an earlier unlock; with no writePin set, every
                // attempt succeeds.
                unlocked = writePin == null || pin == writePin
                respond("PAR", "UNL", if (unlocked) "OK" else "FAIL")
            }
        }
    }

    /** Açılmış yazma kilidini yeniden kapatır. */
    fun expireUnlock() { unlocked = false }

    /** Alt sınıflar yazılan değeri değiştirebilir; dönen değer parametre tablosuna yazılır. */
    protected open fun onWrite(index: Int, value: Long): Long {
        return value
    }
}
