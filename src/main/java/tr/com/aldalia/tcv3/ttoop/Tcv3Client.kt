package tr.com.aldalia.tcv3.ttoop

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * TTOOP istemcisi: [Tcv3Link] üzerinden istek/yanıt ve yanıtsız komutlar.
 *
 * İstekler mutex altında seri çalışır; zaman aşımı ve CRC hatalarında
 * yeniden denenir.
 */
class Tcv3Client(
    internal val link: Tcv3Link,
    /** Yanıt tavanı (ms). */
    internal val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    /** Timeout/CRC'de otomatik tekrar sayısı. */
    private val retries: Int = 2,
    /** BLE yazımında parça başı yük tavanı (bayt). */
    internal val mtuPayload: Int = BleFraming.DEFAULT_ATT_PAYLOAD,
    /**
     * Cihazın bildirdiği kimliği okuyan kanca. `null` ⇒ [verifyIdentity] bunu
     * [IdentityVerdict.Unsupported] sayar.
     */
    private val identityReader: (suspend (Tcv3Client) -> DeviceReportedIdentity?)? = null,
    /**
     * Kilitli karta yazmada kullanılan PIN. Verilmişse, yazma kilit nedeniyle
     * reddedildiğinde istemci [unlock]'u bir kez dener ve yazmayı tekrarlar.
     */
    private val writePin: String? = null,
) {
    // İstekleri seri çalıştırır.
    private val mutex = Mutex()
    internal val decoder = TtoopDecoder()
    internal val frames = MutableSharedFlow<TtoopDecodeResult>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    /** Tüm çözülmüş çerçeveler. */
    val allFrames: Flow<TtoopDecodeResult> = frames.asSharedFlow()

    /** Cihazın bildirdiği saat raporları. */
    val deviceClockReports: Flow<DeviceClock> =
        ClockFlowMapper(frames)

    /** Canlı durum raporları. */
    val statusReports: Flow<DeviceStatus> =
        StatusFlowMapper(frames)

    /** İstemciye ait arka plan kapsamı; [close] ile iptal edilir. */
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Bu oturumda telemetri çekimi zaman aşımına uğradıysa true. */
    private val telemetryUnsupported = atomic(false)

    /** Canlı telemetriyi başlatır; yanıt beklenmez, raporlar [statusReports]'ta gelir. */
    suspend fun startLiveStatus() = fireAndForget(TtoopRequests.telemetry())

    /** Canlı telemetriyi kapatır; yanıt beklenmez. */
    suspend fun stopLiveStatus() = fireAndForget(TtoopRequests.stopTelemetry())

    /**
     * Pompayı açar: gelen baytları çözüp [allFrames]'e yayınlar. İptal edilene
     * kadar askıda kalır.
     */
    // With extraBufferCapacity = 64 and no slow subscriber, emit does not suspend; once the
    // buffer is full, a slow subscriber makes emit, and so the pump, wait.
    suspend fun pump() = link.incoming.collect(DecodedFrameEmitter(this))

    private val pumping = atomic(false)

    /**
     * [pump]'ı verilen kapsamda arka planda başlatır — idempotent (zaten akıyorsa
     * hiçbir şey yapmaz). Pompa bitince yeniden başlatılabilir.
     */
    fun startPumping(scope: CoroutineScope = clientScope) {
        // The compareAndSet ensures only one pump runs at a time; a second call does nothing while
        // the flag is set.
        if (pumping.compareAndSet(expect = false, update = true)) {
            scope.launch {
                try {
                    pump()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends as cancelled; other errors
                    // are swallowed and the pump simply stops.
                    throw e
                } catch (_: Throwable) {
                } finally {
                    // In every exit path the flag is reset so startPumping can launch the pump
                    // again.
                    pumping.value = false
                }
            }
        }
    }

    /** İstemci kapsamını iptal eder. */
    fun close() {
        // After cancellation, a pump started in clientScope stops too; a pump started in another
        // scope is unaffected.
        clientScope.cancel()
    }

    /**
     * Parametreyi okur. Yalnız aynı indeksin rapor çerçevesi kabul edilir.
     */
    suspend fun readParam(index: Int): Long =
        request(
            frame = TtoopRequests.readParam(index),
            match = ReadParamMatcher(index),
        )

    /**
     * Parametreyi yazar ve kartın bildirdiği değeri döndürür. Kilitli kartta
     * [withUnlockRetry] kuralları geçerlidir.
     */
    suspend fun writeParam(
        index: Int,
        value: Long,
    ): Long =
        withUnlockRetry {
            request(
                frame = TtoopRequests.writeParam(index, value),
                match = WriteParamReadBack(index),
            )
        }

    /**
     * Parametreleri FLASH'a yazar; kartın yanıt kodunu döndürür. Kilitli kartta
     * [withUnlockRetry] kuralları geçerlidir.
     */
    suspend fun commitToFlash(): Int =
        withUnlockRetry {
            request(
                frame = TtoopRequests.commitToFlash(),
                // Only a commit reply is matched; other Ok frames yield null and listening
                // continues.
                match = CommitCountMapper,
            )
        }.toInt()

    /** Cihaz seri numarasını protokolden okur. */
    suspend fun readSerial(): String? =
        request(
            frame = TtoopRequests.readSerial(),
            match = ReadSerialMatcher,
        ).value

    /** PIN ile kilidi açmayı dener; kabul edilirse true. */
    suspend fun unlock(pin: String): Boolean =
        request(
            frame = TtoopRequests.unlock(pin),
            match = UnlockGrantedMapper,
        )

    /**
     * Yapılı telemetri. Tek denemede, kısa zaman aşımıyla okunur; zaman aşımında
     * bayrak kurulur ve bu oturum boyunca bir daha denenmez.
     */
    suspend fun readTelemetry(): DeviceTelemetry {
        // Once the flag is set, no request is sent again for the lifetime of this client.
        if (telemetryUnsupported.value) {
            throw Tcv3ProtocolException("Kart telemetri desteklemiyor (bu oturumda denenmedi)")
        }
        return try {
            request(
                frame = TtoopRequests.telemetry(),
                // Tek deneme (retry yok) + kısa timeout.
                attempts = 1,
                timeoutOverrideMs = OPTIONAL_READ_TIMEOUT_MS,
                match = ReadTelemetryMapper,
            )
        } catch (timeout: Tcv3TimeoutException) {
            // Only a timeout sets the flag; a CRC error or any other error does not.
            telemetryUnsupported.value = true
            throw timeout
        }
    }

    /**
     * Kilitli-yazma yeniden deneme politikası. [block] kilitli kartta
     * [LOCKED_SENTINEL] döndürür. [writePin] yoksa, PIN reddedilirse ya da açmadan
     * sonra da kart reddederse [Tcv3LockedException]; aksi halde tek açma + tekrar.
     */
    private suspend fun withUnlockRetry(block: suspend () -> Long): Long {
        // Each block runs request() on its own, so the mutex is released between attempts, and
        // other requests can slip in between the unlock and the retry.
        val first = block()
        if (first != LOCKED_SENTINEL) return first
        val pin =
            writePin
                ?: throw Tcv3LockedException(
                    "Kart yazmaya kilitli ve elimizde PIN yok — cihazın QR kodunu okutun.",
                )
        // unlock() uses the same mutex; because withUnlockRetry is called outside the mutex, there
        // is no deadlock.
        if (!unlock(pin)) {
            throw Tcv3LockedException("Kart PIN'i kabul etmedi — etiket bu cihaza ait olmayabilir.")
        }
        val second = block()
        if (second == LOCKED_SENTINEL) {
            throw Tcv3LockedException("Kilit açıldı ama kart hâlâ yazmayı reddediyor.")
        }
        return second
    }

    /** Koku programını okur. */
    suspend fun readScentProgram(): ScentProgram = readScentProgramDetailed().program

    /**
     * Koku programını okur; ham parametre değerlerini de verir.
     */
    suspend fun readScentProgramDetailed(): ScentProgramRead {
        val words =
            ScentProgram.READ_INDICES
                .map { readParam(it) }
        return ScentProgramRead(ScentProgram.fromWords(words), words)
    }

    /**
     * Koku programını parametre parametre yazar. Kartın bildirdiği değer
     * yazılanla uyuşmazsa [Tcv3ProtocolException].
     */
    suspend fun writeScentProgram(program: ScentProgram) {
        val words = program.toWords()
        // words is assumed to line up with READ_INDICES in the same order and length; a shorter
        // list ends in an index error.
        ScentProgram.READ_INDICES.forEachIndexed { i, index ->
            val written = writeParam(index, words[i])
            // Comparison uses the value the card returns; if a parameter in the middle is
            // rejected, the earlier ones stay written and the rest are not attempted.
            if (written != words[i]) {
                throw Tcv3ProtocolException("Parametre $index yazıldı ${words[i]} ama kart $written geri okudu")
            }
        }
    }

    /**
     * Bağlantı kontrolü — cihaza hafif bir okuma isteği. Herhangi bir hatada
     * false döner.
     */
    suspend fun ping(): Boolean =
        runCatching {
            // runCatching also catches cancellation; if the calling coroutine is cancelled, the
            // result is simply false.
            readParam(ParamIndex.MC_ON_SEC)
        }.isSuccess

    /**
     * Cihaz saatini ayarlar.
     *
     * @return cihazın yanıtta bildirdiği sürümler
     */
    suspend fun syncClock(clock: DeviceClock = DeviceClock.now()): DeviceVersions =
        mutex.withLock {
            val wire = TtoopEncoder.encode(TtoopRequests.setClock(clock))
            // The version replies are taken from frames, so they only arrive when the pump is
            // running.
            coroutineScope { Tcv3ClientSyncClock(wire, this@Tcv3Client).syncVersions(this) }
        }

    /** Cihazın yeniden başlatılmasını ister; yanıt beklenmez. */
    suspend fun requestDeviceReset() = fireAndForget(TtoopRequests.deviceReset())

    /** Fabrika ayarlarına dönmeyi ister; yanıt beklenmez. */
    suspend fun requestFactoryReset() = fireAndForget(TtoopRequests.factoryReset())

    /** Çerçeveyi mutex altında [mtuPayload] boyutlu parçalar halinde yazar; yanıt beklemez. */
    private suspend fun fireAndForget(frame: TtoopFrame) =
        mutex.withLock {
            for (chunk in BleFraming.chunk(TtoopEncoder.encode(frame), mtuPayload)) {
                link.write(chunk)
            }
        }

    /**
     * Cihazın kendini bildirdiği kimliği okur. Kanca sağlanmamışsa `null`.
     */
    suspend fun readDeviceIdentity(): DeviceReportedIdentity? = identityReader?.invoke(this)

    /**
     * Cihazın kendi bildirdiği seriyi [expectedSerial] ile karşılaştırır.
     *
     * - [expectedSerial] null/blank ⇒ [IdentityVerdict.NoExpectation]
     * - kimlik bu gelenekte desteklenmiyor ⇒ [IdentityVerdict.Unsupported]
     *   (hem null dönüş hem de [NotImplementedError])
     * - okuma hatası ya da bildirilen seri boş ⇒ [IdentityVerdict.Unreadable]
     * - eşleşir (büyük/küçük harf yok sayılır) ⇒ [IdentityVerdict.Match]
     * - eşleşmez ⇒ [IdentityVerdict.Mismatch]
     */
    suspend fun verifyIdentity(expectedSerial: String?): IdentityVerdict {
        if (expectedSerial.isNullOrBlank()) return IdentityVerdict.NoExpectation
        val reported: DeviceReportedIdentity? = try {
            readDeviceIdentity()
        } catch (e: NotImplementedError) {
            return IdentityVerdict.Unsupported
        } catch (e: Exception) {
            // If the exception has no message, the class name is used, and if that is missing too,
            // a fixed text.
            return IdentityVerdict.Unreadable(e.message ?: e::class.simpleName ?: "bilinmeyen hata")
        }
        if (reported == null) return IdentityVerdict.Unsupported
        val actual = reported.serial
        if (actual.isNullOrBlank()) return IdentityVerdict.Unreadable("kart boş seri numarası bildirdi")
        // Only the comparison ignores case; the values are returned as the card reported them.
        return if (actual.equals(expectedSerial, ignoreCase = true)) {
            IdentityVerdict.Match(actual)
        } else {
            IdentityVerdict.Mismatch(expectedSerial, actual)
        }
    }

    // ---------------------------------------------------------------------
    // internals
    // ---------------------------------------------------------------------

    /** Mutex altında istek; zaman aşımı/CRC hatasında [RETRY_BACKOFF_MS] bekleyip yeniden dener. */
    private suspend fun <T> request(
        frame: TtoopFrame,
        attempts: Int = retries + 1,
        timeoutOverrideMs: Long? = null,
        match: (TtoopDecodeResult.Ok) -> T?,
    ): T =
        mutex.withLock {
            var lastError: Exception? = null
            // With attempts = 3 (retries = 2), timeoutMs = 2000 and a delay of 150 ms, the longest
            // wait is about 3·2000 + 2·150 = 6300 ms, during which the mutex stays held.
            repeat(attempts) { attempt ->
                if (attempt > 0) delay(RETRY_BACKOFF_MS)
                try {
                    // A non-local return: a successful reply leaves both repeat and withLock at
                    // once.
                    return exchange(frame, timeoutOverrideMs ?: timeoutMs, match)
                } catch (e: Tcv3TimeoutException) {
                    lastError = e
                } catch (e: Tcv3CrcException) {
                    lastError = e
                }
            }
            // lastError is only null when attempts ≤ 0; in that case no attempt is made and a
            // timeout is thrown.
            throw lastError
                ?: Tcv3TimeoutException("İstek başarısız: ${frame.fields}")
        }

    private suspend fun <T> exchange(
        frame: TtoopFrame,
        timeoutMs: Long,
        match: (TtoopDecodeResult.Ok) -> T?,
    ): T {
        val wire = TtoopEncoder.encode(frame)
        val crcSeen = atomic(false)
        try {
            return withTimeout(timeoutMs) { ExchangeBlock(wire, this@Tcv3Client, match, crcSeen)() }
        } catch (e: TimeoutCancellationException) {
            // A CRC mismatch does not end the wait, because a valid reply may still follow; only
            // when the timeout expires is a seen CRC error reported instead of a plain timeout.
            // Both are retried in request().
            if (crcSeen.value) {
                throw Tcv3CrcException("Karttan CRC'si bozuk yanıt geldi: ${frame.fields}")
            }
            throw Tcv3TimeoutException(
                "Kart ${timeoutMs} ms içinde yanıt vermedi: ${frame.fields}",
            )
        }
    }

    companion object {
        /** Varsayılan yanıt tavanı (ms). */
        const val DEFAULT_TIMEOUT_MS = 2000L

        /** İsteğe bağlı okumaların (telemetri) kısa yanıt tavanı (ms). */
        const val OPTIONAL_READ_TIMEOUT_MS = 1500L

        /** Kartın yazmayı kilit nedeniyle reddettiğini bildiren değer. */
        private const val LOCKED_SENTINEL = -1L

        /** Tekrarlar arası bekleme (ms). */
        const val RETRY_BACKOFF_MS = 150L
    }

    /** Seri okumasında eşleşen yanıtı boş seriden ayırmak için sarmalayıcı. */
    internal data class SerialResult(val value: String?)
}
