/*
 * Carries an enable flag plus nullable connection and field-name strings.
 */
package com.cyvitia.adaptavist.reporter.dto.config

import com.fasterxml.jackson.annotation.JsonProperty

data class DistrFromELKJsonConfig(
    val enable: Boolean?,
    val elkUrl: String?,
    val elkAuthHash: String?,
    val elkIndex: String?,
    @get:JsonProperty("FPFieldAdapta")
    val FPFieldAdapta: String?,
    val standNameFieldAdapta: String?,
    val distrFieldAdapta: String?
)
