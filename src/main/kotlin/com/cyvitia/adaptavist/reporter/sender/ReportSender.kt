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
