/*
 * Holds an optional report source type, reports directory path and test-case selector regex
 * string.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class ReportSourceConfig(
    val type: ReportSourceType?,
    val reportsDirectory: String?,
    val testCaseSelectorRegex: String?
)
