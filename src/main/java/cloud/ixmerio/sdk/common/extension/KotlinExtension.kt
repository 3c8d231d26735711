package cloud.ixmerio.sdk.common.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * return debounce function
 * @param T - function parameter type
 * @param waitMs - debounce time gap millisecond (default 300ms)
 * @param coroutineScope - it can cancel coroutine scope if parent scope is destroyed.
 * @param destinationFunction - runs end of debounce time.
 */
internal fun <T> debounce(waitMs: Long = 300L,
                 coroutineScope: CoroutineScope,
                 destinationFunction: (T) -> Unit): (T) -> Unit {
    var debounceJob: Job? = null
    // Each call cancels the pending job, so only the last value within waitMs is delivered; for
    // example, calls at 0, 100 and 200 ms fire once at 500 ms.
    return { param: T ->
        debounceJob?.cancel()
        debounceJob = coroutineScope.launch {
            delay(waitMs)
            destinationFunction(param)
        }
    }
}

/**
 * return throttle function
 * @param T - function parameter type
 * @param skipMs - throttle remove time millisecond (default 300ms)
 * @param coroutineScope - it can cancel coroutine scope if parent scope is destroyed.
 * @param destinationFunction - runs event.
 */
internal fun <T> throttleFirst(
    skipMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): ((T) -> Unit) {
    var throttleJob: Job? = null
    // Calls are dropped while a job is running; the first one runs at once and the job stays
    // active for skipMs after it.
    return { param: T ->
        if(throttleJob == null || throttleJob?.isCompleted == true) {
            throttleJob = coroutineScope.launch {
                destinationFunction(param)
                delay(skipMs)
            }
        }
    }
}
