package ru.tinkoff.core.components.log.trigger

/**
 * Marker interface for triggers compatible with sampling
 */
interface SamplingAware
