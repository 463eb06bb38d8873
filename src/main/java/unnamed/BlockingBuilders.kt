/*
 * Runs a blocking callback inside a coroutine context and turns thread interruption into coroutine
 * cancellation. runBlockingWithContext switches context through withContext, then
 * runBlockingInternal runs the callback between calls on an et1 state object.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

suspend fun <T> runBlockingWithContext(context: CoroutineContext = EmptyCoroutineContext, callback: () -> T): T {
    return withContext(context) {
        runBlockingInternal(coroutineContext, callback)
    }
}

// Runs the callback on the calling thread and turns an interruption into a cancellation
private fun <T> runBlockingInternal(context: CoroutineContext, callback: () -> T): T {
    try {
        val state = et1()
        state.C(bj0.g(context))
        try {
            return callback()
        } finally {
            state.z()
        }
    } catch (e: InterruptedException) {
        throw CancellationException("Blocking call was interrupted due to parent cancellation").apply {
            initCause(e)
        }
    }
}
