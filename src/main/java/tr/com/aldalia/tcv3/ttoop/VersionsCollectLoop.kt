package tr.com.aldalia.tcv3.ttoop

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.onSubscription

/**
 * Collects every frame from the shared frames flow of [client] and accumulates the software and
 * hardware version reports.
 */
internal class VersionsCollectLoop(
    private val client: Tcv3Client,
    private val subscribed: CompletableDeferred<Unit>,
    private val accumulated: AtomicRef<DeviceVersions>,
    private val both: CompletableDeferred<DeviceVersions>,
) {
    suspend fun run() {
        // onSubscription runs after the subscriber is attached to the shared flow, so a caller
        // awaiting subscribed can send requests without losing replies.
        client.frames
            .onSubscription { OnSubscribed(subscribed).signal() }
            .collect(VersionsAccumulator(accumulated, both))
    }
}
