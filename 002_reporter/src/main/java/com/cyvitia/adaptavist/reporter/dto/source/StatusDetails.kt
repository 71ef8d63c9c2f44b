package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The three flags are non-nullable, so Jackson falls back to false when absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class StatusDetails(
    val isKnown: Boolean,
    val isMuted: Boolean,
    val isFlaky: Boolean,
    val message: String?,
    val trace: String?,
)
