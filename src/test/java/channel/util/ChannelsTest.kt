/*
 * Checks two channel helpers. createChannel must pick capacity and overflow policy from its
 * arguments. awaitClose must run its block only after the producing coroutine's channel is
 * cancelled, and must refuse a call made from outside that producer.
 */
package channel.util

import J2.n
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @Test
    fun channelKindFollowsCapacityAndOverflow() {
        // With no overflow argument, -2 gives a buffer of 64 and -1 gives capacity 1 with
        // DROP_OLDEST. Pairing -1 with DROP_LATEST is rejected with IllegalArgumentException.
        assertEquals(64, createChannel(-2).capacity)
        assertEquals(BufferOverflow.DROP_LATEST, (createChannel(-2, BufferOverflow.DROP_LATEST) as n).onBufferOverflow)
        assertEquals(BufferOverflow.DROP_OLDEST, (createChannel(-1) as n).onBufferOverflow)
        assertEquals(1, createChannel(-1).capacity)
        runCatching { createChannel(-1, BufferOverflow.DROP_LATEST) }.also { assertTrue(it.exceptionOrNull() is IllegalArgumentException) }
        assertEquals(0, createChannel(0).capacity)
        // A capacity of 0 stays 0 on its own but becomes 1 once DROP_OLDEST is asked for.
        // Int.MAX_VALUE and 5 are kept as given.
        assertEquals(1, (createChannel(0, BufferOverflow.DROP_OLDEST) as n).capacity)
        assertEquals(Int.MAX_VALUE, createChannel(Int.MAX_VALUE, BufferOverflow.DROP_OLDEST).capacity)
        assertEquals(5, (createChannel(5, BufferOverflow.DROP_OLDEST) as n).capacity)
        assertEquals(5, createChannel(5).capacity)
    }

    @Test
    fun awaitCloseRunsItsBlockOnceClosedAndOnlyInItsProducer(): Unit = runBlocking {
        var closed = false
        lateinit var producer: ProducerScope<Int>
        val channel = produce<Int> {
            producer = this
            awaitClose(this) { closed = true }
        }
        // yield lets the producer run up to awaitClose, so producer is set before it is used and
        // the block has not run yet.
        yield()
        assertTrue(runCatching { awaitClose(producer) {} }.exceptionOrNull() is IllegalStateException)
        assertFalse(closed)
        channel.cancel()
        yield()
        assertTrue(closed)
    }
}
