package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.stubs.StandInServer
import com.cyvitia.adaptavist.reporter.testcase.customfields.TESTCASE_CACHE
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.maven.model.Build
import org.apache.maven.project.MavenProject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs goals as Maven does, against the stand-in of stubs/ started on a free port of 127.0.0.1
 * with a fresh copy of stubs/stand-in-data.json.
 */
abstract class GoalTestSupport {

    /**
     * JUnit gives each test a new directory, so files from one test never reach another.
     */
    @TempDir
    lateinit var dir: File
    lateinit var standIn: StandInServer
    lateinit var url: String

    val configFile get() = File(dir, "adaptavist-config.json")
    /**
     * The getter creates the directory on every access, so tests can write a report before any
     * goal runs.
     */
    val reports get() = File(dir, "target/adaptavist-reports").apply { mkdirs() }

    @BeforeEach
    fun startStandIn() {
        // TESTCASE_CACHE is global and uses putIfAbsent, so without clearing it, test cases cached
        // by an earlier test would pass the next test's filter.
        TESTCASE_CACHE.clear()
        // Reading the data file again for each test undoes changes a goal made to the state.
        standIn = StandInServer(MAPPER.readTree(File("stubs/stand-in-data.json")) as ObjectNode)
        // Port 0 lets start pick a free port, and the returned port is built into url.
        url = "http://127.0.0.1:${standIn.start(0)}"
    }

    @AfterEach
    fun stopStandIn() = standIn.stop()

    /** Writes adaptavist-config.json: the stand-in's Jira and credentials, then [sections]. */
    fun config(sections: String, password: String = "secret") = configFile.writeText(
        """{"jiraUrl": "$url/jira", "user": "reporter", "password": "$password", "projectKey": "PRJ", $sections}"""
    )

    /** Writes a JUnit5 listener report with the given (test case key, result) pairs. */
    fun junitReport(vararg results: Pair<String, String>) = File(reports, "report.json").writeText(
        MAPPER.writeValueAsString(mapOf("executions" to results.map { (key, result) ->
            mapOf("result" to result, "testCase" to mapOf("key" to key), "source" to "$key test")
        }))
    )

    /** Executes a goal: sets its @Parameter fields of Properties and the plugin context's project. */
    fun run(mojo: Properties, vararg fields: Pair<String, Any?>, projectProperties: Map<String, String> = emptyMap()) {
        (listOf("configFile" to configFile) + fields).forEach { (name, value) ->
            Properties::class.java.getDeclaredField(name).apply { isAccessible = true }.set(mojo, value)
        }
        val project = MavenProject()
        project.file = File(dir, "pom.xml")
        // With the build directory at dir/target, ${project.build.directory} in a config resolves
        // inside the temp directory.
        project.model.build = Build().apply { directory = File(dir, "target").path; scriptSourceDirectory = "scripts" }
        projectProperties.forEach { (key, value) -> project.properties.setProperty(key, value) }
        mojo.pluginContext = mutableMapOf<Any?, Any?>("project" to project)
        mojo.execute()
    }

    fun runs(): List<JsonNode> = standIn.state["testRuns"].toList()

    fun run(key: String): JsonNode = runs().first { it["key"].asText() == key }

    fun plan(key: String): JsonNode = standIn.state["testPlans"].first { it["key"].asText() == key }

    fun testCase(key: String): JsonNode = standIn.state["testCases"].first { it["key"].asText() == key }

    /** (testCaseKey, status) of each item of a stored run. */
    fun items(run: JsonNode) = run["items"].map { it["testCaseKey"].asText() to it["status"].asText() }
}
