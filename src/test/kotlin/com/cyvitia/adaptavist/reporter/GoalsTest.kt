package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** One test a goal's job, each run through the Mojo against the stand-in. */
class GoalsTest : GoalTestSupport() {

    private val datahub get() = """"apiURL": "$url/datahub", "user": "datahub", "password": "datahub-secret""""

    @Test
    fun `sendReport JUNIT5 creates a run with the results of known test cases`() {
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleName": "Nightly"}""")
        // PRJ-T404 is not a stored test case, so the assertion below expects only the two known
        // keys.
        junitReport("PRJ-T1" to "Passed", "PRJ-T2" to "Failed", "PRJ-T404" to "Passed")

        run(AdaptavistSendReport())

        // The run is PRJ-C2 because PRJ-C1 already exists and newKey starts at one run plus one.
        val created = run("PRJ-C2")
        assertEquals("Nightly", created["name"].asText())
        assertEquals(listOf("PRJ-T1" to "Pass", "PRJ-T2" to "Fail"), items(created))
    }

    @Test
    fun `sendReport ALLURE reads result files whose name holds a key, with steps and failure details`() {
        // ${'$'} stops Kotlin interpolation, so the config holds the Maven expression
        // ${project.build.directory}. The goal expands it to dir/target, the build directory
        // GoalTestSupport.run sets.
        config(""""reportSource": {"type": "ALLURE", "reportsDirectory": "${'$'}{project.build.directory}/allure-results"},
            "reportTarget": {"executionSteps": true}""")
        val results = File(dir, "target/allure-results").apply { mkdirs() }
        File(results, "1-result.json").writeText("""{"name": "PRJ-T2 logout", "fullName": "LogoutTest.logout", "status": "failed",
            "labels": [{"name": "host", "value": "agent-1"}], "start": 1000, "stop": 3500,
            "statusDetails": {"known": false, "muted": true, "flaky": true, "message": "expected 1\nbut 2", "trace": "at Logout"},
            "steps": [{"name": "open page", "status": "passed"}, {"name": "press logout", "status": "failed"}]}""")
        // This result has no key in its name, and the next file is a container rather than a
        // result; the single() below shows that both are skipped.
        File(results, "2-result.json").writeText("""{"name": "no key here", "status": "passed", "labels": []}""")
        File(results, "3-container.json").writeText("""{"children": []}""")

        run(AdaptavistSendReport())

        val item = run("PRJ-C2")["items"].single()
        assertEquals("PRJ-T2", item["testCaseKey"].asText())
        // 3500 stop minus 1000 start gives 2500.
        assertEquals(2500, item["executionTime"].asLong())
        val comment = item["comment"].asText()
        // With executionSteps on, the step table opens the comment ahead of the other details.
        assertTrue(comment.startsWith("<b>Steps:</b><br><table><tr><td>open page</td><td>passed</td></tr>"), comment)
        // The checks cover the fullName, each label, each statusDetails flag and the message with
        // its newline turned into <br>.
        listOf("<b>LogoutTest.logout</b>", "<b>host:</b> agent-1", "<b>known:</b> false", "<b>muted:</b> true",
            "<b>flacky:</b> true", "expected 1<br>but 2").forEach { assertTrue(comment.contains(it), "$it in $comment") }
    }

    @Test
    fun `sendReport CYPRESS reads the tests of nested suites with the failure message`() {
        config(""""reportSource": {"type": "CYPRESS"}""")
        val results = File(dir, "cypress/results").apply { mkdirs() }
        // The top suite has no tests, so both items come from the nested auth suite.
        File(results, "run.json").writeText("""{"suites": {"tests": [], "suites": [{"title": "auth", "tests": [
            {"uuid": "1", "title": "login", "fullTitle": "auth PRJ-T1 login", "state": "passed"},
            {"uuid": "2", "title": "logout", "fullTitle": "auth PRJ-T2 logout", "state": "failed", "err": {"message": "no button\nfound"}}]}]}}""")

        run(AdaptavistSendReport())

        val created = run("PRJ-C2")
        assertEquals(listOf("PRJ-T1" to "Pass", "PRJ-T2" to "Fail"), items(created))
        // The comment is the bold fullTitle, a blank line, then the error message with its newline
        // as <br>.
        assertEquals("<b>auth PRJ-T2 logout</b><br><br><b>message:</b> no button<br>found<br><br>", created["items"][1]["comment"].asText())
    }

    @Test
    fun `sendReport with a cycle key appends the results to that run`() {
        // A cycleKey sends the results into an existing run instead of creating one.
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleKey": "PRJ-C1"}""")
        junitReport("PRJ-T2" to "Failed")

        run(AdaptavistSendReport())

        // The run count staying at 1 shows no run was created; PRJ-C1 already held PRJ-T1 as Pass,
        // and the new result follows it.
        assertEquals(1, runs().size)
        assertEquals(listOf("PRJ-T1" to "Pass", "PRJ-T2" to "Fail"), items(run("PRJ-C1")))
    }

    @Test
    fun `sendReport with replaceExistingCycles replaces the plan's runs of the same name or of the regex`() {
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleName": "Nightly",
            "testPlan": {"key": "PRJ-P1", "replaceExistingCycles": true}}""")
        junitReport("PRJ-T1" to "Passed")

        run(AdaptavistSendReport())
        // After the first call, the plan lists only the new run, so any earlier run named Nightly
        // is no longer linked to it.
        assertEquals(listOf("PRJ-C2"), plan("PRJ-P1")["testRuns"].map { it.asText() })

        // The property overrides the cycle name from the file. The regex Night.* matches the
        // Nightly run just made, so PRJ-C3 replaces PRJ-C2 even though the names differ.
        run(AdaptavistSendReport(), "reportTargetCycleName" to "Weekly", "reportTargetTestPlanReplaceExistCyclesRegex" to "Night.*")
        assertEquals(listOf("PRJ-C3"), plan("PRJ-P1")["testRuns"].map { it.asText() })
        assertEquals("Weekly", run("PRJ-C3")["name"].asText())
        assertEquals("/plans", plan("PRJ-P1")["folder"].asText())
    }

    @Test
    fun `testDistr puts the datahub distributive into each result, ci and stand read from an existing cycle`() {
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"testDistr": {"enable": true, $datahub, "ci": "CI00001", "stand": "IFT"}}""")
        junitReport("PRJ-T1" to "Passed")
        run(AdaptavistSendReport())
        // The first call gives ci and stand in the config and creates a new run that carries the
        // distributive name.
        assertEquals("app-1.2.3", run("PRJ-C2")["items"][0]["customFields"]["Дистрибутив"].asText())

        // This call gives no ci or stand, so they come from the custom fields of cycle PRJ-C1; the
        // result becomes item 1, after the stored one.
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleKey": "PRJ-C1", "testDistr": {"enable": true, $datahub}}""")
        run(AdaptavistSendReport())
        assertEquals("app-1.2.3", run("PRJ-C1")["items"][1]["customFields"]["Дистрибутив"].asText())

        (run("PRJ-C1")["customFields"] as ObjectNode).remove("КЭ ФП")
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleKey": "PRJ-C1", "testDistr": {"enable": true, $datahub, "ci": "CI00001"}}""")
        run(AdaptavistSendReport())
        assertEquals("app-1.2.3", run("PRJ-C1")["items"][2]["customFields"]["Дистрибутив"].asText())
    }

    @Test
    fun `distrFromELK puts the nexus_url of the newest matching document into the results of a cycle`() {
        // Writes the config with the given ELK auth hash, reporting into the existing cycle
        // PRJ-C1.
        val elk = { hash: String -> config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleKey": "PRJ-C1", "distrFromELK": {"enable": true,
            "elkUrl": "$url/elk/_msearch", "elkAuthHash": "$hash", "elkIndex": "deploys"}}""") }
        elk("ZWxrOmVsay1zZWNyZXQ=")
        junitReport("PRJ-T2" to "Passed")

        run(AdaptavistSendReport())

        val distr = { item: Int -> run("PRJ-C1")["items"][item]["customFields"]["Дистрибутив"].asText() }
        // Index 1 because PRJ-C1 already holds one item before this result.
        assertEquals("https://nexus.example/app-1.2.3.zip", distr(1))

        (standIn.state["elk"]["deploys"] as ArrayNode).addObject().put("@timestamp", "2026-12-03T10:00:00Z").put("ci_fp", "CI00001").put("stand_name", "IFT")
        // The added document matches the same ci and stand, has the latest timestamp and no
        // nexus_url. It sorts first, so the goal writes not found.
        run(AdaptavistSendReport())
        assertEquals("not found", distr(2))

        elk("d3Jvbmc=")
        run(AdaptavistSendReport())
        assertEquals("", distr(3))
    }

    @Test
    fun `actionsAfterReportSend updates the custom fields of the reported test cases`() {
        config(""""reportSource": {"type": "JUNIT5"},
            "actionsAfterReportSend": {"updateCustomFields": [{"name": "Story points", "value": "8"}, {"name": "Reviewed", "value": "yes"}]}""")
        junitReport("PRJ-T1" to "Passed")

        run(AdaptavistSendReport())

        val fields = testCase("PRJ-T1")["customFields"]
        // The value "8" from the config is stored as a JSON number, so the goal converts values
        // for numeric fields.
        assertTrue(fields["Story points"].isNumber)
        assertEquals(8, fields["Story points"].asInt())
        assertEquals("yes", fields["Reviewed"].asText())
        // PRJ-T2 is not in the report, so it keeps its stored value 1.
        assertEquals(1, testCase("PRJ-T2")["customFields"]["Story points"].asInt())
    }

    @Test
    fun `cleanSourceReports deletes the report files`() {
        config(""""reportSource": {"type": "JUNIT5"}""")
        junitReport("PRJ-T1" to "Passed")

        // The reports getter calls mkdirs, so listFiles sees an existing, now empty directory
        // instead of returning null.
        run(AdaptavistClean())

        assertEquals(0, reports.listFiles()!!.size)
    }

    @Test
    fun `createTestPlan creates a plan once, writes the plan file and the key into the config`() {
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"testDistr": {"enable": true, $datahub, "ci": "CI00001",
            "stand": "IFT", "FPFieldAdapta": "FP"}}, "createTestPlan": {"name": "Release 2", "status": "Approved",
            "createdPlanFile": "${'$'}{project.build.directory}/plan.json"}""")

        run(AdaptavistCreateTestPlan())
        // The second call finds the plan file already written and creates nothing.
        run(AdaptavistCreateTestPlan())

        assertEquals(listOf("PRJ-P1", "PRJ-P2"), standIn.state["testPlans"].map { it["key"].asText() })
        assertEquals("Release 2", plan("PRJ-P2")["name"].asText())
        assertEquals("PRJ-P2", MAPPER.readTree(File(dir, "target/plan.json"))["key"].asText())
        val written = MAPPER.readTree(configFile)["reportTarget"]
        assertEquals("PRJ-P2", written["testPlan"]["key"].asText())
        // Rewriting the config with the plan key keeps the other reportTarget settings.
        assertEquals("FP", written["testDistr"]["FPFieldAdapta"].asText())

        junitReport("PRJ-T1" to "Passed")
        run(AdaptavistSendReport())
        // The next report attaches its run to the plan whose key was written into the config.
        assertEquals(listOf("PRJ-C2"), plan("PRJ-P2")["testRuns"].map { it.asText() })

        File(dir, "target/plan.json").delete()
        // With the plan file gone the goal runs again, under a different name taken from the
        // property.
        run(AdaptavistCreateTestPlan(), "createTestPlanName" to "Release 1")
        assertEquals(2, standIn.state["testPlans"].size())
        // The plan count stays at 2 and the config now points to PRJ-P1, so this run led to the
        // existing plan instead of creating one.
        assertEquals("PRJ-P1", MAPPER.readTree(configFile)["reportTarget"]["testPlan"]["key"].asText())
    }

    @Test
    fun `createTestCycle creates a run holding the test cases the query finds`() {
        config(""""reportSource": {"type": "JUNIT5"}, "reportTarget": {"cycleName": "Approved cases"},
            "createTestCycle": {"testCaseQuery": "projectKey = 'PRJ' AND status = 'Approved'"}""")

        run(AdaptavistCreateTestCycle())

        assertEquals(listOf("PRJ-T1", "PRJ-T2"), run("PRJ-C2")["items"].map { it["testCaseKey"].asText() })
    }

    @Test
    fun `updateCustomFieldsByPlan updates the test cases of the runs of matching plans`() {
        config(""""reportSource": {"type": "JUNIT5"}, "updTestCasesByPlan": {"searchPlanQuery": "projectKey = 'PRJ'",
            "filterNameRegex": "Release", "customFieldsValues": [{"name": "Owner", "value": "lead"}]}""")

        run(AdaptavistUpdateCustomFieldsByPlan())

        assertEquals("lead", testCase("PRJ-T1")["customFields"]["Owner"].asText())
        // PRJ-T2 keeps its stored Owner, so the filterNameRegex left out a plan or run that
        // reaches it.
        assertEquals("qa", testCase("PRJ-T2")["customFields"]["Owner"].asText())
    }
}
