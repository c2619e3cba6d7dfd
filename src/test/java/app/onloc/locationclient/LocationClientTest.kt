/*
 * Checks the bestInWindow operator on flows of Result<Location> fixes. A window's first fix passes
 * at once, and its most accurate fix is held until the window ends, a failure arrives or the
 * stream completes.
 */
package app.onloc.locationclient

import android.location.Location
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationClientTest {
    private fun fix(name: String, accuracy: Float) =
        Result.success(Location(name).apply { this.accuracy = accuracy })

    /**
     * Maps a success to its provider name and a failure to its message, so one string list can
     * check both.
     */
    private fun names(thinned: Flow<Result<Location>>) =
        runBlocking { thinned.toList().map { r -> r.fold({ it.provider }, { it.message }) } }

    @Test
    fun passesFirstFixThenMostAccurateOfWindowAtCompletion() {
        // Lower accuracy is better. c and d both have 12, and c is kept, so on a tie the earlier
        // fix wins.
        val fixes = flowOf(fix("a", 50f), fix("b", 30f), fix("c", 12f), fix("d", 12f))
        assertEquals(listOf("a", "c"), names(fixes.bestInWindow(60_000)))
    }

    @Test
    fun emitsKeptFixBeforeFirstFixOfNextWindow() {
        val fixes = flow {
            emit(fix("a", 50f)); emit(fix("b", 12f)); delay(300); emit(fix("c", 40f))
        }
        // The 300 ms delay outlasts the 100 ms window, so b is emitted first and c starts a new
        // window.
        assertEquals(listOf("a", "b", "c"), names(fixes.bestInWindow(100)))
    }

    @Test
    fun failureFlushesKeptFixPassesOnAndResetsWindow() {
        val lost = Result.failure<Location>(Exception("lost"))
        val fixes = flowOf(fix("a", 50f), fix("b", 12f), lost, fix("c", 40f), fix("d", 12f))
        // After the failure, c passes as the new window's first fix, and d is flushed at
        // completion.
        assertEquals(listOf("a", "b", "lost", "c", "d"), names(fixes.bestInWindow(60_000)))
    }

    @Test
    fun eachCollectorHasItsOwnWindow() {
        val thinned = flowOf(fix("a", 50f), fix("b", 12f)).bestInWindow(60_000)
        // Two collections give the same list, so no window state carries over between collectors.
        assertEquals(names(thinned), names(thinned))
    }
}
