package ru.tinkoff.core.components.log.time

/**
 * Returns time.
 */
interface TimeProvider {

    /**
     * Initialize [TimeProvider]
     *
     * @param onError a function to notify invoker about initialization error.
     */
    fun init(onError: (Exception) -> Unit)

    fun getTimestamp(): Timestamp

    companion object {
        /**
         * Params key telling whether the timestamp came from server-synced time.
         */
        const val PARAMS_KEY_TIME_SYNC = "isTimeSynced"
    }
}
