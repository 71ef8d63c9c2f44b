package com.cyvitia.adaptavist.reporter.dto.config

/**
 * Every field is nullable and defaults to null, so a config may set only the properties it needs;
 * null leaves the property unset. The two custom field maps hold values of any type, and
 * executionCustomFields suppresses wildcards so Java callers see Map<String, Object>.
 */
data class ReportTargetConfig(
    val cycleName: String? = null,
    val cycleNamePostfix: String? = null,
    val cycleFolder: String? = null,
    val queryFilter: String? = null,
    /**
     * Key of Adaptavist Test Cycle
     */
    val cycleKey: String? = null,

    val status: String? = null,

    val iteration: String? = null,

    val version: String? = null,

    val issueKey: String? = null,
    /**
     * Account ID of owner of cycle
     */
    val owner: String? = null,

    val cycleCustomFields: Map<String, Any>? = null,

    val executionSteps: Boolean? = null,

    val executionEnvironment: String? = null,
    /**
     * Account ID of assigned to in execution
     */
    val executionAssignedTo: String? = null,
    /**
     * Account ID of executed by in execution
     */
    val executionExecutedBy: String? = null,

    val executionVersion: String? = null,

    val executionCustomFields: Map<String, @JvmSuppressWildcards Any>? = null,
    val testPlan: TestPlanConfig? = null,
    /**
     * Поведение в случае сворачивания тестовых наборов разных проектов
     */
    val multiProjectTestCases: Boolean? = null,
    val distrFromELK: DistrFromELKJsonConfig? = null,
    val testDistr: TestDistr? = null
)
