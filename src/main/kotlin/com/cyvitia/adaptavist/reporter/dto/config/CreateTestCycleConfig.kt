/*
 * Carries one nullable test case query string.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class CreateTestCycleConfig(
    val testCaseQuery: String?
)
