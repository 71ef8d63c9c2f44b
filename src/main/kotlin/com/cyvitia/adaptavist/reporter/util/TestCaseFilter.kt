/*
 * Narrows collected test executions to those whose test cases match a server-side search.
 * getFilteredTestExecutionsByQuery removes duplicate executions, builds the query through
 * createQuery and sends one GET to the testcase search endpoint. Each returned test case goes into
 * the shared TESTCASE_CACHE via putTestCaseCache. The final filter then reads that cache, so the
 * request must fill it before the filter runs. Each cached entry maps a test case key to its
 * custom fields, each held as a name, a text value and a JSON node type.
 */
package com.cyvitia.adaptavist.reporter.util

import com.fasterxml.jackson.databind.JsonNode
import com.cyvitia.adaptavist.reporter.dto.inner.TestExecutionDto
import com.cyvitia.adaptavist.reporter.testcase.customfields.CustomFieldDto
import com.cyvitia.adaptavist.reporter.testcase.customfields.TESTCASE_CACHE

import org.apache.commons.lang3.StringUtils
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.MojoFailureException

import java.net.URI

/**
 * При параметре `queryFilter` черера утилиту,
 * подставляются, заменяю все `'` на `"`.
 *
 * При мульти проекте, полезно использоввать запрос типа:
 * 1. для двух проектов:
 * query=projectKey IN ("XXX", "YYY") AND status = "Approved"
 * 2. для одного проекта:
 * query=projectKey = "XXX" AND status = "Approved"
 *
 * Или просто использовать параметр `multiProjectsTestCases`, что,
 * в итоге автоматически подставит условие для проекта в запросе.
 */
fun getFilteredTestExecutionsByQuery(
    params: ReportParams,
    testExecutions: List<TestExecutionDto>
) : List<TestExecutionDto> {
    val jiraUrl = params.jiraUrl
    val reportRequestUrl = jiraUrl.path + "/rest/atm/1.0/testcase/search"

    if (testExecutions.isEmpty())
        throw MojoExecutionException("Not fount any test executions.")

    // We can have several test execution for same test case.
    val distinctTestExecutions = testExecutions.distinctBy { it.testCaseKey + it.status + it .comment }

    // The multi-argument URI constructor percent-encodes the query, so the quotes and spaces in
    // query=projectKey = "ABC" need no manual escaping.
    val uri = URI(
        jiraUrl.protocol,
        jiraUrl.authority,
        reportRequestUrl,
        createQuery(params, distinctTestExecutions),
        null
    )
    // URIBuilder keeps the parsed query parameter and adds maxResults and fields, so each result
    // carries only its key and custom fields.
    val uriBuilder = URIBuilder(uri)
    uriBuilder
        .setParameter("maxResults", MAX_RESULTS.toString())
        .setParameter("fields", "$KEY,$CUSTOM_FIELDS")

    val request = HttpGet(uriBuilder.build())
    request.setHeader(params.authHeader)
    createHttpClient(params).use { client ->
        val response = client.execute(request)
        val statusCode = response.statusLine.statusCode

        // Any status other than 200 stops the build and puts the response body in the message.
        if (statusCode != 200) {
            throw MojoExecutionException("Server responded with status code is $statusCode on report query filter. ${getResponseMessage(response)}")
        } else {
            // Each element of the top-level JSON array is one test case. A key already in the
            // cache keeps the fields stored earlier.
            MAPPER.readTree(response.entity.content).elements().forEach { putTestCaseCache(it) }
        }
    }

    // Drops executions whose test case the search did not return. Keys cached before this call
    // also pass.
    return distinctTestExecutions.filter { TESTCASE_CACHE.containsKey(it.testCaseKey) }
}

private fun createQuery(
    params: ReportParams,
    testExecutions: List<TestExecutionDto>
) = when {
        // In the single-project case the query pins params.projectKey and appends the filter with
        // ' turned into ". For example, key ABC and filter status = 'Approved' give
        // query=projectKey = "ABC" AND status = "Approved".
        params.reportTargetMultiProjectTestCases -> {
            createQueryForMultiProjects(
                params,
                testExecutions
            )
        }
        else -> {
            "query=" + "projectKey = \"${params.projectKey}\"" +
                    if (StringUtils.isNoneEmpty(params.reportTargetQueryFilter)) " AND ${params.reportTargetQueryFilter!!.replace("'", "\"")}" else ""
        }
    }

/**
 * При условии проекта, подзока переводится
 * дублированием ключей проекта.
 */
private fun createQueryForMultiProjects(
    params: ReportParams,
    testExecutions: List<TestExecutionDto>
) : String {
    // Without a filter, the project keys are cut from the test case keys at the last '-'. For
    // example, ABC-12, ABC-7 and XY-1 give query=projectKey IN ("ABC", "XY"). A key with no '-'
    // makes lastIndexOf return -1, and substring throws.
    return if(params.reportTargetQueryFilter.isNullOrEmpty()) {
        testExecutions.map { it.testCaseKey.substring(0 , it.testCaseKey.lastIndexOf('-')) }.distinct()
            .joinToString("\", \"", "query=projectKey IN (\"", "\")")
    } else {
        // A given filter becomes the whole query, so it must name projectKey; otherwise the build
        // fails.
        if(params.reportTargetQueryFilter.contains("projectKey")){
            "query=${params.reportTargetQueryFilter.replace("'", "\"")}"
        } else {
            throw MojoFailureException("If you use multiProjectsTestCases and queryFilter both, then you MUST use projectKey(s) in queryFilter!")
        }
    }
}

/**
 * Заполняет кеш тест кейсов.
 */
fun putTestCaseCache(jsonNode: JsonNode) {
    // putIfAbsent keeps the first field list stored for a key, so later duplicates are ignored.
    val (key, customFields) = getTestCaseCustomFieldsDtoList(jsonNode)
    TESTCASE_CACHE.putIfAbsent(key, customFields)
}

fun getTestCaseCustomFieldsDtoList(testCaseNode: JsonNode): Pair<String, List<CustomFieldDto>> {
    // A result with no key field makes the indexing return null, and this line then throws.
    val key = testCaseNode[KEY].textValue()

    // A missing customFields node falls through to an empty list for the key.
    testCaseNode[CUSTOM_FIELDS]?.let { customFieldsNode ->
        val customFields = customFieldsNode.fields()
        val customFieldDtoList: MutableList<CustomFieldDto> =
            mutableListOf()

        while (customFields.hasNext()) {
            val customFiled = customFields.next()
            val name = customFiled.key
            // asText flattens each value to text, so the number 3 becomes "3", while nodeType
            // keeps the original JSON type to tell such values apart.
            val value = customFiled.value.asText()
            val nodeType = customFiled.value.nodeType
            customFieldDtoList.add(
                CustomFieldDto(
                    name,
                    value,
                    nodeType
                )
            )
        }
        return Pair(key, customFieldDtoList)
    }
    return Pair(key, emptyList())
}
