package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Детали тест-рана
 * @property key — ключ тест-рана
 * @property name — название тест-рана
 * @property customFields — пользовательские свойства
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TestRun(
    val key: String,
    val name: String?,
    val status: String?,
    val items: List<TestRunItems>?,
    val customFields: Map<String, Any>?
)
