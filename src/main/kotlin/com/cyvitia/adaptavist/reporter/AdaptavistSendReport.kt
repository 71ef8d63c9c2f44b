/*
 * Sends a test cycle to Jira through the Adaptavist API and can then update test case custom
 * fields. testCycleFactory supplies a loader whose getTestCycle may return null, and then nothing
 * is sent. reportSenderFactory supplies the sender, and a null response skips every check below.
 * The custom field update runs only after the server has accepted the report.
 */
package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.loader.testCycleFactory
import com.cyvitia.adaptavist.reporter.sender.reportSenderFactory
import com.cyvitia.adaptavist.reporter.testcase.customfields.updateTestCasesCustomFields
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import java.util.Arrays
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugins.annotations.Mojo

/**
 * Mojo for sending report to JIRA via Adaptavist. Report will be converted to REST API DTO and sent to JIRA.
 */
@Mojo(name = "sendReport")
class AdaptavistSendReport : Properties() {

    override fun doOperation(params: ReportParams) {
        testCycleFactory(params)
                .getTestCycle()
                ?.let { testCycle ->
                    reportSenderFactory(params).sendReport(testCycle)
                            ?.also {
                                // Status code and headers go to debug level, and the body goes to
                                // info level.
                                val responseCode = it.statusLine.statusCode
                                log.debug("HTTP response code: $responseCode")
                                log.debug("HTTP HEADERS:" + Arrays.toString(it.allHeaders))

                                log.info("Response form server: ${getResponseMessage(it)}")
                                // Both 200 and 201 are treated as success, and any other code
                                // stops the goal before custom fields are touched.
                                if (responseCode != 200 && responseCode != 201) {
                                    throw MojoExecutionException("Server ${params.jiraUrl} responded with code: $responseCode")
                                }

                                val customFields = params.actionsAfterReportSendUpdateCustomFields
                                if (customFields != null ) {
                                    // Each item's test case key is collected, one per cycle item,
                                    // so duplicate keys are passed on as they are.
                                    val testCases = testCycle.items.map { it.testCaseKey }
                                    updateTestCasesCustomFields(params, testCases, customFields)
                                }
                            }
                }
    }

}
