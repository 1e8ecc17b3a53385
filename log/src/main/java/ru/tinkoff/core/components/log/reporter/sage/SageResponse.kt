package ru.tinkoff.core.components.log.reporter.sage

/**
 * Sage возвращает 207 если не все логи доехали
 * В поле [indices] сказано, какие логи (с каким индексом) нужно перепослать
 */
internal class SageResponse(val indices: List<Int>)
