/*
 * Test plan read from JSON; properties not declared here are ignored instead of failing
 * deserialization.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TestPlanGetDto(
    val key: String,
    val name: String,
    val status: String,
    val folder: String?,
    val testRuns: List<TestRun>
)
