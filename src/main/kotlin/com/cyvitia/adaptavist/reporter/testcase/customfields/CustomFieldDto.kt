/*
 * Data holder pairing a custom field's name and value with its JSON node type.
 */
package com.cyvitia.adaptavist.reporter.testcase.customfields

import com.fasterxml.jackson.databind.node.JsonNodeType

data class CustomFieldDto(
    val name: String,
    val value: String,
    val jsonNodeType: JsonNodeType
)
