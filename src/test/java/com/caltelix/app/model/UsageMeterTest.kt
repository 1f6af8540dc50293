package com.caltelix.app.model

import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageMeterTest {
    // Apply the singletons' state writes, which no composition applies here, so a later Compose
    // test in this JVM does not wait on them forever.
    @After
    fun applyStateWrites() = Snapshot.sendApplyNotifications()

    @Test
    fun videoBytesAreCountedAndKeptAtEachWholeMegabyte() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val mb = 1024 * 1024
        UsageMeter.init(ctx)
        assertEquals(0L, UsageMeter.bytes)
        UsageMeter.addVideoBytes(mb - 1)
        UsageMeter.addVideoBytes(0)
        UsageMeter.addVideoBytes(-5)
        assertEquals(mb - 1L, UsageMeter.bytes)
        assertEquals(0L, UsageMeter.tokens)
        UsageMeter.addVideoBytes(1)
        UsageMeter.addVideoBytes(mb / 2)
        assertEquals(1L, UsageMeter.tokens)
        // A restart keeps the total as of the last whole-MB crossing.
        UsageMeter.init(ctx)
        assertEquals(mb.toLong(), UsageMeter.bytes)
    }
}
