/*
 * Thins a stream of location results by time window, keeping the window deadline and the pending
 * best fix as local state of one collector, so each collected flow has its own window.
 */
package app.onloc.locationclient

import android.location.Location
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Passes through the first location of each window right away, then keeps only the most
// accurate one until the window ends. That one is emitted when the next window opens, when a
// failure arrives, or when the upstream completes. Failures are always passed on and reset the window.
fun Flow<Result<Location>>.bestInWindow(
    windowMs: Long,
): Flow<Result<Location>> = flow {
    // Only successful results are ever stored here, so getOrThrow below cannot throw.
    var best: Result<Location>? = null
    var windowEnd = 0L

    collect { res ->
        val now = System.currentTimeMillis()

        if (res.isFailure) {
            best?.let { emit(it) }
            best = null
            // A zero deadline makes the next success open a new window at once.
            windowEnd = 0L
            emit(res)
            return@collect
        }

        if (now >= windowEnd) {
            best?.let { emit(it) }
            best = null
            emit(res)
            windowEnd = now + windowMs
            return@collect
        }

        val bestLoc = best?.getOrThrow()
        val resLoc = res.getOrThrow()

        // A smaller accuracy value is a tighter radius: 12 m replaces 30 m, and a tie keeps the
        // earlier fix.
        if (bestLoc == null || resLoc.accuracy < bestLoc.accuracy) {
            best = res
        }
    }

    best?.let { emit(it) }
}
