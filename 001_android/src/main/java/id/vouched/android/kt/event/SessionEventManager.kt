/*
 * Turns session events into numbered records and posts them in batches through an AmplitudeAPI,
 * while exceptions are only logged. sendEvent stamps each event with the job id, device id,
 * session id and next event number, then queues it. The QueueHandler passes the queued events as
 * one list to processQueue. A false result puts them back at the front of the queue for a retry
 * after a delay.
 */
package id.vouched.android.kt.event

import android.util.Log
import androidx.annotation.Keep
import id.vouched.android.VouchedExceptionHandler
import id.vouched.android.event.AEvent
import id.vouched.android.event.AmplitudeAPI
import id.vouched.android.event.AmplitudeAPIImpl
import id.vouched.android.event.SessionEventType
import id.vouched.android.kt.QueueHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.Serializable
import java.util.UUID

/**
 * VouchedExceptionHandler that logs exceptions and queues session events for posting.
 *
 * Events posting is performed asynchronously; failed posts are retried after a delay. Check
 * [VouchedExceptionHandler] documentation for more information.
 */
@Keep
class SessionEventManager private constructor(
    private val amplitudeAPI: AmplitudeAPI,
    retryTime: Long? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : Serializable, VouchedExceptionHandler {

    private var jobId: String? = null
    private val deviceId: UUID by lazy { UUID.randomUUID() }
    /**
     * Lazy, so the session id is the time of the first event, not of construction.
     */
    private val sessionId: Long by lazy { System.currentTimeMillis() }
    /**
     * Starts at 1 and rises by one per event; sendEvent's lock keeps the numbers unique and in
     * order.
     */
    private var eventId = 1

    fun setJobId(jobId: String) { this.jobId = jobId }

    /**
     * A null retryTime falls back to QueueHandler's default delay.
     */
    private val queueHandler = object : QueueHandler<AEvent>(retryTime ?: QueueHandler.RETRY_JOB_DELAY) {
        override suspend fun processQueue(items: List<AEvent>): Boolean = withContext(dispatcher) {
            val eventsArray = JSONArray()
            items.forEach { eventsArray.put(it.toJson()) }
            // True clears the batch; false requeues it for the delayed retry.
            amplitudeAPI.postAmplitude(eventsArray)
        }
    }

    companion object {
        @Volatile private var INSTANCE: SessionEventManager? = null
        private const val LOGGING_TAG = "VouchedExceptionLogger"

        fun getInstance(): SessionEventManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SessionEventManager(AmplitudeAPIImpl.getInstance()).also { INSTANCE = it }
            }
        }

        fun getInstance(amplitudeAPI: AmplitudeAPI,
                        retryTime: Long? = null,
                        dispatcher: CoroutineDispatcher = Dispatchers.IO): SessionEventManager {
            // The arguments apply only when no instance exists yet; otherwise the existing one is
            // returned unchanged.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SessionEventManager(amplitudeAPI, retryTime, dispatcher).also { INSTANCE = it }
            }
        }
    }

    /**
     * A null exception or a null message returns without logging.
     */
    override fun postException(e: Exception?) { Log.e(LOGGING_TAG, e?.localizedMessage ?: return ) }

    @Synchronized
    override fun sendEvent(eventType: SessionEventType) {
        // Events sent before setJobId carry a null job id.
        val event = AEvent(jobId, deviceId, eventType, sessionId, eventId++)
        queueHandler.addToQueue(event)
    }

}
