package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps decoded frames to their device clocks via a stateless collector.
 */
class ClockFlowMapper(private val flow: Flow<TtoopDecodeResult>) : Flow<DeviceClock> {
    override suspend fun collect(collector: FlowCollector<DeviceClock>) {
        // Each collection builds a fresh ClockCollector, so separate collectors of this flow share
        // no state.
        flow.collect(ClockCollector(collector))
    }
}
