package tr.com.aldalia.tcv3.ttoop

import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.CRC_LENGTH_PLACEHOLDER
import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.SEP
import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.START

/**
 * TTOOP v3 çerçeve kodlayıcı.
 *
 * CRC16/Modbus kullanılır; uzunluk baytı yerine 'N' hesaba katılır,
 * CRC alanı ve ardındaki ',' CRC'ye girmez.
 */
object TtoopEncoder {

    /** Çerçeveyi bayt dizisine kodlar. */
    fun encode(frame: TtoopFrame): ByteArray {
        val out = ArrayList<Byte>(64)
        var crc = 0xFFFF

        fun emit(c: Char) { out.add(c.code.toByte()); crc = Crc16Modbus.update(crc, c.code) }

        // The raw length byte is sent, but 'N' enters the CRC, which the decoder mirrors.
        emit(START); emit(frame.cmd); out.add(frame.lengthByte.toByte()); crc = Crc16Modbus.update(crc, CRC_LENGTH_PLACEHOLDER.code)
        for (f in frame.fields) {
            for (c in f) emit(c)
            // The ',' after the last data field is still part of the CRC.
            emit(SEP)                                   // alan ayıracı
        }
        // CRC ondalık metin olarak yazılır ve CRC'ye katılmaz
        for (c in crc.toString()) out.add(c.code.toByte())
        out.add(SEP.code.toByte())                      // CRC'den sonraki ayıraç
        return out.toByteArray()
    }

    fun encode(cmd: Char, vararg fields: String) = encode(TtoopFrame(cmd, fields.toList()))

    /**
     * The size is found by encoding the whole frame.
     */
    fun frameSize(frame: TtoopFrame): Int = encode(frame).size
}
