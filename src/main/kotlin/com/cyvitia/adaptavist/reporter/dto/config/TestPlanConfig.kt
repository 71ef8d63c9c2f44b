/*
 * Holds a test plan key with an optional cycle-replacement flag and regex, both null by default.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class TestPlanConfig(
        val key: String?,
        val replaceExistingCycles: Boolean? = null,
        val replaceExistingCyclesRegex: String? = null
)
