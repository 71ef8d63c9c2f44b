package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Класс, описывающий JSON-формат результата запуска тест-кейса
 *
 * @property uuid - Уникальный идентификатор теста.
 * @property historyId - Идентификатор теста для хранения истории.
 * @property fullName - Полное имя (включая пакет).
 * @property labels - Список лейблов.
 * @property name - Название теста.
 * @property status - Статус теста.
 * @property stage - Стадия выполнения теста. Необязательный параметр.
 * @property statusDetails - Детали статуса теста, например, сообщение об ошибке. Необязательный параметр.
 * @property start - Время начала теста в формате UNIX timestamp. Необязательный параметр.
 * @property stop - Время окончания теста в формате UNIX timestamp. Необязательный параметр.
 * @property steps - Список шагов теста. Необязательный параметр.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TestResultAllureDto(
    var uuid: String?,
    var historyId: String?,
    var fullName: String?,
    var labels: MutableList<Label>,
    var name: String,
    var status: String,
    var stage: String?,
    var statusDetails: StatusDetails?,
    var start: Long?,
    var stop: Long?,
    var steps: MutableList<StepDto>?
)
