/*
 * Races a Google location request against the system sources and returns the first valid
 * coordinate, or null. Google gets 10 s; a nested gps-versus-network race gets 20 s. A timeout
 * turns either side into null, and each race cancels the slower request.
 */
package expo.modules.maplocation

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal const val GOOGLE_LOCATION_TIMEOUT_MS = 10_000L
internal const val SYSTEM_LOCATION_TIMEOUT_MS = 20_000L

internal suspend fun firstCurrentLocation(
    google: suspend () -> MapCoordinate?,
    gps: suspend () -> MapCoordinate?,
    network: suspend () -> MapCoordinate?,
): MapCoordinate? = firstValidLocation(
    first = { withTimeoutOrNull(GOOGLE_LOCATION_TIMEOUT_MS) { google() } },
    second = { withTimeoutOrNull(SYSTEM_LOCATION_TIMEOUT_MS) { firstValidLocation(gps, network) } },
)

private suspend fun firstValidLocation(
    first: suspend () -> MapCoordinate?,
    second: suspend () -> MapCoordinate?,
): MapCoordinate? = coroutineScope {
    // Capacity 2 lets both readers send without suspending, even after a winner has already
    // returned.
    val outcomes = Channel<MapCoordinate?>(2)
    val firstReader = launch { outcomes.send(validLocation(first)) }
    val secondReader = launch { outcomes.send(validLocation(second)) }
    try {
        // Each request reports exactly once; the first non-null location wins.
        repeat(2) {
            outcomes.receive()?.let { return@coroutineScope it }
        }
        // Reached only when both requests reported null or an invalid location.
        null
    } finally {
        // Stops any request still running once a winner returns or the scope is cancelled.
        firstReader.cancel()
        secondReader.cancel()
    }
}

private suspend fun validLocation(request: suspend () -> MapCoordinate?): MapCoordinate? = try {
    request()?.takeIf(MapCoordinate::isValid)
} catch (error: CancellationException) {
    throw error
} catch (error: RuntimeException) {
    null
}
