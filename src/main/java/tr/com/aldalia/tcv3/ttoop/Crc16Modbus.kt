package tr.com.aldalia.tcv3.ttoop

/**
 * Modbus CRC-16: yansıtılmış polinom 0xA001, başlangıç 0xFFFF, son XOR yok.
 */
object Crc16Modbus {
    /** Bir bayt ekler. */
    fun update(register: Int, b: Int): Int {
        var c = register xor (b and 0xff)
        // One step per bit: shift right, and XOR the reflected polynomial when the dropped low bit
        // was 1.
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xA001 else c ushr 1 }
        return c and 0xffff
    }

    /**
     * Empty input returns the initial value 0xFFFF.
     */
    fun compute(data: ByteArray): Int {
        var c = 0xffff
        for (b in data) c = update(c, b.toInt())
        return c
    }

    fun compute(data: List<Byte>): Int = compute(data.toByteArray())
}
