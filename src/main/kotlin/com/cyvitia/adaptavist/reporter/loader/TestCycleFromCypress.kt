/*
 * Builds a test cycle from Cypress JSON reports. getTestCycle parses each .json file in the
 * reports directory with the shared MAPPER and walks its suites and their tests. Every test whose
 * full title contains a test case key becomes a TestExecutionDto. Failed tests with an error
 * message get an HTML comment, and no times are recorded. The gathered list is filtered by
 * getFilteredTestExecutionsByQuery and wrapped in a TestCycleDto.
 */
package com.cyvitia.adaptavist.reporter.loader

import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.inner.TestExecutionDto
import com.cyvitia.adaptavist.reporter.dto.source.TestResultCypressDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.getFilteredTestExecutionsByQuery
import com.cyvitia.adaptavist.reporter.util.MAPPER

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.apache.commons.lang3.StringUtils

class TestCycleFromCypress(override val params: ReportParams) : TestCycle {
    override fun getTestCycle(): TestCycleDto? {
        val testExecutionList = ArrayList<TestExecutionDto>()

        // A null from listFiles, such as for a path that is not a directory, makes the method
        // return null.
        val reportFiles =
            params.reportsDirectory.listFiles() ?: return null

        for (testResultFile in reportFiles) {
            val fileName = testResultFile.name
            // a name without a dot is taken whole, so it never equals ".json"
            val fileExtension = fileName.substring(fileName.lastIndexOf('.').coerceAtLeast(0))
            if (".json" != fileExtension) {
                continue
            }
            val rawTestResult: TestResultCypressDto =
                MAPPER.readValue(testResultFile, TestResultCypressDto::class.java)

            // выбираем только те тест-результаты, что содержат нужный ключ (описание тест-метода)
            val testCaseSelector = params.testCaseSelectorRegex ?: params.projectKey + "\\S+"
            // The selector defaults to the project key plus non-space characters, so the first
            // such run found in the full title becomes the test case id.
            val pattern = Pattern.compile(testCaseSelector)

            // Missing nested suites are treated as empty, so such a report adds no executions.
            for (suite in rawTestResult.suites.suites.orEmpty()) {
                for (test in suite.tests) {
                    val matcher: Matcher = pattern.matcher(test.fullTitle)
                    if (!matcher.find()) {
                        continue
                    }
                    val testCaseId: String = matcher.group()
                    // Only the state "passed" counts as a pass; every other state is a failure.
                    val resultStatus = if ("passed"  == test.state) Result.Pass else Result.Fail
                    var comment: String? = null
                    if (resultStatus == Result.Fail) {
                        if (test.err?.message != null) {
                            val sb = StringBuilder()
                            sb.append("<b>").append(test.fullTitle).append("</b><br><br>")
                            sb.append("<b>message:</b> ")
                                .append(StringUtils.replace(test.err.message, "\n", "<br>")).append("<br><br>")
                            comment = sb.toString()
                        }
                    }
                    // The test title fills the second field, while start, end and duration stay
                    // null.
                    val testExecutionDto = TestExecutionDto(testCaseId, test.title, resultStatus,
                            null, null, null,
                            comment, null, null, null)
                    testExecutionList.add(testExecutionDto)
                }
            }
        }

        val filteredTestExecutionsByQuery = getFilteredTestExecutionsByQuery(params, testExecutionList)
        return TestCycleDto(null, filteredTestExecutionsByQuery)
    }
}
