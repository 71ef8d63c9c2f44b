/*
 * Describes a test run for Jackson to write as JSON; only projectKey and name must be given, and
 * every other field defaults to null.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * NON_NULL leaves null properties out of the JSON rather than writing them as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestRunDto(
    val projectKey: String,
    val testPlanKey: String? = null,
    val name: String,
    val status: String? = null,
    val iteration: String? = null,
    val version: String? = null,
    val folder: String? = null,
    val issueKey: String? = null,
    @get:JsonSerialize(using = AdaptaUsernameSerializer::class)
    val owner: String? = null,
    val plannedStartDate: String? = null,
    val plannedEndDate: String? = null,
    val items: List<ItemDto>? = null,
    val customFields: Map<String, Any>? = null
)
