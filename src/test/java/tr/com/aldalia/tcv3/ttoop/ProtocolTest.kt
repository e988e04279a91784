/*
 * Unit tests for the TTOOP library's parts that need no Android. A frame is encoded, split into
 * BLE-sized chunks and rebuilt. Parameter and status frames are parsed into typed results, and QR
 * texts and typed entries become a DeviceIdentity. ConnectionRace picks one winner among attempts
 * that run at the same time. Each test builds its inputs inline and checks exact values, so a
 * change to a wire or text format fails here first.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TTOOP encoding, BLE chunking and the text formats callers hand to the library. */
class ProtocolTest {

    @Test
    fun framesSurviveChunkingAndACorruptedCrcIsReported() {
        val frame = TtoopFrame('T', listOf("green", "INF", "PAR", "RD", "68", "900"))
        val wire = TtoopEncoder.encode(frame)
        // With a 7-byte limit every chunk must fit, and this frame needs more than one, so the
        // reassembler has to join a frame across notifications.
        val chunks = BleFraming.chunk(wire, 7)
        assertTrue(chunks.all { it.size <= 7 } && chunks.size > 1)
        val reassembler = BleFraming.Reassembler()
        // Feeding the whole wire again as one notification after the chunks must give a second,
        // identical frame, so no leftover bytes may stay behind once a frame completes.
        val results = chunks.flatMap(reassembler::onNotification) + reassembler.onNotification(wire)
        assertEquals(2, results.size)
        results.forEach { assertEquals(frame, (it as TtoopDecodeResult.Ok).frame) }

        // Overwriting one byte inside the frame keeps its shape but breaks its CRC; the decoder
        // must report this as CrcMismatch rather than drop the frame.
        val bad = wire.copyOf().also { it[6] = 'X'.code.toByte() }
        assertTrue(TtoopDecoder().feedAll(bad).single() is TtoopDecodeResult.CrcMismatch)
        // An empty payload gives no chunks at all, not one empty chunk.
        assertEquals(listOf<ByteArray>(), BleFraming.chunk(ByteArray(0)))
    }

    /**
     * Puts the T frame's fixed fields green, INF and PAR in front of each answer, so the tests
     * list only the sub-command and its values.
     */
    private fun par(vararg f: String) = ParamResponse.parse(TtoopFrame('T', listOf("green", "INF", "PAR") + f))

    @Test
    fun paramResponsesAreParsed() {
        assertEquals(ParamResponse.Read(68, 900), par("RD", "68", "900"))
        assertEquals(ParamResponse.Written(68, 5), par("WRT", "68", "5"))
        assertEquals(ParamResponse.Locked, par("WRT", "LOCKED"))
        assertEquals(ParamResponse.Committed(11), par("CMT", "11"))
        assertEquals(ParamResponse.Locked, par("CMT", "LOCKED"))
        // Year 2024 and number 7 become TCV3-2024-007, with the number padded to three digits; a
        // 0/0 serial has no formatted form.
        assertEquals("TCV3-2024-007", (par("SRL", "2024", "7") as ParamResponse.Serial).formatted)
        assertNull((par("SRL", "0", "0") as ParamResponse.Serial).formatted)
        assertEquals(ParamResponse.UnlockResult(false), par("UNL", "FAIL"))
        // A non-numeric index makes the whole answer null, and so does a frame whose third field
        // is not PAR.
        assertNull(par("RD", "x", "1"))
        assertNull(ParamResponse.parse(TtoopFrame('T', listOf("green", "INF", "TST", "0", "0"))))
    }

