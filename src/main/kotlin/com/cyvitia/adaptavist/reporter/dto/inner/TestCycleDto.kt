/*
 * Holds a cycle's optional description and its required, non-null list of test executions.
 */
package com.cyvitia.adaptavist.reporter.dto.inner

data class TestCycleDto(
        val description: String?,
        val items: List<TestExecutionDto>
)
