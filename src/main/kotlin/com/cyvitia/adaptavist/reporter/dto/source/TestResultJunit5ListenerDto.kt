package com.cyvitia.adaptavist.reporter.dto.source

/**
 * DTOшка для обёртки генерируемой JUnit5-listener'ом
 *
 * @property result - [Status]
 * @property testCase - [TestCaseDto]
 * @property source - Стэктрейс упавшего теста при его наличии
 */
data class TestResultJunit5ListenerDto(
    val result: Status,
    val testCase: TestCaseDto,
    val source: String?
)
