package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.dto.config.ReportSourceType
import com.fasterxml.jackson.databind.node.ArrayNode
import org.apache.maven.plugin.MojoFailureException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

/** The rules, branches and error paths the goals rest on. */
class RulesTest {

    @Nested
    inner class Parameters : GoalTestSupport() {

        @Test
        fun `a property wins over the config file, and project variables expand`() {
            // The postfix mixes a project expression with a project property, and both are
            // expanded before the name is sent.
            config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleName": "From file", "cycleNamePostfix": " ${'$'}{project.build.scriptSourceDirectory} ${'$'}{build.label}"}""")
            junitReport("PRJ-T1" to "Passed")

            run(AdaptavistSendReport(), "reportTargetCycleName" to "From property", projectProperties = mapOf("build.label" to "#42"))

            // The property replaces the file's cycleName, and the postfix still applies: "From
            // property", then " scripts" from the scriptSourceDirectory that GoalTestSupport sets,
            // then " #42".
            assertEquals("From property scripts #42", run("PRJ-C2")["name"].asText())
        }

        @Test
        fun `an unknown variable fails the goal`() {
            config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleName": "${'$'}{no.such.name}"}""")

            val error = assertThrows<MojoFailureException> { run(AdaptavistSendReport()) }

            // An expression with no matching project variable fails the goal instead of staying as
            // literal text.
            assertTrue(error.message!!.contains("value for parameter 'no.such.name' not found"), error.message)
        }

        @Test
        fun `without a config file only adaptavist enabled runs the goal`() {
            junitReport("PRJ-T1" to "Passed")
            val properties = arrayOf("jiraUrl" to "$url/jira", "user" to "reporter", "password" to "secret",
                "projectKey" to "PRJ", "reportSourceType" to ReportSourceType.JUNIT5)

            // No config file exists, so the parameters come only from the fields. Without
            // adaptavist.enabled nothing is sent, and the count stays at the one stored run.
            run(AdaptavistSendReport(), *properties)
            assertEquals(1, runs().size)

            // The value TRUE in upper case still counts as enabled.
            run(AdaptavistSendReport(), *properties, projectProperties = mapOf("adaptavist.enabled" to "TRUE"))
            assertEquals(listOf("PRJ-T1" to "Pass"), items(run("PRJ-C2")))
        }

        @Test
        fun `a missing required parameter fails with its message`() {
            configFile.writeText("""{"jiraUrl": "$url/jira", "user": "reporter", "password": "secret", "reportSource": {"type": "JUNIT5"}}""")

            val error = assertThrows<MojoFailureException> { run(AdaptavistSendReport()) }

            // A config without projectKey fails before any request, naming the parameter.
            assertEquals("Param projectKey must not be empty", error.message)
        }
    }

    @Nested
    inner class QueryFilter : GoalTestSupport() {

        @Test
        fun `the query filter is added with single quotes turned double`() {
            config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"queryFilter": "status = 'Approved'"}""")
            junitReport("PRJ-T1" to "Passed", "PRJ-T3" to "Passed")

            run(AdaptavistSendReport())

            // Only PRJ-T1 passes the status filter, so PRJ-T3 gets no item.
            assertEquals(listOf("PRJ-T1" to "Pass"), items(run("PRJ-C2")))
        }

        @Test
        fun `multiProjectTestCases finds the cases of each project, and a filter lacking projectKey fails`() {
            (standIn.state["testCases"] as ArrayNode).addObject().put("key", "OTH-T1").put("projectKey", "OTH")
            // The OTH case is added to the stored data first, so the per-project search can find
            // it.
            config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"multiProjectTestCases": true}""")
            junitReport("PRJ-T1" to "Passed", "OTH-T1" to "Failed")
            run(AdaptavistSendReport())
            assertEquals(listOf("PRJ-T1" to "Pass", "OTH-T1" to "Fail"), items(run("PRJ-C2")))

            config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"multiProjectTestCases": true, "queryFilter": "status = 'Approved'"}""")

            val error = assertThrows<MojoFailureException> { run(AdaptavistSendReport()) }

            // With multiProjectTestCases, a queryFilter that names no projectKey is refused.
            assertTrue(error.message!!.contains("MUST use projectKey(s) in queryFilter"), error.message)
        }

        @Test
        fun `the selector regex picks the test case key`() {
            // The selector regex takes the key from inside the brackets of fullTitle.
            config(""""reportSource": {"type": "CYPRESS", "testCaseSelectorRegex": "PRJ-T\\d+"}""")
            val results = File(dir, "cypress/results").apply { mkdirs() }
            File(results, "run.json").writeText("""{"suites": {"tests": [], "suites": [{"tests": [
                {"uuid": "1", "title": "login", "fullTitle": "[PRJ-T1] login", "state": "passed"}]}]}}""")

            run(AdaptavistSendReport())

            assertEquals(listOf("PRJ-T1" to "Pass"), items(run("PRJ-C2")))
        }
    }

    @Nested
    inner class ServerAnswers : GoalTestSupport() {

        @Test
        fun `a wrong password fails the goal with the status`() {
            config(""""reportSource": {"type": "JUNIT5"}""", password = "wrong")
            junitReport("PRJ-T1" to "Passed")

            val error = assertThrows<MojoFailureException> { run(AdaptavistSendReport()) }

            assertTrue(error.message!!.contains("status code is 401"), error.message)
        }

        @Test
        fun `a text value for a NUMBER custom field fails the goal`() {
            config(""""reportSource": {"type": "JUNIT5"}, "updTestCasesByPlan": {"customFieldsValues": [{"name": "Story points", "value": "many"}]}""")

            val error = assertThrows<MojoFailureException> { run(AdaptavistUpdateCustomFieldsByPlan()) }

            assertTrue(error.message!!.contains("Can't set value 'many' to 'Story points' field"), error.message)
            // The stored value 3 is unchanged, so the failing goal wrote nothing to PRJ-T1.
            assertEquals(3, testCase("PRJ-T1")["customFields"]["Story points"].asInt())
        }
    }
}
