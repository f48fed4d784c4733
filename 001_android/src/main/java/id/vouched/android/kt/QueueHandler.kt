package id.vouched.android.kt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.LinkedList

/**
 * This class supports performing an operation for a list of [T].
 * When the operation finishes successfully, the next operation with the queued objects will begin.
 * In case it fails, the same operation will be executed after a specific period of time.
 * Every adding to the queue will start a task to processing queue when it is possible.
 *
 * @param T - The type of the data which can be needed for an operation.
 *
 * @param retryJobDelay the retry time of performing the operation in ms.
 *
 */
abstract class QueueHandler<T>(
    private val retryJobDelay: Long = RETRY_JOB_DELAY,
    dispatcher : CoroutineDispatcher = Dispatchers.IO,
) {

    private val scope = CoroutineScope(dispatcher)
    private var retryJob: Job? = null
    /**
     * Failed batches are put back at the head, so items keep the order they were added in across
     * retries.
     */
    private val queue = LinkedList<T>() // Use the first element of the list first.
    /**
     * Holds the one batch being processed; while it is non-empty, startQueue will not begin
     * another batch.
     */
    private val inProgress = LinkedList<T>()

    private val totalInQueue: Int
        get() = queue.size
    private val totalInProgress: Int
        get() = inProgress.size

    // Returns the total of unprocessed elements from the queue.
    fun getTotal(): Int = totalInQueue + totalInProgress

    /**
     * The operation that should be executed with respect of queue.
     * It should return true when the operation finishes successfully.
     *
     * @param items The list of data which will be included in the operation.
     * P.s. The operation is performed inside a coroutine in separate thread.
     */
    abstract suspend fun processQueue(items: List<T>): Boolean

    private fun cancelRetryJob() {
        synchronized(this) {
            retryJob?.cancel()
            retryJob = null
        }
    }

    /**
     * Triggers queue processing operation if there are data objects in the queue.
     *
     * If there is any error on the previous run, retry job should be canceled.
     * The data objects will be formed as a list and will be cleared from the queue.
     * After that the operation will be executed with the data.
     * After finishing an operation with a success, handleSuccessResult is executed.
     * Otherwise, handleErrorResult is executed.
     */
    private fun startQueue() {
        // The monitor is reentrant, so calls from addToQueue and the result handlers, which
        // already hold it, do not deadlock.
        synchronized(this) {
            // Don't continue running if there are events currently being processed.
            if(totalInProgress > 0 || totalInQueue == 0) return

            // every start must cancel retry job
            cancelRetryJob()

            // move all queued items to in progress
            inProgress.addAll(queue)
            queue.clear()

            // process queue
            scope.launch {
                // Runs outside the lock, so addToQueue is not blocked during the operation;
                // inProgress stays unchanged meanwhile because startQueue returns early while it
                // is non-empty.
                val succeed = processQueue(inProgress)
                if(succeed) {
                    // successfully posted events, stay still
                    handleSuccessResult()
                } else {
                    // failed to post events, reenable them and continue to run from last condition
                    handleErrorResult()
                }
            }
        }
    }

    /**
     * As operation finished successfully, clear processed queue, start queue again
     */
    private fun handleSuccessResult() {
        // Items added while the batch ran are waiting in queue; startQueue picks them up as the
        // next batch.
        synchronized(this) {
            // successfully posted events, stay still
            inProgress.clear()

            // can safely run again
            startQueue()
        }
    }

    /**
     * As operation failed, move processed to unprocessed, in order to continue later,
     * start cancellable retry job again to process again in a specific time.
     */
    private fun handleErrorResult() {
        // Failed items go before anything added meanwhile, e.g. inProgress [a, b] and queue [c]
        // become [a, b, c].
        synchronized(this) {
            // failed to post events, reenable them and continue to run from last condition
            queue.addAll(0, inProgress)
            inProgress.clear()

            // there should be no retry job when error occurred, cancel just for safety
            cancelRetryJob()
            // An addToQueue during this delay starts processing at once and cancels this job, so
            // the retry comes early.
            retryJob = scope.launch {
                delay(retryJobDelay)
                startQueue()
            }
        }
    }

    /**
     * Adding new item to the end of queue to be proceed.
     */
    fun addToQueue(item: T) {
        // Every addition tries a start, but work is only launched when no batch is in flight.
        synchronized(this) {
            queue.add(item)
            startQueue()
        }
    }


    companion object {
        const val RETRY_JOB_DELAY = 10000L // 10 seconds
    }
}
