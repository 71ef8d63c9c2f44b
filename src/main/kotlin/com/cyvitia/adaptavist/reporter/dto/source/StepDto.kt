/*
 * Step read from JSON; its status is kept as free text.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class StepDto(
    val name: String?,
    val status: String?,
)
