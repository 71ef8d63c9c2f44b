/*
 * Builds a test cycle from an Allure results directory. getTestCycle reads each file whose name
 * matches the result-file pattern with the shared MAPPER and keeps only results whose name
 * contains a test case key. Each kept result becomes a TestExecutionDto with its status, start and
 * end times, duration and an HTML comment. The comment can hold a steps table and, for failures,
 * the status details. The collected list goes through getFilteredTestExecutionsByQuery and is then
 * wrapped in a TestCycleDto.
 */
package com.cyvitia.adaptavist.reporter.loader

import com.cyvitia.adaptavist.reporter.dto.inner.Result
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.dto.inner.TestExecutionDto
import com.cyvitia.adaptavist.reporter.dto.source.TestResultAllureDto
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.getFilteredTestExecutionsByQuery
import com.cyvitia.adaptavist.reporter.util.MAPPER

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern

import org.apache.commons.lang3.StringUtils

class TestCycleFromAllure(override val params: ReportParams) : TestCycle {
    override fun getTestCycle(): TestCycleDto? {

        val testExecutionList = ArrayList<TestExecutionDto>()

        // listFiles yields null when the path is not a readable directory, and then no cycle is
        // returned; an empty directory gives an empty list.
        val reportFiles =
            params.reportsDirectory.listFiles() ?: return null
        val regexFileName = Regex("-result.json\$")

        for (testResultFile in reportFiles) {
            if (!regexFileName.containsMatchIn(testResultFile.name)) {
                continue
            }

            val rawTestResult: TestResultAllureDto =
                MAPPER.readValue(testResultFile, TestResultAllureDto::class.java)
            // Positional destructuring: the order must follow the component order of
            // TestResultAllureDto, and the underscores skip the unused components.
            val (_, _, fullName, labels, name, status, _, statusDetails, start, stop, steps) = rawTestResult

            // выбираем только те тест-результаты, что содержат нужный ключ (описание тест-метода)
            val testCaseSelector = params.testCaseSelectorRegex ?: params.projectKey + "\\S+"
            // With no selector regex, the default is the project key followed by non-space
            // characters. So key PRJ and the name "login PRJ-T12 ok" give the id PRJ-T12, and
            // results with no match are skipped.
            val pattern = Pattern.compile(testCaseSelector)
            val matcher = pattern.matcher(name)
            if (!matcher.find()) {
                continue
            }
            val testCaseId = matcher.group()
            val testCaseComment = labels.firstOrNull { it.name == "testMethod" }?.value
            // Any status other than exactly "passed" counts as a failure.
            val resultStatus = if ("passed" == status) Result.Pass else Result.Fail
            var comment: String? = null
            val actualStartDate = start?.let { convertMillisToStringDate(it) }
            val actualEndDate = stop?.let { convertMillisToStringDate(it) }
            // Duration is in milliseconds: start 1000 and stop 3500 give 2500. It stays null
            // unless both ends are known.
            val executionTime = if (stop != null && start != null) stop - start else null
            if (params.reportTargetExecutionSteps) {
                if (!steps.isNullOrEmpty()) {
                    val stepsComment = StringBuilder()
                    stepsComment.append("<b>Steps:</b><br>").append("<table>")
                    for (step in steps) {
                        stepsComment.append("<tr><td>" + step.name + "</td><td>" + step.status + "</td></tr>")
                    }
                    stepsComment.append("</table><br>")
                    comment = stepsComment.toString()
                }
            }
            // Failure details are appended after any steps table, so a failing result with steps
            // carries both parts.
            if (resultStatus == Result.Fail && statusDetails != null) {
                val sb = StringBuilder()
                if (fullName != null) {
                    sb.append("<b>" + fullName + "</b><br><br>")
                } else {
                    sb.append("<b>$name</b><br><br>")
                }
                labels.firstOrNull { it.name == "host" }?.value?.let { sb.append("<b>host:</b> $it<br>") }
                sb.append("<b>known:</b> ${statusDetails.isKnown}<br>")
                sb.append("<b>muted:</b> ${statusDetails.isMuted}<br>")
                sb.append("<b>flacky:</b> ${statusDetails.isFlaky}<br><br>")
                sb.append("<b>message:</b> " + StringUtils.replace(statusDetails.message, "\n", "<br>") + "<br><br>")
                sb.append("<b>trace:</b><br>" + StringUtils.replace(statusDetails.trace, "\n", "<br>"))
                comment = comment?.plus(sb.toString()) ?: sb.toString()
            }
            val testExecutionDto = TestExecutionDto(testCaseId, testCaseComment, resultStatus,
                    null, null, null,
                    comment, actualStartDate, actualEndDate, executionTime)
            testExecutionList.add(testExecutionDto)
        }

        val filteredTestExecutionsByQuery = getFilteredTestExecutionsByQuery(params, testExecutionList)
        return TestCycleDto(null, filteredTestExecutionsByQuery)
    }

    /**
     * Formats epoch milliseconds as an ISO offset date-time in the JVM default zone, so 0 under
     * UTC gives 1970-01-01T00:00:00Z.
     */
    private fun convertMillisToStringDate(millis: Long): String {
        val instant: Instant = Instant.ofEpochMilli(millis)
        return instant.atZone(ZoneId.systemDefault())
            .toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
