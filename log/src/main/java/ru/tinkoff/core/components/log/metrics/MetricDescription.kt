package ru.tinkoff.core.components.log.metrics

/**
 * Интерфейс для описания метрики
 */
public interface MetricDescription {

    /**
     * Проект метрики
     */
    val project: String

    /**
     * Метка метрики
     */
    val label: String

    /**
     * Тег метрики
     */
    val tag: String?
}
