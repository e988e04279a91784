package tr.com.aldalia.tcv3.ttoop

/** Çerçeve çözme sonucu. */
sealed interface TtoopDecodeResult {
    /**
     * crc is the value the frame declared, which matched one of the computed variants.
     */
    data class Ok(val frame: TtoopFrame, val crc: Int) : TtoopDecodeResult
    /** Çerçeve ayrıştırıldı ama CRC eşleşmedi. */
    data class CrcMismatch(val frame: TtoopFrame, val expected: Int, val actual: Int) : TtoopDecodeResult
}
