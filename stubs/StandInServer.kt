/*
 * Stand-in, for tests and tries only: one small HTTP server in place of the three servers the plugin
 * talks to and that can't be had here - Jira's test-management REST API (…/rest/atm/1.0), the
 * datahub API that names a distributive, and an Elasticsearch multi-search endpoint (…/_msearch).
 * It serves only what the plugin calls, from its own data (see stubs/stand-in-data.json), and keeps
 * what the plugin sends, so it can be read back from its GET endpoints or from [StandInServer.state].
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.cyvitia.adaptavist.reporter.stubs.StandInServer -Dexec.args="8089 stubs/stand-in-data.json"
 */
package com.cyvitia.adaptavist.reporter.stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

private val JSON = jacksonObjectMapper()

/** An answer: HTTP status and body (JSON node or plain text). */
private class Answer(val status: Int, val body: Any? = null)

class StandInServer(val state: ObjectNode) {

    private lateinit var server: HttpServer

    /** Starts on 127.0.0.1:[port] (0 takes a free one) and returns the port. */
    fun start(port: Int): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(UTF_8)
        println("stand-in: $method ${exchange.requestURI} $body")
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val answer = try {
            synchronized(state) {
                when {
                    path.contains("/rest/atm/1.0/") ->
                        if (auth != basic(state["user"].asText(), state["password"].asText())) Answer(401, "Unauthorized")
                        else only(jira(method, path.substringAfter("/rest/atm/1.0/"), query, body), query["fields"])
                    method == "POST" && path.endsWith("/_msearch") ->
                        if (auth != "Basic ${state["elkAuthHash"]?.asText()}") Answer(401, JSON.createObjectNode().put("status", 401).put("error", "unauthorized"))
                        else Answer(200, elk(body))
                    method == "GET" && query.containsKey("tool") -> datahub(query, auth)
                    else -> Answer(404, "No such endpoint")
                }
            }
        } catch (e: IllegalArgumentException) {
            Answer(400, e.message)
        }
        val bytes = when (answer.body) {
            null -> ByteArray(0)
            is JsonNode -> JSON.writeValueAsBytes(answer.body)
            else -> answer.body.toString().toByteArray(UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", if (answer.body is JsonNode) "application/json" else "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun jira(method: String, route: String, query: Map<String, String>, body: String): Answer {
        val parts = route.trimEnd('/').split("/")
        val testCases = list("testCases")
        val testRuns = list("testRuns")
        val testPlans = list("testPlans")
        return when {
            method == "GET" && route == "testcase/search" ->
                Answer(200, JSON.createArrayNode().addAll(select(testCases, query["query"]).map { testCaseView(it) }))
            parts[0] == "testcase" && parts.size == 2 -> {
                val testCase = find(testCases, parts[1]) ?: return Answer(404, "Test case ${parts[1]} not found")
                when (method) {
                    "GET" -> Answer(200, testCaseView(testCase))
                    "PUT" -> {
                        testCase.set<JsonNode>("customFields", JSON.readTree(body)["customFields"])
                        Answer(200)
                    }
                    else -> Answer(405)
                }
            }
            method == "POST" && route == "testrun" -> {
                val run = JSON.readTree(body) as ObjectNode
                val plan = run.remove("testPlanKey")?.let { find(testPlans, it.asText()) ?: return Answer(400, "Unknown test plan $it") }
                run["items"]?.forEach { require(find(testCases, it["testCaseKey"].asText()) != null) { "Unknown test case ${it["testCaseKey"]}" } }
                val key = newKey(testRuns, run["projectKey"].asText(), "C")
                run.put("key", key)
                testRuns.add(run)
                (plan?.get("testRuns") as ArrayNode?)?.add(key)
                Answer(201, JSON.createObjectNode().put("key", key))
            }
            parts[0] == "testrun" && parts.size == 2 && method == "GET" ->
                find(testRuns, parts[1])?.let { run ->
                    val view = JSON.createObjectNode().put("key", run["key"].asText())
                        .put("name", run["name"]?.asText()).put("status", run["status"]?.asText())
                    view.set<JsonNode>("items", run["items"] ?: JSON.createArrayNode())
                    view.set<JsonNode>("customFields", run["customFields"])
                    Answer(200, view)
                } ?: Answer(404, "Test run ${parts[1]} not found")
            parts[0] == "testrun" && parts.size == 3 && parts[2] == "testresults" && method == "POST" -> {
                val run = find(testRuns, parts[1]) ?: return Answer(404, "Test run ${parts[1]} not found")
                val items = (run["items"] as ArrayNode?) ?: run.putArray("items")
                items.addAll(JSON.readTree(body) as ArrayNode)
                Answer(201, JSON.createArrayNode())
            }
            method == "POST" && route == "testplan" -> {
                val plan = JSON.readTree(body) as ObjectNode
                val key = newKey(testPlans, plan["projectKey"].asText(), "P")
                plan.put("key", key)
                plan.set<JsonNode>("testRuns", plan.remove("testRunKeys") ?: JSON.createArrayNode())
                testPlans.add(plan)
                Answer(201, JSON.createObjectNode().put("key", key))
            }
            method == "GET" && route == "testplan/search" ->
                Answer(200, JSON.createArrayNode().addAll(select(testPlans, query["query"]).map { testPlanView(it) }))
            parts[0] == "testplan" && parts.size == 2 -> {
                val plan = find(testPlans, parts[1]) ?: return Answer(404, "Test plan ${parts[1]} not found")
                when (method) {
                    "GET" -> Answer(200, testPlanView(plan))
                    "PUT" -> {
                        val update = JSON.readTree(body)
                        listOf("name", "folder", "status").forEach { field -> update[field]?.let { plan.set<JsonNode>(field, it) } ?: plan.remove(field) }
                        plan.set<JsonNode>("testRuns", update["testRuns"])
                        Answer(200)
                    }
                    else -> Answer(405)
                }
            }
            else -> Answer(404, "No such endpoint")
        }
    }

    private fun datahub(query: Map<String, String>, auth: String?): Answer {
        val user = state["datahubUser"]?.asText()
        if (user != null && auth != basic(user, state["datahubPassword"].asText())) return Answer(401, "Unauthorized")
        val distributive = list("distributives").firstOrNull { d ->
            listOf("tool", "ci", "stand").all { d[it]?.asText() == query[it] }
        } ?: return Answer(404, "No distributive for $query")
        return Answer(200, distributive["name"].asText())
    }

    /** Answers each header/query pair of an NDJSON multi-search body with that index's matching documents, newest first. */
    private fun elk(body: String): JsonNode {
        val lines = body.lines().filter { it.isNotBlank() }.map { JSON.readTree(it) }
        val responses = JSON.createArrayNode()
        for ((header, search) in lines.chunked(2).map { it[0] to it[1] }) {
            // Here a match_phrase matches only when it equals the field's whole text;
            // Elasticsearch instead matches the analyzed phrase anywhere within the field.
            val phrases = search["query"]["bool"]["must"].map { it["match_phrase"].fields().next() }
            val matches = (state["elk"]?.get(header["index"].asText()) ?: JSON.createArrayNode())
                .filter { doc -> phrases.all { (field, phrase) -> doc[field]?.asText() == phrase["query"].asText() } }
                .sortedByDescending { it["@timestamp"].asText() }
            val response = responses.addObject().put("status", 200)
            val hits = response.putObject("hits").put("total", matches.size).putArray("hits")
            matches.take(search["size"]?.asInt() ?: 10).forEach { hits.addObject().set<JsonNode>("_source", it) }
        }
        return JSON.createObjectNode().set("responses", responses)
    }

    /** Keeps only the fields that a GET names in `fields=a,b`, of an object or of each object of an array. */
    private fun only(answer: Answer, fields: String?): Answer {
        val wanted = fields?.split(",") ?: return answer
        ((answer.body as? ArrayNode)?.toList() ?: listOfNotNull(answer.body as? ObjectNode)).forEach { (it as ObjectNode).retain(wanted) }
        return answer
    }

    /** The stored items whose fields match every clause of a query such as `projectKey = "A" AND status IN ("x", "y")`. */
    private fun select(items: ArrayNode, query: String?): List<ObjectNode> {
        val clauses = query?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).orEmpty().map { clause ->
            val match = CLAUSE.matchEntire(clause.trim()) ?: throw IllegalArgumentException("Can't read query clause: $clause")
            val (field, operator, values) = match.destructured
            val accepted = VALUE.findAll(values).map { it.groupValues[1] }.toList()
            require(operator == "=" && accepted.size == 1 || operator.uppercase() == "IN" && accepted.isNotEmpty()) { "Can't read query clause: $clause" }
            field to accepted
        }
        return items.map { it as ObjectNode }.filter { item -> clauses.all { (field, accepted) -> item[field]?.asText() in accepted } }
    }

    private fun testCaseView(testCase: JsonNode) =
        JSON.createObjectNode().put("key", testCase["key"].asText()).set<ObjectNode>("customFields", testCase["customFields"] ?: JSON.createObjectNode())

    private fun testPlanView(plan: JsonNode): ObjectNode {
        val view = JSON.createObjectNode().put("key", plan["key"].asText()).put("name", plan["name"].asText())
            .put("status", plan["status"]?.asText()).put("folder", plan["folder"]?.asText())
        val runs = view.putArray("testRuns")
        plan["testRuns"]?.forEach { runKey ->
            find(list("testRuns"), runKey.asText())?.let { runs.addObject().put("key", it["key"].asText()).put("name", it["name"]?.asText()).put("status", it["status"]?.asText()) }
        }
        return view
    }

    private fun list(name: String) = (state[name] as ArrayNode?) ?: state.putArray(name)

    private fun find(items: ArrayNode, key: String) = items.firstOrNull { it["key"].asText() == key } as ObjectNode?

    private fun newKey(items: ArrayNode, projectKey: String, kind: String): String =
        generateSequence(items.size() + 1) { it + 1 }.map { "$projectKey-$kind$it" }.first { find(items, it) == null }

    companion object {
        private val CLAUSE = Regex("(\\w+)\\s*(=|IN|in)\\s*(.+)")
        private val VALUE = Regex("\"([^\"]*)\"")

        fun basic(user: String, password: String) =
            "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.ISO_8859_1))

        private fun parseQuery(rawQuery: String?): Map<String, String> = rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), UTF_8) }

        /** Args: port, data file. Serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = StandInServer(JSON.readTree(File(args[1])) as ObjectNode).start(args[0].toInt())
            println("stand-in listening on http://127.0.0.1:$port")
            Thread.currentThread().join()
        }
    }
}
