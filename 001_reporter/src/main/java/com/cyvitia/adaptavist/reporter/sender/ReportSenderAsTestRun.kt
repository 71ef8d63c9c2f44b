package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.distr.setDistrExecutionCustomFields
import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.target.ItemDto
import com.cyvitia.adaptavist.reporter.dto.target.Status
import com.cyvitia.adaptavist.reporter.dto.target.TestRunDto
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter

import org.apache.http.HttpResponse
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

class ReportSenderAsTestRun(override val params: ReportParams) : ReportSender {

    /**
     * Returns null without any HTTP call when the cycle has no items; otherwise returns the raw
     * response without checking its status.
     */
    override fun sendReport(testCycle: TestCycleDto): HttpResponse? {
        if (testCycle.items.isNotEmpty()) {
            // A null postfix adds nothing, so the name is the cycle name alone.
            val testRunName = params.reportTargetCycleName + (params.reportTargetCycleNamePostfix ?: "")
            val projectKey = params.projectKey
            val planKey = params.reportTargetTestPlanKey
            val testCycleFolder = params.reportTargetCycleFolder

            // fill execution custom fields from distribution data before building the items
            if(params.testDistrConfig!=null) {
                // Must run before the items are mapped, because each item reads
                // reportTargetExecutionCustomFields at map time.
                setDistrExecutionCustomFields(params)
            }

            // Per-item environment, assignee and executor win; the report-wide params fill in only
            // when the item value is null. Any result other than Pass is sent as Fail.
            val items = testCycle.items.map {
                ItemDto(testCaseKey = it.testCaseKey,
                        status = if (it.status == Result.Pass) Status.Pass else Status.Fail,
                        environment = it.environment ?: params.reportTargetExecutionEnvironment,
                        comment = it.comment,
                        assignedTo = it.assignedTo ?: params.reportTargetExecutionAssignedTo,
                        executedBy = it.executedBy ?: params.reportTargetExecutionExecutedBy,
                        actualStartDate = it.actualStartDate,
                        actualEndDate = it.actualEndDate,
                        executionTime = it.executionTime,
                        customFields = params.reportTargetExecutionCustomFields,
                        version = params.reportTargetExecutionVersion)
            }


            // Replacing existing runs needs a plan key; without one the new run is added next to
            // any run of the same name.
            if (planKey!=null && params.reportTargetTestPlanReplaceExistCycles) {
                removeExistedTestRun(params, planKey, testRunName)
            }
            // The whole cycle, items included, goes in one request, so the run and its results are
            // created together.
            val testRun = TestRunDto(projectKey = projectKey,
                planKey = planKey,
                name = testRunName,
                items = items,
                customFields = params.reportTargetCycleCustomFields,
                status = params.reportTargetStatus,
                iteration = params.reportTargetIteration,
                version = params.reportTargetVersion,
                folder = testCycleFolder,
                issueKey = params.reportTargetIssueKey,
                owner = params.reportTargetOwner)

            val httpPost = createHttpPostReporter(params, "/rest/atm/1.0/testrun")
            httpPost.entity = StringEntity(MAPPER.writeValueAsString(testRun), ContentType.APPLICATION_JSON)
            return createHttpClient(params).execute(httpPost)
        }
        return null
    }

}
