/*
 * Holds one test case key; unlike its siblings it has no ignore-unknown annotation.
 */
package com.cyvitia.adaptavist.reporter.dto.source

data class TestCaseDto(
    val key: String
)
