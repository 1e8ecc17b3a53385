/*
 * Corrects timestamps using server time. A timer started by init fetches the server's milliseconds
 * and pairs them with the monotonic clock reading. getTimestamp then extrapolates from that pair,
 * and uses local device time until a sync succeeds.
 */
package ru.tinkoff.core.components.log.time

import androidx.annotation.VisibleForTesting
import java.util.Date
import ru.tinkoff.core.components.log.time.TimeProvider.Companion.PARAMS_KEY_TIME_SYNC
import ru.tinkoff.core.components.log.TimerFactory
import ru.tinkoff.core.components.log.time.api.TimeRequest

/**
 * Returns time received from server.
 *
 * Synchronizes time with remote by a timer started in [init].
 */
class RemoteTimeProvider(
    private val timeRequest: TimeRequest,
    private val timerFactory: TimerFactory,
) : LocalTimeProvider() {

    /**
     * Volatile, so a state written by the timer callback becomes visible to any thread that reads
     * it.
     */
    @Volatile
    private var syncTimeState: SyncTimeState = NotSynced

    override fun init(onError: (Exception) -> Unit) {
        timerFactory.startTimer(TIME_SYNC_DELAY_MS) {
            try {
                val result = timeRequest.execute()
                syncTimeState = SyncTime(result.milliseconds, Clock.instance().elapsedRealTime())
            } catch (e: Exception) {
                // A failed request leaves the previous state in place and is only reported through
                // onError.
                onError.invoke(e)
            }
        }
    }

    @VisibleForTesting
    fun setSyncTimeState(state: SyncTimeState) {
        syncTimeState = state
    }

    override fun getTimestamp(): Timestamp =
        when (val state = syncTimeState) {
            NotSynced -> super.getTimestamp()
            is SyncTime -> state.toTimestamp(Clock.instance().elapsedRealTime())
        }

    sealed class SyncTimeState

    object NotSynced : SyncTimeState()

    class SyncTime(
        private val remoteMillis: Long,
        private val localMillis: Long,
    ) : SyncTimeState() {

        fun toTimestamp(realTimeMillis: Long): Timestamp {
            // Adds the monotonic time elapsed since the sync. For example, remote 1,000,000 synced
            // at elapsed 5,000 and read at elapsed 8,000 gives 1,003,000.
            val result = remoteMillis + (realTimeMillis - localMillis)
            return Timestamp(Date(result), mapOf(PARAMS_KEY_TIME_SYNC to true))
        }
    }

    companion object {

        const val TIME_SYNC_DELAY_MS = 3000L
    }
}
