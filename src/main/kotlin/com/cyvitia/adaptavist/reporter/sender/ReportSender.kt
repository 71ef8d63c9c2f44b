package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import org.apache.http.HttpResponse

/**
 * Sender of test cycle
 *
 */
interface ReportSender {
    /**
     * Connection and target settings shared by every sender; implementations read all request data
     * from here.
     */
    val params: ReportParams

    /**
     * Send report and return response
     *
     * @return the response received from remote server.
     */
    fun sendReport(testCycle: TestCycleDto): HttpResponse?
}

/**
 * Factory method for ReportSender
 *
 * @return ReportSender object
 */
fun reportSenderFactory(params: ReportParams): ReportSender {
    // A null or empty cycle key means a new run is created; any other key adds results to that
    // cycle.
    return if (params.reportTargetCycleKey.isNullOrEmpty()) {
        ReportSenderAsTestRun(params)
    } else {
        ReportSenderToExistingTestCycle(params)
    }
}
