/*
 * Runs Tcv3Client end to end against SimulatedTcv3Device. withCard starts the client's pump in its
 * own scope and lets it subscribe. It then runs the test body, and afterwards it cancels the pump
 * and closes the client. The simulator's settings (write PIN, dropped requests, corrupted answers,
 * phase, serial) steer each case. Its counters and stored program show what actually reached the
 * card.
 */
package tr.com.aldalia.tcv3.ttoop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tcv3Client with its pump running against the project's SimulatedTcv3Device. */
class Tcv3ClientTest {

    /**
     * By default the identity reader asks the card for its serial; passing null leaves the client
     * with no reader at all.
     */
    private fun withCard(
        sim: SimulatedTcv3Device = SimulatedTcv3Device(),
        timeoutMs: Long = Tcv3Client.DEFAULT_TIMEOUT_MS,
        pin: String? = null,
        identityReader: (suspend (Tcv3Client) -> DeviceReportedIdentity?)? = { DeviceReportedIdentity(it.readSerial()) },
        body: suspend CoroutineScope.(Tcv3Client, SimulatedTcv3Device) -> Unit,
    ) = runBlocking {
        val client = Tcv3Client(sim, timeoutMs = timeoutMs, identityReader = identityReader, writePin = pin)
        // Job() with no parent keeps the pump outside runBlocking's job, so runBlocking does not
        // wait on a pump that never ends, and cancelling it in finally leaves the test itself
        // running.
        val pumpScope = CoroutineScope(coroutineContext + Job())
        client.startPumping(pumpScope)
        // Without this yield the first request could be sent before anything is listening for the
        // card's answer.
        yield() // the pump subscribes to the card before the first request
        try { body(client, sim) } finally { pumpScope.cancel(); client.close() }
    }

    /**
     * Fails unless block throws an instance of type; a block that returns normally gives a null
     * error, which isInstance rejects.
     */
    private fun <T> expect(type: Class<T>, block: suspend () -> Unit) = runBlocking {
        val error = runCatching { block() }.exceptionOrNull()
        assertTrue("expected ${type.simpleName}, got $error", type.isInstance(error))
    }

    @Test
    fun readsEditsWritesAndCommitsTheScentProgram() = withCard { client, sim ->
        val read = client.readScentProgramDetailed()
        assertEquals(SimulatedTcv3Device.DEFAULT_PROGRAM, read.program)
        assertEquals(false, read.windowsDiverged)
        val changed = read.program.copy(onSeconds = 30, dayEnabled = List(7) { it == 6 }, window = ScheduleWindow(9, 15, 17, 45))
        client.writeScentProgram(changed)
        assertEquals(11, client.commitToFlash())
        // The program stored by the commit, not just the working copy, must equal the edit, and a
        // fresh read must return it too.
        assertEquals(changed, sim.committedProgram)
        assertEquals(changed, client.readScentProgram())
    }

    @Test
    fun lockedCardIsUnlockedWithThePinOrRefused() {
        // With the right PIN given to the client, a write to the locked card triggers one unlock
        // of its own and then succeeds.
        withCard(SimulatedTcv3Device().apply { writePin = "1234" }, pin = "1234") { client, sim ->
            assertEquals(77L, client.writeParam(ParamIndex.MC_ON_SEC, 77))
            assertEquals(1, sim.unlockAttempts)
            assertEquals(77L, sim.param(ParamIndex.MC_ON_SEC))
        }
        withCard(SimulatedTcv3Device().apply { writePin = "1234" }, pin = "9999") { client, sim ->
            expect(Tcv3LockedException::class.java) { client.commitToFlash() }
            assertEquals(null, sim.committedProgram)
        }
        withCard(SimulatedTcv3Device().apply { writePin = "1234" }) { client, sim ->
            expect(Tcv3LockedException::class.java) { client.writeParam(ParamIndex.MC_ON_SEC, 1) }
            assertEquals(0, sim.unlockAttempts)
            assertTrue(client.unlock("1234"))
            assertEquals(5L, client.writeParam(ParamIndex.MC_ON_SEC, 5))
        }
    }

    @Test
    fun readsTheSerial() = withCard { client, sim ->
        assertEquals("TCV3-2026-001", client.readSerial())
        // A serial number of 0 reads back as null.
        sim.serialNumber = 0
        assertEquals(null, client.readSerial())
    }

