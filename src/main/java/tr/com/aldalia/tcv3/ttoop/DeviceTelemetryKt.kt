@file:JvmName("DeviceTelemetryKt")

package tr.com.aldalia.tcv3.ttoop

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/** This clock minus [reference], in seconds. */
fun DeviceClock.driftSecondsFrom(reference: DeviceClock): Long =
    toEpochSecondsApprox() - reference.toEpochSecondsApprox()

/**
 * Converts this device wall-clock reading into seconds since the Unix epoch, treating it
 * as UTC.
 */
fun DeviceClock.toEpochSecondsApprox(): Long =
    LocalDateTime(year, month, dayOfMonth, hour, minute, second)
        .toInstant(TimeZone.UTC)
        .epochSeconds
