package com.cyvitia.adaptavist.reporter.dto.target

/**
 * Ответ с ключом тест-плана
 */
data class TestPlanResponseDto(
    val key: String
)
