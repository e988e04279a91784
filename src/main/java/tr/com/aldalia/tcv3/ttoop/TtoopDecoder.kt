package tr.com.aldalia.tcv3.ttoop

import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.CRC_LENGTH_PLACEHOLDER
import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.SEP
import tr.com.aldalia.tcv3.ttoop.TtoopFrame.Companion.START

/**
 * TTOOP v3 bayt akışından çerçeve çözücü.
 *
 * CRC16/Modbus hesaplanır; CRC uyuşmazlığında istisna atılmaz,
 * [TtoopDecodeResult.CrcMismatch] döndürülür.
 */
class TtoopDecoder {

    private enum class State { IDLE, CMD, LEN, FIELDS }

    private var state = State.IDLE
    private var cmd = '\u0000'
    private var declaredLen = 0
    private val fields = ArrayList<StringBuilder>()
    private var fieldIndex = 0
    private var crc = 0xFFFF
    private var inQuotes = false
    private var sawSeparator = false   // tırnak yalnızca bir ayıraçtan sonra açılabilir

    /** Çözücüyü başlangıç durumuna döndürür. */
    fun reset() {
        state = State.IDLE
        fields.clear()
        crc = 0xFFFF
        inQuotes = false
        sawSeparator = false
        fieldIndex = 0
        declaredLen = 0
    }

    /** Bir bayt işler; çerçeve tamamlanırsa sonucu döndürür. */
    fun feed(byte: Int): TtoopDecodeResult? {
        val b = byte and 0xFF
        when (state) {
            // Bytes before '$' are ignored. A '$' discards any partial frame and restarts the CRC.
            State.IDLE -> if (b == START.code) { reset(); crc = Crc16Modbus.update(crc, b); state = State.CMD }
            State.CMD -> { crc = Crc16Modbus.update(crc, b); cmd = b.toChar(); state = State.LEN }
            State.LEN -> {
                crc = Crc16Modbus.update(crc, CRC_LENGTH_PLACEHOLDER.code)   // uzunluk baytı yerine 'N' hesaba katılır
                // The length counts every field including the CRC field. For example, a length of
                // 3 means two data fields and a CRC field, ended by the third ','.
                declaredLen = b
                fieldIndex = 0; fields.clear(); fields.add(StringBuilder())
                inQuotes = false; sawSeparator = false
                // A declared length of zero drops the frame without a result.
                state = if (declaredLen == 0) State.IDLE else State.FIELDS
            }
            State.FIELDS -> return feedField(b)
        }
        return null
    }

    private fun feedField(b: Int): TtoopDecodeResult? {
        val ch = b.toChar()
        when {
            // A ',' inside quotes is kept in the field text.
            ch == SEP && !inQuotes -> {
                // son alanın (CRC alanı) ardından gelen ',' çerçeveyi bitirir
                if (fieldIndex == declaredLen - 1) return finish()
                sawSeparator = true
                fieldIndex++
                fields.add(StringBuilder())
                if (fieldIndex < declaredLen) crc = Crc16Modbus.update(crc, b)
            }
            // Quotes toggle only after a separator, so a quote in the first field is ordinary
            // text. A toggling quote enters the CRC but not the field.
            ch == '"' && sawSeparator -> {
                inQuotes = !inQuotes
                crc = Crc16Modbus.update(crc, b)
            }
            else -> {
                // son alanın (CRC alanı) içeriği CRC'ye katılmaz
                if (fieldIndex < declaredLen - 1) crc = Crc16Modbus.update(crc, b)
                fields[fieldIndex].append(ch)
            }
        }
        return null
    }

    private fun finish(): TtoopDecodeResult {
        val all = fields.map { it.toString() }
        val dataFields = all.dropLast(1)
        // The CRC field is decimal text; whitespace around it is tolerated.
        val crcField = all.last().trim()
        val computed = crc
        state = State.IDLE

        // Çerçeve kurulamazsa alanlar sayı ve uzunlukça kırpılarak yeniden kurulur.
        val frame: TtoopFrame = runCatching {
            TtoopFrame(cmd, dataFields)
        }.getOrElse {
            // The fallback keeps at most 24 fields of at most 63 characters. Dropping or cutting
            // fields fails lengthIntact, so the frame is reported as a mismatch.
            val safe = dataFields.take(TtoopFrame.MAX_FIELDS - 1).map { f ->
                if (f.length >= TtoopFrame.MAX_FIELD_LENGTH) f.substring(0, TtoopFrame.MAX_FIELD_LENGTH - 1) else f
            }
            TtoopFrame(cmd, safe)
        }
        val declaredCrc = crcField.toIntOrNull()

        val lengthIntact = frame.fields == dataFields
        val crcGood = lengthIntact && declaredCrc != null &&
            (declaredCrc == computed || declaredCrc == computedTxVariant())

        return if (crcGood) {
            // crcGood already guarantees declaredCrc is non-null.
            TtoopDecodeResult.Ok(frame, declaredCrc)
        } else {
            // The actual value is -1 when the CRC field is not a number.
            TtoopDecodeResult.CrcMismatch(frame, computed, declaredCrc ?: -1)
        }
    }

    /** Gönderici (TX) varyantı: CRC'ye ek bir ',' katılarak hesaplanan değer. */
    private fun computedTxVariant(): Int {
        return Crc16Modbus.update(crc, SEP.code)
    }

    /** Bayt dizisini işler, tamamlanan tüm çerçeveleri döndürür. */
    fun feedAll(data: ByteArray): List<TtoopDecodeResult> {
        val out = ArrayList<TtoopDecodeResult>()
        // State carries over between calls, so a frame split across chunks completes in a later
        // call.
        for (b in data) feed(b.toInt())?.let { out.add(it) }
        return out
    }
}
