/*
 * Builds a new test run from a test cycle's items and posts it as JSON to the test run endpoint,
 * returning the raw HTTP response. Cycle-level settings and per-execution defaults come from
 * ReportParams, and optional distribution data is applied to those params first. When a test plan
 * key and the replace flag are both set, same-named runs are detached from the plan through
 * removeExistedTestRun before the new run is created.
 */
package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.distr.setDistrExecutionCustomFields
import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.target.ItemDto
import com.cyvitia.adaptavist.reporter.dto.target.Status
import com.cyvitia.adaptavist.reporter.dto.target.TestRunDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter
import org.apache.http.HttpResponse
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

/**
 * Sender as new test run
 *
 */
class ReportSenderAsTestRun(override val params: ReportParams) : ReportSender {

    /**
     * Send report into adaptavist as new TestRun and returns back response
     *
     * @return the response received from remote server.
     */
    override fun sendReport(testCycle: TestCycleDto): HttpResponse? {
        val testItems = testCycle.items
        // An empty cycle sends no request and yields null, so callers must handle a null response.
        if (testItems.isNotEmpty()) {
            // fill execution custom fields from distribution data before building the items
            if(params.testDistrConfig!=null) {
                setDistrExecutionCustomFields(params)
            }
            // All target values are read after the distribution step above, so any execution
            // custom fields it writes into params end up in the items.
            val projectKey = params.projectKey
            // A missing postfix adds nothing: name "Nightly" with postfix "-linux" gives
            // "Nightly-linux", and with no postfix it stays "Nightly".
            val name = params.reportTargetCycleName + (params.reportTargetCycleNamePostfix ?: "")
            val testPlanKey = params.reportTargetTestPlanKey
            val folder = params.reportTargetCycleFolder
            val status = params.reportTargetStatus
            val iteration = params.reportTargetIteration
            val version = params.reportTargetVersion
            val owner = params.reportTargetOwner
            val cycleCustomFields = params.reportTargetCycleCustomFields
            val executionCustomFields = params.reportTargetExecutionCustomFields
            val executionEnvironment = params.reportTargetExecutionEnvironment
            val executionAssignedTo = params.reportTargetExecutionAssignedTo
            val executionExecutedBy = params.reportTargetExecutionExecutedBy
            val issueKey = params.reportTargetIssueKey
            // Every result other than Result.Pass is reported as Status.Fail. Environment,
            // assignee and executor fall back to the parameter defaults only where the item leaves
            // them null, while custom fields and version always come from params.
            val items = testCycle.items.map {
                ItemDto(
                    testCaseKey = it.testCaseKey,
                    status = if (it.status == Result.Pass) Status.Pass else Status.Fail,
                    environment = it.environment ?: executionEnvironment,
                    comment = it.comment,
                    assignedTo = it.assignedTo ?: executionAssignedTo,
                    executedBy = it.executedBy ?: executionExecutedBy,
                    executionTime = it.executionTime,
                    actualStartDate = it.actualStartDate,
                    actualEndDate = it.actualEndDate,
                    customFields = executionCustomFields,
                    version = params.reportTargetExecutionVersion
                )
            }
            // Removal runs before the POST so that the run about to be created is not matched and
            // detached. Without a test plan key there is no plan to clean.
            if (testPlanKey != null && params.reportTargetTestPlanReplaceExistCycles) {
                removeExistedTestRun(
                    params = params,
                    testPlanKey = testPlanKey,
                    name = name
                )
            }
            val testRunDto = TestRunDto(
                projectKey = projectKey,
                testPlanKey = testPlanKey,
                name = name,
                status = status,
                iteration = iteration,
                version = version,
                folder = folder,
                issueKey = issueKey,
                owner = owner,
                items = items,
                customFields = cycleCustomFields
            )
            val httpPost = createHttpPostReporter(
                params = params, path = "/rest/atm/1.0/testrun"
            )
            httpPost.entity =
                StringEntity(MAPPER.writeValueAsString(testRunDto), ContentType.APPLICATION_JSON)
            // Checking the response status is left to the caller.
            return createHttpClient(params).execute(httpPost)

        } else return null
    }

}
