/*
 * Nullable configuration for a test distribution integration: toggle, API address, optional
 * credentials and field-name settings.
 */
package com.cyvitia.adaptavist.reporter.dto.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The getter annotation pins the JSON key "FPFieldAdapta"; Jackson's default naming would derive a
 * different key from that capitalized property.
 */
data class TestDistr(

    val enable: Boolean?,
    val apiURL: String?,
    val auth: Boolean?,
    val user: String?,
    val password: String?,
    val tool: String?,
    val ci: String?,
    val stand: String?,
    @get:JsonProperty("FPFieldAdapta")
    val FPFieldAdapta: String?,
    val standNameFieldAdapta: String?,
    val distrFieldAdapta: String?

) {
}
