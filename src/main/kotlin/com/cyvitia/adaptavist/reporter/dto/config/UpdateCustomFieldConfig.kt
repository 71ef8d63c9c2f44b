/*
 * Pairs one custom field name with its value; both are required non-null strings.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class UpdateCustomFieldConfig(
    val name: String,
    val value: String
)
