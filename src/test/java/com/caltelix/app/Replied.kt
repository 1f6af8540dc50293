package com.caltelix.app

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs [act], then waits, reading no UI, until a state is set to [last].
 * A screen's coroutine resumes from its network call on that call's IO thread here (the compose
 * test dispatcher is unconfined) and recomposes from there; reading the UI meanwhile races it.
 */
fun replied(last: Any, act: () -> Unit) {
    val written = CountDownLatch(1)
    val observer = Snapshot.registerGlobalWriteObserver {
        if ((it as? State<*>)?.value == last) written.countDown()
    }
    try {
        act()
        assertTrue("nothing set $last", written.await(15, TimeUnit.SECONDS))
    } finally {
        observer.dispose()
    }
}
