package com.cyvitia.adaptavist.reporter.dto.config

/**
 * Every setting defaults to null, so any subset may be supplied; a null Boolean such as
 * executionSteps means unset, distinct from false, and callers must pick the default.
 */
data class ReportTargetConfig(
    val cycleName: String? = null,
    val cycleNamePostfix: String? = null,
    val cycleFolder: String? = null,
    val queryFilter: String? = null,
    val cycleKey: String? = null,
    val status: String? = null,
    val iteration: String? = null,
    val version: String? = null,
    val issueKey: String? = null,
    val owner: String? = null,
    val cycleCustomFields: Map<String, Any>? = null,
    val executionSteps: Boolean? = null,
    val executionEnvironment: String? = null,
    val executionAssignedTo: String? = null,
    val executionExecutedBy: String? = null,
    val executionVersion: String? = null,
    val executionCustomFields: Map<String, @JvmSuppressWildcards Any>? = null,
    val testPlan: TestPlanConfig? = null,
    val multiProjectTestCases: Boolean? = null,
    val distrFromELK: DistrFromELKJsonConfig? = null
)
