/*
 * Feeds decodeFirst the texts read from one frame and checks which ScanOutcome it picks, without a
 * camera or ML Kit. It gives Identified when a text yields a connectable identity, Unrecognized
 * with a text when none does, and null when there is no text.
 */
package tr.com.aldalia.tcv3ble.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity

/** Bir karede çözülen QR metinlerinden sonucun seçimi (kamera ve ML Kit olmadan). */
class QrImageAnalyzerTest {
    private val mac = "AA:BB:CC:DD:EE:FF"
    private val marg = "TCV3:1;S=TCV3-2026-001;N=TCV3-01;M=$mac;P=1234"

    @Test fun eachQrFormatIsIdentified() {
        // The MAC arrives here without colons and is expected back in colon form.
        val url = "https://x.example/q?mac=AABBCCDDEEFF&serial=S1"
        val json = """{"name": "TCV3-01", "serial": "S1"}"""
        // Plain text carries the MAC first, then the serial after a space.
        val plain = "$mac SN1"
        mapOf(
            marg to DeviceIdentity(mac, "TCV3-01", "TCV3-2026-001", "1234", 1, marg),
            url to DeviceIdentity(mac = mac, serial = "S1", raw = url),
            json to DeviceIdentity(name = "TCV3-01", serial = "S1", raw = json),
            plain to DeviceIdentity(mac = mac, serial = "SN1", raw = plain),
        ).forEach { (text, identity) ->
            assertEquals(text, ScanOutcome.Identified(identity), QrImageAnalyzer.decodeFirst(listOf(text)))
        }
    }

    @Test fun unusableTextsAndEmptyFrame() {
        // Yalnızca seri taşıyan JSON çözülür ama bağlanılabilir bir kimlik vermez.
        val serialOnly = """{"serial": "S1"}"""
        // Neither text connects, so the outcome carries the first text and not the serial-only
        // JSON.
        assertEquals(ScanOutcome.Unrecognized("merhaba"), QrImageAnalyzer.decodeFirst(listOf("merhaba", serialOnly)))
        // A usable text later in the list still wins over unusable texts before it.
        val identified = QrImageAnalyzer.decodeFirst(listOf("merhaba", serialOnly, marg))
        assertEquals(mac, (identified as ScanOutcome.Identified).identity.mac)
        assertNull(QrImageAnalyzer.decodeFirst(emptyList()))
    }
}
