/*
 * Starts a block of work each time a Lifecycle moves into a chosen state and cancels it when the
 * lifecycle moves back out, suspending the caller until the lifecycle is destroyed. The Lifecycle
 * extension does this on the main dispatcher with an observer that launches on the up event and
 * cancels on the matching down event. Jobs are children of the caller's coroutineScope, and the
 * LifecycleOwner extension simply forwards to it.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs [block] in a new coroutine every time the lifecycle enters [state], and cancels that
 * coroutine when the lifecycle leaves [state], until the lifecycle is destroyed.
 */
suspend fun Lifecycle.repeatOnLifecycle(state: State, block: suspend CoroutineScope.() -> Unit) {
    // INITIALIZED is rejected with an IllegalArgumentException before any observer is registered.
    require(state !== State.INITIALIZED) { "repeatOnLifecycle cannot start work with the INITIALIZED lifecycle state." }
    if (currentState === State.DESTROYED) {
        return
    }
    coroutineScope {
        withContext(Dispatchers.Main.immediate) {
            // Checked again after the switch to the main thread, because the state may have
            // reached DESTROYED in between.
            if (currentState === State.DESTROYED) {
                return@withContext
            }
            var launchedJob: Job? = null
            var observer: LifecycleEventObserver? = null

            try {
                // For STARTED, upTo gives ON_START and downFrom gives ON_STOP, and these two
                // events bracket each run of block.
                val startWorkEvent = Lifecycle.Event.upTo(state)
                val cancelWorkEvent = Lifecycle.Event.downFrom(state)
                val mutex = Mutex()

                // Suspends until ON_DESTROY resumes it or the caller is cancelled; in both cases
                // the finally block cancels any running job and removes the observer.
                suspendCancellableCoroutine<Unit> { cont ->
                    val newObserver = LifecycleEventObserver { _, event ->
                        if (event === startWorkEvent) {
                            launchedJob = this@coroutineScope.launch {
                                // A run launched right after a stop waits here until the cancelled
                                // previous run has fully finished, so two runs of block never
                                // overlap.
                                mutex.withLock {
                                    coroutineScope(block)
                                }
                            }
                            return@LifecycleEventObserver
                        }
                        if (event === cancelWorkEvent) {
                            val job = launchedJob
                            if (job != null) {
                                job.cancel()
                            }
                            launchedJob = null
                        }
                        if (event === Lifecycle.Event.ON_DESTROY) {
                            cont.resume(Unit)
                        }
                    }
                    observer = newObserver
                    this@repeatOnLifecycle.addObserver(newObserver)
                }
            } finally {
                val job = launchedJob
                if (job != null) {
                    job.cancel()
                }
                observer?.let { this@repeatOnLifecycle.removeObserver(it) }
            }
        }
    }
}

/**
 * Runs [block] in a new coroutine every time this owner's lifecycle enters [state], and cancels
 * that coroutine when the lifecycle leaves [state], until the lifecycle is destroyed.
 */
suspend fun LifecycleOwner.repeatOnLifecycle(state: State, block: suspend CoroutineScope.() -> Unit) {
    lifecycle.repeatOnLifecycle(state, block)
}
