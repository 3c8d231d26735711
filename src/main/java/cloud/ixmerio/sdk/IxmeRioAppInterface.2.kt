package cloud.ixmerio.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calls arriving while the previous job is still running or inside its skipMs delay are dropped,
 * not queued; with 300 ms, taps at 0, 100 and 350 ms run twice.
 */
private fun <T> throttleFirst(
    skipMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    var throttleJob: Job? = null
    return { param: T ->
        if (throttleJob == null || throttleJob?.isCompleted == true) {
            // The delay runs inside the same job, so the job stays incomplete for skipMs after
            // destinationFunction returns.
            throttleJob = coroutineScope.launch {
                destinationFunction(param)
                delay(skipMs)
            }
        }
    }
}