    @Test
    fun telemetryIsReadAndGivenUpAfterATimeout() = withCard { client, sim ->
        sim.phase = DeviceTelemetry.Phase.SCENTING
        sim.remainingSeconds = 125
        val telemetry = client.readTelemetry()
        assertEquals(DeviceTelemetry.Phase.SCENTING, telemetry.phase)
        // 125 seconds shows as 2 min 5 s; the clock stays null until a sync sets it.
        assertEquals("2 dk 5 sn", telemetry.formatRemaining())
        assertEquals(null, telemetry.clock)
        // Under the default timeout a single dropped request already ends in a timeout here.
        sim.dropNextRequests = 1
        expect(Tcv3TimeoutException::class.java) { client.readTelemetry() }
        val sent = sim.received.size
        // After a timeout, the next request fails with a protocol error without sending anything
        // to the card, as the unchanged received count shows.
        expect(Tcv3ProtocolException::class.java) { client.readTelemetry() }
        assertEquals(sent, sim.received.size)
    }

    @Test
    fun syncClockSetsTheCardClockAndReturnsBothVersions() = withCard { client, sim ->
        val clock = DeviceClock(2026, 12, 13, 9, 30, 5, 7)
        assertEquals(DeviceVersions("3.1.0-dev0", "V3R0.0-dev"), client.syncClock(clock))
        assertEquals(clock, sim.clock)
        // After the sync, telemetry reports the clock that was set, not null.
        assertEquals(clock, client.readTelemetry().clock)
    }

    @Test
    fun liveStatusReportsArriveOnStatusReports() = withCard { client, sim ->
        sim.phase = DeviceTelemetry.Phase.SCENTING
        // 12 × 60 + 34 = 754 seconds, which is shown as 12 min 34 s.
        sim.remainingSeconds = 12 * 60 + 34
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // subscribed when startLiveStatus sends the first report.
        val status = async(start = CoroutineStart.UNDISPATCHED) { client.statusReports.first() }
        client.startLiveStatus()
        with(status.await()) {
            assertEquals(DeviceStatus.Mode.TOGGLE, mode)
            assertEquals("Kokulandırıyor", describe())
            assertEquals("12 dk 34 sn", formatRemaining())
            assertEquals(45, onSeconds)
        }
    }

    @Test
    fun verifyIdentityGivesEachVerdict() {
        withCard { client, _ ->
            assertEquals(IdentityVerdict.NoExpectation, client.verifyIdentity(null))
            // The expected serial is compared without regard to case, and Match carries the card's
            // own spelling.
            assertEquals(IdentityVerdict.Match("TCV3-2026-001"), client.verifyIdentity("tcv3-2026-001"))
            val mismatch = client.verifyIdentity("TCV3-2026-002")
            // Mismatch holds the expected serial first and the card's second, and such a verdict
            // does not allow use.
            assertEquals(IdentityVerdict.Mismatch("TCV3-2026-002", "TCV3-2026-001"), mismatch)
            assertEquals(false, mismatch.allowsUse)
        }
        // With no reader the verdict is Unsupported; a reader that throws gives Unreadable with
        // the exception's message.
        withCard(identityReader = null) { client, _ ->
            assertEquals(IdentityVerdict.Unsupported, client.verifyIdentity("TCV3-2026-001"))
        }
        withCard(identityReader = { error("okuma hatası") }) { client, _ ->
            assertEquals(IdentityVerdict.Unreadable("okuma hatası"), client.verifyIdentity("TCV3-2026-001"))
        }
    }

    @Test
    fun droppedRequestsAndCorruptedAnswersAreRetried() = withCard(timeoutMs = 300) { client, sim ->
        sim.dropNextRequests = 1
        assertEquals(45L, client.readParam(ParamIndex.MC_ON_SEC))
        sim.corruptNextResponses = 1
        assertEquals("TCV3-2026-001", client.readSerial())
        sim.dropNextRequests = 3
        expect(Tcv3TimeoutException::class.java) { client.readParam(ParamIndex.MC_ON_SEC) }
        sim.corruptNextResponses = 3
        expect(Tcv3CrcException::class.java) { client.readParam(ParamIndex.MC_ON_SEC) }
    }

    @Test
    fun deviceAndFactoryResetsReachTheCard() = withCard { client, sim ->
        client.writeParam(ParamIndex.MC_ON_SEC, 5)
        client.requestDeviceReset()
        assertEquals(1, sim.resetCount)
        client.requestFactoryReset()
        assertEquals(1, sim.factoryResetCount)
        // The factory reset undoes the earlier write, so the card's program is back to the
        // default.
        assertEquals(SimulatedTcv3Device.DEFAULT_PROGRAM, sim.currentProgram())
    }
}
