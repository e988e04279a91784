/*
 * Folds version reports from decoded frames into a shared atomic value, completing a deferred once
 * software and hardware are both set.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.updateAndGet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/** Merges every well-formed frame into [accumulated]; completes [both] once both versions arrive. */
internal class VersionsAccumulator(
    private val accumulated: AtomicRef<DeviceVersions>,
    private val both: CompletableDeferred<DeviceVersions>,
) : FlowCollector<TtoopDecodeResult> {
    override suspend fun emit(value: TtoopDecodeResult) {
        val sv = (value as? TtoopDecodeResult.Ok)?.frame?.let(DeviceVersions::parse) ?: return
        // updateAndGet retries under contention, so concurrent emits cannot overwrite each other's
        // merge.
        val merged = accumulated.updateAndGet { it + sv }
        // Later completions are ignored, so the deferred keeps the first full pair.
        if (merged.software != null && merged.hardware != null) both.complete(merged)
    }
}
