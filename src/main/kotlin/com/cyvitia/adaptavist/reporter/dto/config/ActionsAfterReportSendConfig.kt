/*
 * Holds a nullable list of custom-field update settings, nothing more.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class ActionsAfterReportSendConfig(
    val updateCustomFields: List<UpdateCustomFieldConfig>?
)
