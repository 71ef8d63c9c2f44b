/*
 * Resolves test run keys to the keys of the test cases they contain. getTestCaseKeysByTestRunKeys
 * sends one authenticated GET per run key, in input order. The first non-200 response stops the
 * whole call with MojoExecutionException; otherwise the test case keys from each run's items are
 * joined into one list.
 */
package com.cyvitia.adaptavist.reporter.util

import com.fasterxml.jackson.databind.JsonNode
import com.cyvitia.adaptavist.reporter.dto.target.TestRun
import com.cyvitia.adaptavist.reporter.dto.target.TestRunItems
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.maven.plugin.MojoExecutionException
import java.net.URI

/**
 * Get testcases keys by testruns keys
 *
 * @param[params] - report parameters
 * @param[testRunKeys] - list of test runs keys
 * @return testcases keys
 * @throws MojoExecutionException MalformedURLException, IOException
 */
fun getTestCaseKeysByTestRunKeys(params: ReportParams, testRunKeys: List<String>): List<String> {
    val path = params.jiraUrl.path + "/rest/atm/1.0/testrun/"
    // An empty key list yields an empty result without sending any request.
    return testRunKeys.map { testRunKey ->
        val uri = URI(params.jiraUrl.protocol, params.jiraUrl.authority, path + testRunKey, null, null)
        val uriBuilder = URIBuilder(uri)
        uriBuilder
            .setParameter("maxResults", MAX_RESULTS.toString())
            .setParameter("fields", "key,name,status,items")

        val request = HttpGet(uriBuilder.build())
        request.setHeader(params.authHeader)

        // A new client is created and closed for each run key, so no connection is shared between
        // the requests.
        createHttpClient(params).use { httpClient ->
            val response = httpClient.execute(request)

            val statusCode = response.statusLine.statusCode
            if (statusCode != HttpStatus.SC_OK) {
                throw MojoExecutionException("Server responded with status code is " +
                        statusCode + ". testrun get. " + getResponseMessage(response))
            }

            val run: JsonNode = MAPPER.readTree(response.entity.content)
            val runDto = MAPPER.readValue(run.toString(), TestRun::class.java)

            // A run whose items field is null contributes nothing. Because flatten keeps
            // duplicates, a case that appears in two runs is listed twice.
            runDto.items?.map { item: TestRunItems -> item.testCaseKey } ?: emptyList()
        }
    }.flatten()
}
