package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.distr.setDistrExecutionCustomFields
import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.target.ItemDto
import com.cyvitia.adaptavist.reporter.dto.target.Status
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.createHttpPostReporter

import org.apache.http.HttpResponse
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

class ReportSenderToExistingTestCycle(override val params: ReportParams) : ReportSender {

    /**
     * Returns null without any HTTP call when the cycle has no items.
     */
    override fun sendReport(testCycle: TestCycleDto): HttpResponse? {
        if (testCycle.items.isNotEmpty()) {
            // fill execution custom fields from distribution data before building the items
            if(params.testDistrConfig!=null && params.reportTargetCycleKey!=null) {
                // Runs before mapping because the items copy reportTargetExecutionCustomFields.
                // Skipped when there is no cycle key.
                setDistrExecutionCustomFields(params, params.reportTargetCycleKey!!)
            }

            // Item values override the report-wide defaults only when non-null; every non-Pass
            // result becomes Fail.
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

            // Only the item list is posted to the existing run; with a null cycle key the path
            // holds the text "null".
            val httpPost = createHttpPostReporter(params, "/rest/atm/1.0/testrun/${params.reportTargetCycleKey}/testresults")
            httpPost.entity = StringEntity(MAPPER.writeValueAsString(items), ContentType.APPLICATION_JSON)
            return createHttpClient(params).execute(httpPost)
        }
        return null
    }

}
