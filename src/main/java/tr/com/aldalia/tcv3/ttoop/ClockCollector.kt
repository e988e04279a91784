/*
 * Turns decode results into device clocks, forwarding one clock downstream for each successful
 * frame that parses.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stateless collector for clock frames.
 */
internal class ClockCollector(
    private val downstream: FlowCollector<DeviceClock>,
) : FlowCollector<TtoopDecodeResult> {
    override suspend fun emit(value: TtoopDecodeResult) {
        val clock =
            (value as? TtoopDecodeResult.Ok)
                ?.frame
                ?.let(DeviceClockReport::parse)
        // Failures and unparseable frames are dropped without emitting anything.
        if (clock != null) downstream.emit(clock)
    }
}
