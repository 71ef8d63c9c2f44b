/*
 * Groups a plan search query, a name-filter regex and custom field updates; every property is
 * nullable with no default.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class UpdateCustomFieldsByPlanConfig(
    val searchPlanQuery: String?,
    val filterNameRegex: String?,
    val customFieldsValues: List<UpdateCustomFieldConfig>?
)
