/*
 * Resolves the key of an Adaptavist test plan and writes it into the JSON config file. doOperation
 * tries three sources in order. First it reads the marker file if one exists. Next, if a plan name
 * is configured, it picks the matching existing plan whose key has the highest number. Otherwise
 * it creates a new plan over REST. updateConfig then writes the key into
 * reportTarget.testPlan.key. createTestPlan also saves the server response to the marker file, so
 * a later run reads the key from that file instead of creating another plan.
 */
package com.cyvitia.adaptavist.reporter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.cyvitia.adaptavist.reporter.dto.config.ReportTargetConfig
import com.cyvitia.adaptavist.reporter.dto.config.TestPlanConfig
import com.cyvitia.adaptavist.reporter.dto.target.TestPlanGetDto
import com.cyvitia.adaptavist.reporter.dto.target.TestPlanPostDto
import com.cyvitia.adaptavist.reporter.dto.target.TestPlanResponseDto
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter
import com.cyvitia.adaptavist.reporter.util.getFilteredTestPlansByQuery
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import java.io.FileOutputStream
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.Mojo

/**
 * Mojo creates new test plan in JIRA via Adaptavist plugin REST API.
 */
@Mojo(name = "createTestPlan")
class AdaptavistCreateTestPlan : Properties() {

    override fun doOperation(params: ReportParams) {
        val createdTestPlanFile = params.createTestPlanCreatedPlanFile

        // This if/else is an expression that yields the key, though the search branch can return
        // from doOperation early.
        val testPlanKey =
                if (createdTestPlanFile != null && createdTestPlanFile.exists()) {
                    params.log.info("Created test plan file $createdTestPlanFile is present. No needed to create new test plan.")
                    // The marker file has the same shape that createTestPlan writes, so it is read
                    // back into TestPlanResponseDto.
                    val testPlanResponseDto: TestPlanResponseDto = MAPPER.readValue(createdTestPlanFile, TestPlanResponseDto::class.java)
                    testPlanResponseDto.key
                } else {
                    if (params.createTestPlanName != null) {
                        // The regex matches the first run of digits in a key, e.g. "ABC-P17" gives
                        // 17.
                        val regex = Regex("\\d+")
                        // Plans named exactly createTestPlanName are sorted by key number, highest
                        // first, so firstOrNull takes the newest-numbered match. For "ABC-P3" and
                        // "ABC-P17", the comparator returns 1 for (P3, P17), so P17 comes first.
                        // Keys with no digits count as 0.
                        val existedTestPlan = getFilteredTestPlansByQuery(params)
                                .filter { params.createTestPlanName == it.name }
                                .sortedWith(Comparator<TestPlanGetDto> { p1, p2 ->
                                    val p1Num = regex.find(p1.key)?.value?.toInt() ?: 0
                                    val p2Num = regex.find(p2.key)?.value?.toInt() ?: 0
                                    if (p1Num > p2Num) -1
                                    else if (p1Num < p2Num) 1
                                    else 0
                                }).firstOrNull()

                        if (existedTestPlan != null) {
                            params.log.info("Find test plan with name ${params.createTestPlanName} and key ${existedTestPlan.key}")
                            updateConfig(params, existedTestPlan.key)
                            // This return skips the updateConfig call at the end of doOperation,
                            // so the config is written once. No marker file is written in this
                            // branch.
                            return
                        }
                    }

                    params.log.info("Created test plan file not found. New test plan creating...")
                    // As the last expression of the else branch, the new plan's key becomes
                    // testPlanKey.
                    createTestPlan(params)
                }

        updateConfig(params, testPlanKey)
    }

    private fun createTestPlan(params: ReportParams): String {
        val projectKey = params.projectKey
        // Without a configured name the plan is called, e.g. "Test Plan PRJ" for project PRJ.
        val testPlanName = params.createTestPlanName ?: "Test Plan ${params.projectKey}"
        val planFolder = params.createTestPlanFolder
        val planLinks = params.createTestPlanIssueLinks
        val testPlanDto = TestPlanPostDto(projectKey, testPlanName, planFolder, params.createTestPlanStatus, planLinks)

        val request = createHttpPostReporter(params, "/rest/atm/1.0/testplan")
        request.entity = StringEntity(MAPPER.writeValueAsString(testPlanDto), ContentType.APPLICATION_JSON)

        val responseMessage = createHttpClient(params).use { httpClient ->
            val response = httpClient.execute(request)
            val responseCode = response.statusLine.statusCode
            // Any status other than 201 fails the build with MojoFailureException before the body
            // is parsed.
            if (responseCode != 201) {
                throw MojoFailureException("Error when creating testplan. ResponseCode: $responseCode")
            }
            // The body is read inside use, so it is still available as a string after the client
            // is closed.
            getResponseMessage(response)
        }
        log.info("Test plan was created: $responseMessage")

        val testPlanResponseDto: TestPlanResponseDto = MAPPER.readValue(responseMessage, TestPlanResponseDto::class.java)
        val planFileMarker = params.createTestPlanCreatedPlanFile
        if (planFileMarker != null) {
            // Missing parent directories are created so that FileOutputStream can create the
            // marker file.
            if (!planFileMarker.parentFile.exists())
                planFileMarker.parentFile.mkdirs()
            FileOutputStream(params.createTestPlanCreatedPlanFile)
                    .use {
                        // NON_NULL leaves null fields out of the saved JSON.
                        jacksonObjectMapper().apply { setSerializationInclusion(JsonInclude.Include.NON_NULL) }
                                .writeValue(it, testPlanResponseDto)
                    }
            params.log.info("Saved info about created test plan into file: ${params.createTestPlanCreatedPlanFile}")
        }

        return testPlanResponseDto.key
    }

    private fun updateConfig(params: ReportParams, testPlanKey: String) {
        // Builds a copy of the config in which only the test plan key changes. Other reportTarget
        // and testPlan fields are kept, and a missing reportTarget or testPlan is created holding
        // just the key.
        val updatedConfig = params.jsonConfig?.let { conf ->
            val newReportTarget = conf.reportTarget?.let { rt ->
                val newTestPlan = rt.testPlan?.copy(key = testPlanKey) ?: TestPlanConfig(key = testPlanKey)
                rt.copy(testPlan = newTestPlan)
            } ?: ReportTargetConfig(testPlan = TestPlanConfig(key = testPlanKey))

            conf.copy(reportTarget = newReportTarget)
        }

        // updatedConfig is null only when params.jsonConfig is null, and then no file is written.
        if (updatedConfig == null) {
            params.log.info("Config file is not present. Skip update config after test plan create")
            return
        }

        // The whole config file is overwritten with the updated copy, and null fields are left
        // out.
        FileOutputStream(params.jsonConfigFile)
                .use {
                    jacksonObjectMapper().apply { setSerializationInclusion(JsonInclude.Include.NON_NULL) }
                            .writeValue(it, updatedConfig)
                }
        params.log.info("Config file ${params.jsonConfigFile} was updated with test plan key: $testPlanKey")
    }

}
