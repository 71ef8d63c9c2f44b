/*
 * Carries nullable test plan fields, including a list of issue link strings.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class CreateTestPlanConfig(
    val name: String?,
    val folder: String?,
    val status: String?,
    val issueLinks: List<String>?,
    val createdPlanFile: String?
)
