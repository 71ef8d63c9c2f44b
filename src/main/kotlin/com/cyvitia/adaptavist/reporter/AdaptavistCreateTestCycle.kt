/*
 * Creates a test run in Jira through the Adaptavist REST API from the results of a test case
 * search. doOperation first checks that a search query is configured. findTestCases then runs that
 * query and collects the returned keys. createAndSendTestCycle posts a new run that contains those
 * keys. When a test plan key is set, removeExistedTestRun is called with that key and the cycle
 * name before the new run is posted. Any unexpected HTTP status stops the goal with
 * MojoExecutionException.
 */
package com.cyvitia.adaptavist.reporter

import com.fasterxml.jackson.databind.JsonNode
import com.cyvitia.adaptavist.reporter.dto.target.ItemDto
import com.cyvitia.adaptavist.reporter.dto.target.TestRunDto
import com.cyvitia.adaptavist.reporter.sender.removeExistedTestRun
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.MAX_RESULTS
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import java.net.URI
import org.apache.commons.lang3.StringUtils
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugins.annotations.Mojo

/**
 * Mojo create test cycle and put to the JIRA via Adaptavist plugin REST API.
 * If test cycle with current name exists in Test Plan, old one will be removed.
 */
@Mojo(name = "createTestCycle")
class AdaptavistCreateTestCycle : Properties() {

    override fun doOperation(params: ReportParams) {

        // isEmpty is true for both null and "", so a missing query fails the goal before any HTTP
        // call is made.
        if (StringUtils.isEmpty(params.createTestCycleTestCaseQuery)) {
            throw MojoExecutionException("param createTestCycle.testCaseQuery can not be empty")
        }

        val testCases = findTestCases(params)
        createAndSendTestCycle(params, testCases)
    }

    private fun findTestCases(params: ReportParams): List<ItemDto> {
        val jiraUrl = params.jiraUrl

        // The API path is appended to the Jira URL's own path, so a context path is kept, e.g.
        // "/jira" becomes "/jira/rest/atm/1.0/testcase/search".
        val path = jiraUrl.path + "/rest/atm/1.0/testcase/search"

        // Single quotes in the query are replaced with double quotes
        val query = "query=" + StringUtils.replace(params.createTestCycleTestCaseQuery, "'", "\"")

        // The multi-argument URI constructor quotes characters that are illegal in a URI, so
        // spaces and the double quotes in the query are percent-encoded.
        val uri = URI(jiraUrl.protocol, jiraUrl.authority, path, query, null)

        val uriBuilder = URIBuilder(uri)
        // setParameter replaces any parameter of the same name, so these values win over a
        // maxResults or fields given inside the query.
        uriBuilder.setParameter("maxResults", MAX_RESULTS.toString())
                .setParameter("fields", "key")

        val request = HttpGet(uriBuilder.build())
        request.setHeader(params.authHeader)

        // The result is returned from inside use, so the client is closed only after the response
        // body has been fully parsed.
        createHttpClient(params).use { httpClient ->
            val response = httpClient.execute(request)

            val responseCode = response.statusLine.statusCode

            if (responseCode != 200) {
                throw MojoExecutionException(
                        "Server responded with status code is " + responseCode
                                + " on report query filter. " + getResponseMessage(response)
                )
            }

            // The body is read as a JSON array and each element's "key" text becomes one ItemDto.
            // An empty array yields an empty list, and the run is still created.
            return MAPPER.readTree(response.entity.content)
                    .elements()
                    .asSequence()
                    .map { jsonNode: JsonNode -> ItemDto(jsonNode["key"].textValue()) }
                    .toList()
        }
    }

    private fun createAndSendTestCycle(params: ReportParams, testCases: List<ItemDto>) {
        // A null postfix adds nothing, e.g. "Nightly" plus "-42" gives "Nightly-42", while
        // "Nightly" plus null stays "Nightly".
        val cycleName = params.reportTargetCycleName + (params.reportTargetCycleNamePostfix ?: "")
        val projectKey = params.projectKey
        val testPlanKey = params.reportTargetTestPlanKey
        val folder = params.reportTargetCycleFolder

        // Removal runs only when a test plan key is configured and always happens before the POST
        // below.
        if (testPlanKey != null)
            removeExistedTestRun(params, testPlanKey, cycleName)

        val testRunDto = TestRunDto(
                projectKey = projectKey,
                testPlanKey = testPlanKey,
                name = cycleName,
                status = params.reportTargetStatus,
                iteration = params.reportTargetIteration,
                version = params.reportTargetVersion,
                folder = folder,
                issueKey = params.reportTargetIssueKey,
                owner = params.reportTargetOwner,
                items = testCases
        )

        val request = createHttpPostReporter(params, "/rest/atm/1.0/testrun")
        request.entity = StringEntity(MAPPER.writeValueAsString(testRunDto), ContentType.APPLICATION_JSON)

        createHttpClient(params).use { httpClient ->
            val response = httpClient.execute(request)
            val responseCode = response.statusLine.statusCode

            // The body is logged before the status check, so the server's message is visible even
            // when the call fails.
            log.info("Response form server: ${getResponseMessage(response)}")

            // Only 201 Created counts as success for the new run.
            if (responseCode != 201) {
                throw MojoExecutionException("Server ${params.jiraUrl} responded with code: $responseCode")
            }
        }
    }

}
