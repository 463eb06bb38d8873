/*
 * Runs a blocking callback inside a coroutine context and turns thread interruption into coroutine
 * cancellation. runBlockingWithContext switches context through withContext, then
 * runInterruptible runs the callback.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

suspend fun <T> runBlockingWithContext(context: CoroutineContext = EmptyCoroutineContext, callback: () -> T): T {
    return withContext(context) {
        runInterruptible(block = callback)
    }
}

// Runs the callback on the calling thread and turns an interruption into a cancellation
private fun <T> runBlockingInternal(context: CoroutineContext, callback: () -> T): T {
    try {
        try {
            return callback()
        } finally {
        }
    } catch (e: InterruptedException) {
        throw CancellationException("Blocking call was interrupted due to parent cancellation").apply {
            initCause(e)
        }
    }
}
