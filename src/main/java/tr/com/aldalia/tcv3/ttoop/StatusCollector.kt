/*
 * Turns decode results into device statuses, forwarding one status downstream for each successful
 * frame that parses.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stateless collector for status frames.
 */
internal class StatusCollector(
    private val downstream: FlowCollector<DeviceStatus>,
) : FlowCollector<TtoopDecodeResult> {
    override suspend fun emit(value: TtoopDecodeResult) {
        val status =
            (value as? TtoopDecodeResult.Ok)
                ?.frame
                ?.let(DeviceStatus::parse)
        // Failures and unparseable frames are dropped without emitting anything.
        if (status != null) downstream.emit(status)
    }
}
