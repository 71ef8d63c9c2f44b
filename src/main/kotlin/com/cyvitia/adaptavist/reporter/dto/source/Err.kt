/*
 * Error details read from JSON as a message and an estack string.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Err(
    val message: String?,
    val estack: String?
)
