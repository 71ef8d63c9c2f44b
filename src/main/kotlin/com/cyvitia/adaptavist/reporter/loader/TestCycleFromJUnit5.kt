/*
 * Builds a test cycle from JUnit 5 listener output. Every file in the reports directory is read as
 * a JSON tree, and its "executions" array is bound to a list of TestResultJunit5ListenerDto. Each
 * entry is mapped to a TestExecutionDto, and the combined list is filtered by
 * getFilteredTestExecutionsByQuery.
 */
package com.cyvitia.adaptavist.reporter.loader

import com.fasterxml.jackson.core.type.TypeReference
import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.inner.TestExecutionDto
import com.cyvitia.adaptavist.reporter.dto.source.Status
import com.cyvitia.adaptavist.reporter.dto.source.TestResultJunit5ListenerDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.getFilteredTestExecutionsByQuery
import com.cyvitia.adaptavist.reporter.util.MAPPER

class TestCycleFromJUnit5(override val params: ReportParams) : TestCycle {
    override fun getTestCycle(): TestCycleDto? {
        val testExecutionList = ArrayList<TestExecutionDto>()

        val reportFiles = params.reportsDirectory.listFiles() ?: return null

        for (testResultFile in reportFiles) {

            // No file name filter is applied, so each file in the directory is expected to hold a
            // JSON object with this shape.
            val responseNode = MAPPER.readTree(testResultFile)
            val listBody = responseNode["executions"]

            val rawTestResultList: List<TestResultJunit5ListenerDto> = MAPPER.readerFor(object : TypeReference<List<TestResultJunit5ListenerDto>>() {}).readValue(listBody)

            // Destructured by position as result, test case and source. Only Status.Passed becomes
            // a pass, the test case key becomes the id, and source fills the second field.
            val testResultList = rawTestResultList.map { (result, testCase, source) ->
                val status = if (Status.Passed == result) Result.Pass else Result.Fail
                return@map TestExecutionDto(testCase.key, source, status,
                        null, null, null, null,
                        null, null, null)
            }
            testExecutionList.addAll(testResultList)
        }

        val filteredTestExecutionsByQuery = getFilteredTestExecutionsByQuery(params, testExecutionList)
        return TestCycleDto(null, filteredTestExecutionsByQuery)
    }
}
