/*
 * Writes a request in MTU-sized chunks and returns the mapped result of the first decoded frame
 * that match accepts. A collector subscribes to the frame stream before any write, so an early
 * reply is not lost. CRC-mismatch frames are skipped but set crcSeen.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

// Eşleşen yanıtı canlı akıştan bekler → yaz-ve-ilkini-al (dilimlenmiş gönderir).
internal class ExchangeBlock<T>(
    private val wire: ByteArray,
    private val client: Tcv3Client,
    private val match: (TtoopDecodeResult.Ok) -> T?,
    private val crcSeen: AtomicBoolean,
) {
    suspend operator fun invoke(): T = coroutineScope {
        val subscribed = CompletableDeferred<Unit>()
        val collector = async {
            client.frames
                .onSubscription { subscribed.complete(Unit) }
                .first { r -> if (r is TtoopDecodeResult.CrcMismatch) { crcSeen.value = true; false } else match(r as TtoopDecodeResult.Ok) != null }
        }
        // Without this wait, a reply arriving before the subscription exists would be missed.
        subscribed.await() // toplayıcı yanıt gönderilmeden önce bağlansın
        for (chunk in BleFraming.chunk(wire, client.mtuPayload)) client.link.write(chunk)
        match(collector.await() as TtoopDecodeResult.Ok)
            ?: throw Tcv3ProtocolException("Yanıt eşleşmedi: ${(collector.await() as TtoopDecodeResult.Ok).frame.fields}")
    }
}
