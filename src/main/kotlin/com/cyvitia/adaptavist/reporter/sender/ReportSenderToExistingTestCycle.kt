/*
 * Posts a cycle's items as test results into an existing test run named by reportTargetCycleKey,
 * returning the raw HTTP response, or null for an empty cycle. Before the items are built,
 * optional distribution data and external custom-field data are written into params, both keyed by
 * the cycle key. The items then take their defaults from those params. Unlike the new-run sender,
 * nothing about the run itself is sent and no test plan is touched.
 */
package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.distr.setDistrExecutionCustomFields
import com.cyvitia.adaptavist.reporter.distrFromELK.setDistrFromELKToExecutionCustomFields
import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.target.ItemDto
import com.cyvitia.adaptavist.reporter.dto.target.Status
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter
import org.apache.http.HttpResponse
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

/**
 * Sender into existing test cycle
 *
 */
class ReportSenderToExistingTestCycle(override val params: ReportParams) : ReportSender {

    /**
     * Send report into adaptavist as items of exist TestRun and returns back response
     *
     * @return the response received from remote server.
     */
    override fun sendReport(testCycle: TestCycleDto): HttpResponse? {
        val testItems = testCycle.items
        return if (testItems.isNotEmpty()) {
            // fill execution custom fields from distribution data before building the items
            if(params.testDistrConfig!=null && params.reportTargetCycleKey!=null) {
                setDistrExecutionCustomFields(params, params.reportTargetCycleKey)
            }
            // External custom-field data is merged into the execution custom fields before they
            // are read below, so these calls must stay first.
            if (params.distrFromELK != null) {
                // The let skips this step when no cycle key is set, even if external data is
                // configured.
                params.reportTargetCycleKey?.let { cycleKey ->
                    setDistrFromELKToExecutionCustomFields(
                        params = params,
                        testCycleKey = cycleKey
                    )
                }
            }
            val executionEnvironment = params.reportTargetExecutionEnvironment
            val executionAssignedTo = params.reportTargetExecutionAssignedTo
            val executionExecutedBy = params.reportTargetExecutionExecutedBy
            val executionVersion = params.reportTargetExecutionVersion
            // Only Result.Pass maps to Status.Pass and any other result becomes Status.Fail.
            // Item-level environment, assignee and executor win over the parameter defaults when
            // they are non-null.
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
                    customFields = params.reportTargetExecutionCustomFields,
                    version = executionVersion
                )
            }
            // The cycle key is placed straight into the path, so the run must already exist under
            // that key for the results to attach.
            val httpPost = createHttpPostReporter(
                params = params,
                path = "/rest/atm/1.0/testrun/${params.reportTargetCycleKey}/testresults"
            )
            // The body is a bare JSON array of items rather than a wrapped test run object.
            httpPost.entity =
                StringEntity(MAPPER.writeValueAsString(items), ContentType.APPLICATION_JSON)
            // As with the new-run sender, checking the status is left to the caller.
            createHttpClient(params).execute(httpPost)
        } else {
            null
        }
    }
}