    @Test
    fun qrPayloadReadsItsFourFormatsAndItsOwnEncoding() {
        // In the TCV3: form with schema 1, the lowercase dashed MAC comes back upper case with
        // colons, and raw keeps the scanned text as it was.
        val marg = QrPayload.parse("TCV3:1;S=TCV3-2026-001;N=TCV3-01;M=aa-bb-cc-dd-ee-ff;P=1234")!!
        assertEquals(
            DeviceIdentity("AA:BB:CC:DD:EE:FF", "TCV3-01", "TCV3-2026-001", "1234", 1, marg.raw),
            marg,
        )
        // The URL form reads mac, serial and pin from the query and splits the bare 12-digit MAC
        // into colon pairs; the absent name stays null.
        val url = QrPayload.parse("https://aldalia.com.tr/tcv3?mac=AABBCCDDEEFF&serial=S-9&pin=77")!!
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", null, "S-9", "77"), listOf(url.mac, url.name, url.serial, url.pin))
        val json = QrPayload.parse("""{"name": "TCV3-02", "serial": "S-2", "v": 2}""")!!
        assertEquals(listOf(null, "TCV3-02", "S-2", 2), listOf(json.mac, json.name, json.serial, json.schemaVersion))
        val plain = QrPayload.parse("AA:BB:CC:DD:EE:01, SN-44")!!
        assertEquals("AA:BB:CC:DD:EE:01" to "SN-44", plain.mac to plain.serial)
        // A bare 12-digit hex text is read as a MAC alone.
        assertEquals("AA:BB:CC:DD:EE:02", QrPayload.parse("aabbccddee02")!!.mac)
        // Free text and a TCV3: text with no known key are both refused.
        assertNull(QrPayload.parse("merhaba dünya"))
        assertNull(QrPayload.parse("TCV3:1;X=1"))

        // Encoding and then parsing must round-trip, giving the current SCHEMA_VERSION and the
        // encoded text as raw.
        val text = QrPayload.encode("TCV3-2026-001", "TCV3-01", "aa:bb:cc:dd:ee:ff", "4321")
        assertTrue(text.startsWith(QrPayload.PREFIX))
        assertEquals(
            DeviceIdentity("AA:BB:CC:DD:EE:FF", "TCV3-01", "TCV3-2026-001", "4321", QrPayload.SCHEMA_VERSION, text),
            QrPayload.parse(text),
        )
    }

    @Test
    fun manualEntryTellsMacFromNameAndRejectsTheRest() {
        // Surrounding spaces are trimmed before parsing, so raw holds the trimmed text, and a
        // dashed MAC is normalised just as in a QR text.
        assertEquals(ManualEntry.Parsed(DeviceIdentity(mac = "AA:BB:CC:DD:EE:FF", raw = "aa-bb-cc-dd-ee-ff"), ManualEntry.Kind.MAC), ManualEntry.parse(" aa-bb-cc-dd-ee-ff "))
        assertEquals(ManualEntry.Kind.NAME, ManualEntry.parse("TCV3-01")!!.kind)
        assertEquals("TCV3-01", ManualEntry.parse("TCV3-01")!!.identity.name)
        // One character is too short and 30 are too long, so both entries are refused.
        assertNull(ManualEntry.parse("A"))
        assertNull(ManualEntry.parse("x".repeat(30)))
        assertTrue(ManualEntry.isUsable("TCV3-01"))
        assertEquals(false, ManualEntry.isUsable("   "))
    }

    @Test
    fun deviceClockStampsAndStatusTextsAreRead() {
        assertEquals(DeviceClock(2026, 12, 13, 9, 5, 7, 7), DeviceClockReport.parseStamp("2026-12-13 09:05:07"))
        // February 30 does not exist, so the stamp is refused rather than rolled over into March.
        assertNull(DeviceClockReport.parseStamp("2026-02-30 09:05:07"))
        // The 99 is read as the remaining seconds; field 4 picks the state, and in the always-on
        // state no remaining time is shown at all.
        val fields = listOf("green", "INF", "STATUS", "0", "1", "0", "99", "45", "900", "1", "1", "0", "", "0", "3.1")
        val alwaysOn = DeviceStatus.parse(TtoopFrame('T', fields))!!
        assertEquals("Sürekli açık" to "", alwaysOn.describe() to alwaysOn.formatRemaining())
        val waiting = DeviceStatus.parse(TtoopFrame('T', fields.toMutableList().apply { this[4] = "2" }))!!
        // 99 seconds shows as 1 minute 39 seconds once field 4 makes the state a waiting one.
        assertEquals("Bekliyor" to "1 dk 39 sn", waiting.describe() to waiting.formatRemaining())
    }

    @Test
    fun connectionRaceTakesTheFirstSuccessAndReleasesLateOnes() = runBlocking {
        val discarded = mutableListOf<String>()
        // The first attempt throws, the second succeeds after 20 ms and the third would wait
        // forever, so the call can only return because the losers are cancelled once index 1 wins.
        val winner = ConnectionRace.firstSuccess(
            listOf<suspend () -> String?>(
                { error("MAC yok") },
                { delay(20); "tarama" },
                { awaitCancellation() },
            ),
        ) { discarded.add(it) }
        assertEquals(ConnectionRace.Winner(1, "tarama"), winner)
        // Both finish before the losers are cancelled: the second success is handed back.
        val both = ConnectionRace.firstSuccess(listOf<suspend () -> String?>({ "a" }, { "b" })) { discarded.add(it) }
        assertEquals(ConnectionRace.Winner(0, "a") to listOf("b"), both to discarded)
        // Attempts that return null or throw count as no success; with none left, or no attempts
        // at all, the result is null.
        assertNull(ConnectionRace.firstSuccess(listOf<suspend () -> String?>({ null }, { error("x") })) { })
        assertNull(ConnectionRace.firstSuccess(emptyList<suspend () -> String?>()) { })
    }
}
