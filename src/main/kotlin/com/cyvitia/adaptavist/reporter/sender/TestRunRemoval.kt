/*
 * Detaches test runs from a test plan by reading the plan, filtering its run list and writing the
 * plan back with the shorter list. removeExistedTestRun does a GET, picks which runs to keep, and
 * calls updateTestPlan only when something was dropped. updateTestPlan then sends the PUT. Both
 * fail with MojoExecutionException on any status other than 200, which stops the Maven build.
 */
package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.dto.target.TestPlanGetDto
import com.cyvitia.adaptavist.reporter.dto.target.TestPlanPutDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.MAX_RESULTS
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.maven.plugin.MojoExecutionException
import java.net.URI

/**
 * Remove TestRun from TestPlan
 *
 * @param params plugin-parameters that needed for access
 * @param testPlanKey test plan key target of adapta-reporter
 * @param name name of TestRun
 */
fun removeExistedTestRun(
    params: ReportParams,
    testPlanKey: String,
    name: String
) {
    // The URI keeps the Jira base path so that any context path is preserved. The query asks only
    // for the fields the later PUT needs, plus the run list.
    val uri = URIBuilder(
        URI(
            params.jiraUrl.protocol,
            params.jiraUrl.authority,
            "${params.jiraUrl.path}/rest/atm/1.0/testplan/$testPlanKey",
            null,
            null
        )
    ).setParameter("maxResults", MAX_RESULTS.toString())
        .setParameter("fields", "key,name,status,folder,testRuns")
    val httpGet = HttpGet(uri.build())
    httpGet.setHeader(params.authHeader)
    val testPlanResp = createHttpClient(params).use { httpClient ->
        val response = httpClient.execute(httpGet)
        val code = response.statusLine.statusCode
        if (code != 200) {
            throw MojoExecutionException(
                "Server responded with status code is $code " +
                        "on get testPlan. " +
                        getResponseMessage(response)
            )
        }
        // The body is parsed inside use, while the client that owns the response stream is still
        // open.
        MAPPER.readValue(response.entity.content, TestPlanGetDto::class.java)
    }
    // filter testRuns
    val regex = params.reportTargetTestPlanReplaceExistCyclesRegex?.toRegex()
    // With a regex, every run whose whole name matches it is dropped and the exact name is
    // ignored. Without a regex, only runs named exactly like the new run are dropped: name
    // "Nightly" on runs "Nightly" and "Smoke" keeps only Smoke's key.
    val newTestRuns = testPlanResp.testRuns.asSequence().filter {
        if (regex != null) {
            !it.name!!.matches(regex)
        } else {
            it.name != name
        }
    }.map { it.key }.toCollection(ArrayList())
    //check if nothing to delete
    if (newTestRuns.size == testPlanResp.testRuns.size) {
        return
    }
    // No delete request is made; the dropped runs are only left out of the plan's run list.
    val testPlanOutDto =
        TestPlanPutDto(testPlanResp.name, testPlanResp.folder, testPlanResp.status, newTestRuns)
    updateTestPlan(params = params, testPlanKey = testPlanKey, planOutDto = testPlanOutDto)

}

/**
 * Update testPlan
 *
 * @param params plugin-parameters that needed for access
 * @param testPlanKey test plan key target of adapta-reporter
 * @param planOutDto new data of test plan which needed to be update
 *
 */
private fun updateTestPlan(
    params: ReportParams,
    testPlanKey: String,
    planOutDto: TestPlanPutDto
) {
    val uri = URI(
        params.jiraUrl.protocol,
        params.jiraUrl.authority,
        "${params.jiraUrl.path}/rest/atm/1.0/testplan/$testPlanKey",
        null,
        null
    )
    val httpPut = HttpPut(uri)
    httpPut.setHeader(params.authHeader)
    httpPut.entity = StringEntity(MAPPER.writeValueAsString(planOutDto), ContentType.APPLICATION_JSON)
    createHttpClient(params).use { httpClient ->
        val response = httpClient.execute(httpPut)
        val code = response.statusLine.statusCode
        if (code != 200) {
            throw MojoExecutionException(
                "Server responded with status code is $code " +
                        "on update testPlan. " +
                        getResponseMessage(response)
            )
        }
    }
    // Logged only after the PUT has returned 200.
    params.log.info("TestPlan updated $planOutDto")
}
