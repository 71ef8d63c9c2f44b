package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Класс, описывающий JSON-формат результата теста
 *
 * @property suites - Информация о тестовом наборе и его тестовых случаях.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TestResultCypressDto(val suites: Suites)
