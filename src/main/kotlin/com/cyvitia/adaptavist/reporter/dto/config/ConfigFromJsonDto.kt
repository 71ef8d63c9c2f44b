/*
 * Gathers connection fields, a project key and nested setting objects into one value, with each
 * property nullable so that any setting may be absent.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class ConfigFromJsonDto(
    val jiraUrl: String?,
    val user: String?,
    val password: String?,
    val projectKey: String?,
    val ssl: SSLConfig?,
    val reportSource: ReportSourceConfig?,
    val reportTarget: ReportTargetConfig?,
    val actionsAfterReportSend: ActionsAfterReportSendConfig?,
    val updTestCasesByPlan: UpdateCustomFieldsByPlanConfig?,
    val createTestPlan: CreateTestPlanConfig?,
    val createTestCycle: CreateTestCycleConfig?
)
