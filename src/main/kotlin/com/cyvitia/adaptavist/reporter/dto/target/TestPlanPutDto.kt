package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Данные для тела PUT-запроса тест-плана
 * @property name — имя тест-плана
 * @property folder — папка размещения
 * @property status — статус
 * @property testRuns — список ключей тест-ранов
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestPlanPutDto (
    val name: String,
    val folder: String?,
    val status: String?,
    val testRuns: List<String>
)
