package com.cyvitia.adaptavist.reporter.util

import com.fasterxml.jackson.databind.JsonNode
import com.cyvitia.adaptavist.reporter.dto.inner.TestExecutionDto
import com.cyvitia.adaptavist.reporter.testcase.customfields.CustomFieldDto
import com.cyvitia.adaptavist.reporter.testcase.customfields.TESTCASE_CACHE

import java.net.URI
import java.util.ArrayList
import java.util.HashSet

import org.apache.commons.lang3.StringUtils
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.MojoFailureException

/**
 * Filters test executions by report query filter.
 * @return distinct test executions whose test cases were found by the query.
 */
fun getFilteredTestExecutionsByQuery(
    params: ReportParams, testExecutions: List<TestExecutionDto>): List<TestExecutionDto> {
    val jiraUrl = params.jiraUrl
    val apiUrl = jiraUrl.path + "/rest/atm/1.0/testcase/search"
    // An empty list is rejected before any request, so the search is never sent with a filter
    // built from no executions.
    if (testExecutions.isEmpty()) throw MojoExecutionException("Not fount any test executions.")
    // Remove duplicates by key & status & comment.
    val keys = HashSet<String>()
    // HashSet.add returns false for a repeated key+status+comment concatenation, so only the first
    // execution of each combination is kept and order is preserved.
    val distinctTestExecutions = testExecutions.filterTo(ArrayList()) { e -> keys.add(e.testCaseKey + e.status + e.comment) }
    // The query built here is replaced below by setParameter, which overwrites any "query"
    // parameter already present in the URI.
    var requestQuery = URI(jiraUrl.protocol, jiraUrl.authority, apiUrl, createQuery(params, distinctTestExecutions), null)
    // Build final request.
    val uriBuilder = URIBuilder(requestQuery)
        .setParameter("maxResults", "100000")
        .setParameter("fields", "key,customFields")
        .setParameter("query", createQuery(params, distinctTestExecutions))
    requestQuery = uriBuilder.build()
    // Build request.
    val request = HttpGet(requestQuery)
    request.setHeader(params.authHeader)
    // Execute.
    val client = createHttpClient(params)
    val response = client.execute(request)
    val statusCode = response.statusLine.statusCode
    if (statusCode != 200) throw MojoExecutionException(
        "Server responded with status code is $statusCode on report query filter. ${response.getResponseMessage()}"
    )
    // Each element of the response array is cached; putIfAbsent keeps the first entry seen for a
    // key, so repeated searches never overwrite it.
    MAPPER.readTree(response.entity.content).forEach { putTestCaseCache(it) }
    // Get only existing test cases.
    return distinctTestExecutions.filter { e -> TESTCASE_CACHE.containsKey(e.testCaseKey) }
}

/**
 * Returns query filter.
 */
private fun createQuery(params: ReportParams, testExecutions: List<TestExecutionDto>)
        = if (params.reportTargetMultiProjectTestCases) createQueryForMultiProjects(params, testExecutions) else {
            var query = "projectKey = \"${params.projectKey}\""
            // Single quotes in the filter become double quotes, so it can be written with single
            // quotes and still match the quoting of projectKey.
            params.reportTargetQueryFilter?.let { query += " AND ${it.replace("'", "\"")}" }
            query
}

/**
 * If multi projects option is enable, then put all project keys to query filter.
 *
 * @param testExecutions test executions.
 */
@Throws( MojoFailureException::class )
private fun createQueryForMultiProjects(params: ReportParams, testExecutions: List<TestExecutionDto>): String {
    val reportTargetQueryFilter = params.reportTargetQueryFilter

    // With no filter, the query is built only from project keys of the executions, joined with
    // AND.
    if (reportTargetQueryFilter == null || reportTargetQueryFilter.isEmpty()) {
        // Project key is the part before the last '-', e.g. "ABC-DEF-12" gives "ABC-DEF"; a key
        // without '-' makes lastIndexOf return -1 and substring throws.
        return testExecutions.map { it.testCaseKey.substring(0, it.testCaseKey.lastIndexOf('-')) }.distinct()
            .joinToString(
                prefix = "query=projectKey = \"",
                separator = "\" AND projectKey = \"",
                postfix = "\""
            )
    }

    // A custom filter must name projectKey itself, because no project keys from the executions are
    // added in this branch.
    if (!reportTargetQueryFilter.contains("projectKey"))
        throw MojoFailureException("If you use multiProjectsTestCases and queryFilter both, " +
            "then you MUST use projectKey(s) in queryFilter!")

    return "query=${StringUtils.replace(reportTargetQueryFilter, "'", "\"")}"
}

/**
 * Puts test case key & custom fields info in local cache with no duplicates.
 *
 * @param jsonNode test case dto info.
 */
fun putTestCaseCache(jsonNode: JsonNode) {
    val testCasesCustomFields = getTestCaseCustomFieldsDtoList(jsonNode)
    TESTCASE_CACHE.putIfAbsent(testCasesCustomFields.first, testCasesCustomFields.second)
}

/**
 * Parses test case custom fields to CustomFieldDto list. Values are taken asText().
 *
 * @param testCaseNode test case json node.
 * @return the pair of test case key & custom fields list from query filter API.
 */
fun getTestCaseCustomFieldsDtoList(testCaseNode: JsonNode): Pair<String, List<CustomFieldDto>> {
    val key = testCaseNode.get("key").textValue()
    var customFieldDtoList = mutableListOf<CustomFieldDto>()
    val customFieldsNode = testCaseNode.get("customFields")
    // A node without customFields yields an empty list rather than failing.
    customFieldsNode?.let {
        val customFields = it.fields()
        while (customFields.hasNext()) {
            val customField = customFields.next()
            customFieldDtoList.add(CustomFieldDto(customField.key, customField.value.asText(), customField.value.nodeType))
        }
    } ?: return Pair(key, listOf())

    return Pair(key, customFieldDtoList)
}
