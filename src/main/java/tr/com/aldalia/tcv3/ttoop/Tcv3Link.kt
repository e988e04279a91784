package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.flow.Flow

/** Kartla BLE bağlantısı üzerinden bayt akışı. */
interface Tcv3Link {
    val incoming: Flow<ByteArray>
    /**
     * Callers split frames into chunks of the MTU payload size before writing.
     */
    suspend fun write(bytes: ByteArray)
}
