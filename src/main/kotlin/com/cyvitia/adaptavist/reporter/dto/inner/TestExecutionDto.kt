/*
 * Records one test case execution, where testCaseKey and status are required.
 */
package com.cyvitia.adaptavist.reporter.dto.inner

/**
 * source and comment are nullable but have no default, so every constructor call must pass them.
 */
data class TestExecutionDto(
    val testCaseKey: String,
    val source: String?,
    val status: Result,
    val environment: String? = null,
    val assignedTo: String? = null,
    val executedBy: String? = null,
    val comment: String?,
    val actualStartDate: String? = null,
    val actualEndDate: String? = null,
    val executionTime: Long? = null
)
