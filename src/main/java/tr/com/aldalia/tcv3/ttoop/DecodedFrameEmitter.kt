package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.FlowCollector

// alıcı: ham veriyi çözülmüş protokol çerçeveleri olarak sırayla yayınlar.
internal class DecodedFrameEmitter(
    private val client: Tcv3Client,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Frames are emitted in the order feedAll returns them; one input buffer may produce zero
        // or several frames.
        for (r in client.decoder.feedAll(value)) client.frames.emit(r)
    }
}
