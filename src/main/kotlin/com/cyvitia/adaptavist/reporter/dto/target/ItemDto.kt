/*
 * Request body for one test case result. Only testCaseKey is required. Every other field defaults
 * to null and is left out of the JSON, and the two user name fields are lower-cased on output.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ItemDto(
    val testCaseKey: String,
    val status: Status? = null,
    val environment: String? = null,
    val comment: String? = null,
    @get:JsonSerialize(using = AdaptaUsernameSerializer::class)
    val assignedTo: String? = null,
    @get:JsonSerialize(using = AdaptaUsernameSerializer::class)
    val executedBy: String? = null,
    val executionTime: Long? = null,
    val actualStartDate: String? = null,
    val actualEndDate: String? = null,
    val customFields: Map<String, Any>? = null,
    val issueLinks: List<String>? = null,
    val scriptResults: List<ScriptResult>? = null,
    val version: String? = null
)
