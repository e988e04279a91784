package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the accumulator completes [both]. */
internal class AwaitVersions(private val both: CompletableDeferred<DeviceVersions>) {
    /**
     * Never returns if either version never arrives; callers must bound it with a timeout or
     * cancellation.
     */
    suspend fun run(): DeviceVersions = both.await()
}
