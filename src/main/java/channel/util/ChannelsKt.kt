/*
 * Chooses a channel constructor from a capacity code and overflow policy, and suspends a producer
 * until its channel closes before running cleanup. Negative codes -1 and -2 and the value
 * Int.MAX_VALUE have special handling.
 */
package channel.util

import J2.c_2
import J2.f_2
import J2.i_2
import J2.n
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

val sharedInstance: i_2 = i_2()

/**
 * Non-SUSPEND policies go to n: -2 and 0 use capacity 1, and others keep their capacity, e.g. (5,
 * DROP_LATEST) gives n(5, DROP_LATEST). Int.MAX_VALUE ignores the policy.
 */
fun createChannel(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): c_2 {
    return when (capacity) {
        -2 -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                c_2(f_2.b)
            } else {
                n(1, onBufferOverflow)
            }
        }
        -1 -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                // -1 accepts only SUSPEND and becomes a one-slot DROP_OLDEST channel.
                n(1, BufferOverflow.DROP_OLDEST)
            } else {
                throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
            }
        }
        0 -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                c_2(0)
            } else {
                n(1, onBufferOverflow)
            }
        }
        Int.MAX_VALUE -> c_2(Int.MAX_VALUE)
        else -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                c_2(capacity)
            } else {
                n(capacity, onBufferOverflow)
            }
        }
    }
}

suspend fun awaitClose(producer: ProducerScope<*>, block: () -> Unit) {
    val context = kotlin.coroutines.coroutineContext
    // Compared by identity: the current Job must be the producer itself, not a child.
    if (context[Job] !== producer) {
        throw IllegalStateException("awaitClose() can only be invoked from the producer context")
    }
    try {
        // Resumes once the channel closes; cancellation also ends the wait, and finally runs block
        // in both cases.
        suspendCancellableCoroutine<Unit> { continuation ->
            producer.invokeOnClose { continuation.resume(Unit) }
        }
    } finally {
        block()
    }
}
