package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonInclude

/**
* Создание тест-плана
 * @property projectKey — ключ проекта
 * @property name — имя тест-плана
 * @property [folder] — папка для размещения тест-плана
 * @property status — статус тест-плана
 * @property [issueLinks] — список ключей связанных задач
 * @property [testRunKeys] — список ключей связанных тест-раннов
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestPlanPostDto (
    val projectKey: String? = null, // проект, к которому принадлежит план.
    val name: String, // название плана
    val folder: String? = null, // папка, в которой будет находиться план
    val status: String? = null, // статус плана
    val issueLinks: List<String>? = null, // для связанных задач
    val testRunKeys: List<String>? = null // для связанных тест-ранов
)
