/*
 * Searches the test-management REST API for test plans and returns them, optionally narrowed by a
 * name regex. getFilteredTestPlansByQuery builds the search URI with the query text from
 * createQuery and sends one authenticated GET. Any non-200 status raises MojoExecutionException;
 * otherwise the JSON body is bound to TestPlanGetDto items.
 */
package com.cyvitia.adaptavist.reporter.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.cyvitia.adaptavist.reporter.dto.target.TestPlanGetDto
import org.apache.commons.lang3.StringUtils
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.maven.plugin.MojoExecutionException
import java.net.URI

/**
 * Get TestPlans by query (name like query, projectKey, and approved test plans, for example)
 *
 * @param[params] - report parameters
 * @return filtered test plans
 * @throws MojoExecutionException
 */
fun getFilteredTestPlansByQuery(params: ReportParams): List<TestPlanGetDto> {
    val path = params.jiraUrl.path + "/rest/atm/1.0/testplan/search"
    // The multi-argument URI constructor percent-encodes the spaces and quotes in the query, so
    // createQuery can return raw query text.
    val uri = URI(params.jiraUrl.protocol, params.jiraUrl.authority, path, createQuery(params), null)

    val uriBuilder = URIBuilder(uri)
    uriBuilder
        .setParameter("maxResults", MAX_RESULTS.toString())
        .setParameter("fields", "key,name,status,folder,testRuns")

    val request = HttpGet(uriBuilder.build())
    request.setHeader(params.authHeader)

    createHttpClient(params).use { httpClient ->
        val response = httpClient.execute(request)

        val statusCode = response.statusLine.statusCode
        if (statusCode != HttpStatus.SC_OK) {
            throw MojoExecutionException("Server responded with status code is " +
                    statusCode + " on testPlan query filter. " + getResponseMessage(response))
        }

        val plans: JsonNode = MAPPER.readTree(response.entity.content)
        val plansByQuery: List<TestPlanGetDto> = MAPPER.readerFor(object : TypeReference<List<TestPlanGetDto>>(){}).readValue(plans)

        // containsMatchIn accepts a match anywhere in the name, so the regex Smoke keeps a plan
        // named Nightly Smoke Plan; with no regex configured, every returned plan is kept.
        return params.updCasesByPlanFilterNameRegex?.toRegex()
            ?.let {regex -> plansByQuery.filter {regex.containsMatchIn(it.name)} }
            ?: plansByQuery
    }
}

private fun createQuery(params: ReportParams): String {
    return if (params.updCasesByPlanSearchPlanQuery.isNullOrEmpty()) {
        "query=projectKey = \"" + params.projectKey + "\" AND status = \"Approved\""
    } else {
        "query=" + StringUtils.replace(params.updCasesByPlanSearchPlanQuery, "'", "\"")
    }
}
