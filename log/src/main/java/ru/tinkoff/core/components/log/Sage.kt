package ru.tinkoff.core.components.log

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import ru.tinkoff.core.components.log.trigger.OfferTrigger

object Sage {

    /**
     * Created once per process on first use and shared by all loggers.
     */
    internal val sessionId by lazy { UUID.randomUUID().toString() }

    /**
     * Copy-on-write lets requestSync iterate while register adds triggers concurrently.
     */
    private val triggers = CopyOnWriteArrayList<OfferTrigger>()

    /**
     * Request Sage immediately sync.
     *
     * @param label Label of [Sage] to sync.
     *   By default, sync will be requested for all labels.
     */
    fun requestSync(label: String? = null) {
        val suitableTriggers = when(label) {
            null -> triggers
            else -> triggers.filter { it.label == label }
        }
        // An unknown label matches no trigger and does nothing.
        suitableTriggers.forEach { it.requestSync() }
    }

    internal fun register(trigger: OfferTrigger) {
        triggers.add(trigger)
    }
}
