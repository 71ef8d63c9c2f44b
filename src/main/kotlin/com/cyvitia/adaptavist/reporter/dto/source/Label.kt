/*
 * Name and value pair read from JSON, with both fields optional.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Label(
    val name: String?,
    val value: String?
)
