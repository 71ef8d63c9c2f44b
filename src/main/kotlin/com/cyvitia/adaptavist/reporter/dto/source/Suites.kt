/*
 * Recursive suite tree read from JSON: each suite can nest suites.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Suites(
    val uuid: String?,
    val title: String?,
    val fullTitle: String?,
    val suites: List<Suites>?,
    val tests: List<Test>,
)
