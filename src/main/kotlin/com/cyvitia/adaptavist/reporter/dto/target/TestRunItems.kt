/*
 * Pairs a test case key with a nullable status, and ignores unknown JSON properties when read.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TestRunItems(
    val testCaseKey: String,
    val status: String?
)
