/*
 * Sends the prepared clock command to the card and collects the version information it sends back.
 * The command is written in chunks only after the collector coroutine completes subscribed. The
 * method then waits up to the client timeout for the full result, or falls back to the versions
 * accumulated so far.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Karta saat komutunu gönderir ve kartın döndürdüğü sürüm bilgisini toplar. */
internal class Tcv3ClientSyncClock(
    private val wire: ByteArray,
    private val client: Tcv3Client,
) {
    suspend fun syncVersions(scope: CoroutineScope): DeviceVersions {
        val subscribed       = CompletableDeferred<Unit>()
        val versionsBothRead = CompletableDeferred<DeviceVersions>()
        val accumulatedVersions = atomic<DeviceVersions>(DeviceVersions())

        val collector = scope.launch {
            VersionsCollectLoop(client, subscribed, accumulatedVersions, versionsBothRead).run()
        }
        // Writing before this point could lose a reply that arrives early.
        subscribed.await()

        for (chunk in BleFraming.chunk(wire, client.mtuPayload)) client.link.write(chunk)

        val versions = withTimeoutOrNull(client.timeoutMs) {
            AwaitVersions(versionsBothRead).run()
        } ?: accumulatedVersions.value

        collector.cancel()
        // An empty result, even from the fallback, means no version arrived.
        if (versions.isEmpty) {
            throw Tcv3TimeoutException("Kart saat komutuna yanıt vermedi (sürüm bilgisi gelmedi)")
        }
        return versions
    }
}
