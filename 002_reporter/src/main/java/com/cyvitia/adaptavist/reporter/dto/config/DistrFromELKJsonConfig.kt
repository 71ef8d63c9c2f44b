package com.cyvitia.adaptavist.reporter.dto.config

/**
 * Nullable enable means an absent flag reads as null, separate from false.
 */
data class DistrFromELKJsonConfig(
    val enable: Boolean?,
    val elkUrl: String?,
    val elkAuthHash: String?,
    val elkIndex: String?,
    val FPFieldAdapta: String?,
    val standNameFieldAdapta: String?,
    val distrFieldAdapta: String?
)
