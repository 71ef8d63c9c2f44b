/*
 * Single test result read from JSON, with unknown keys skipped.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Test(
    val uuid: String,
    val title: String,
    val fullTitle: String,
    val duration: Long?,
    val state: String,
    val code: String?,
    val err: Err?
)
