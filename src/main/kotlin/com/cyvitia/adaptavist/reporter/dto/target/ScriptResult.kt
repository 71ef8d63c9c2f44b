/*
 * One step result within an item; a null comment is omitted from output.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ScriptResult(
    val index: Int,
    val status: String,
    val comment: String?
)
