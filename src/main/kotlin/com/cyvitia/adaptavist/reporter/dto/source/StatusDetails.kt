/*
 * Holds status flags and text read from JSON, ignoring unknown keys.
 */
package com.cyvitia.adaptavist.reporter.dto.source

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class StatusDetails(
    @JsonProperty("known")
    val isKnown: Boolean,
    @JsonProperty("muted")
    val isMuted: Boolean,
    @JsonProperty("flaky")
    val isFlaky: Boolean,
    val message: String?,
    val trace: String?,
)
