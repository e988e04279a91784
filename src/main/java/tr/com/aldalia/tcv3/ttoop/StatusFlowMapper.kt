package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps decoded frames to their device statuses via a stateless collector.
 */
class StatusFlowMapper(private val flow: Flow<TtoopDecodeResult>) : Flow<DeviceStatus> {
    override suspend fun collect(collector: FlowCollector<DeviceStatus>) {
        // A new StatusCollector per collect call keeps concurrent collectors of this mapper
        // independent.
        flow.collect(StatusCollector(collector))
    }
}
