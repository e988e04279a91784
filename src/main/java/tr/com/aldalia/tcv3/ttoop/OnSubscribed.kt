package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.CompletableDeferred

/** Signals that the frames flow onSubscription collector is attached and receiving frames. */
internal class OnSubscribed(private val subscribed: CompletableDeferred<Unit>) {
    fun signal() {
        // Repeated signals are harmless because complete only takes effect once.
        subscribed.complete(Unit)
    }
}
