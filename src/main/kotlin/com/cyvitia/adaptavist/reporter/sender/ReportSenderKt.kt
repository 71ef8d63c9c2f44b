package com.cyvitia.adaptavist.reporter.sender

import com.cyvitia.adaptavist.reporter.util.ReportParams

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
