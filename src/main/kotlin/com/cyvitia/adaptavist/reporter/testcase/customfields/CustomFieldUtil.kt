/*
 * Merges configured custom field values into test cases and writes them back through the
 * Adaptavist REST API under the Jira base URL. The current fields of each key are first fetched
 * once into the shared TESTCASE_CACHE, then copied and merged with the configured name/value
 * pairs. A test case gets one PUT with its whole merged map only if something changed or was
 * added. Each distinct name/value assignment is then logged once with the keys it affected.
 */
package com.cyvitia.adaptavist.reporter.testcase.customfields

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType
import com.cyvitia.adaptavist.reporter.dto.config.UpdateCustomFieldConfig
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import com.cyvitia.adaptavist.reporter.util.getTestCaseCustomFieldsDtoList
import org.apache.commons.lang3.tuple.Pair
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.MojoFailureException
import java.net.URI

/**
 * Test case key to its custom fields as fetched; this file writes entries only in
 * fillTestCaseCacheIfAbsent, so a PUT does not refresh them.
 */
val TESTCASE_CACHE = HashMap<String, List<CustomFieldDto>>()
fun updateTestCasesCustomFields(
    params: ReportParams,
    testCaseKeys: List<String>,
    customFieldsConfig: List<UpdateCustomFieldConfig>
) {
    // Keyed by (field name, new value) to the test case keys that received it; used only for the
    // summary log.
    val updatedTestCases = HashMap<Pair<String, String>, MutableList<String>>()

    // Runs before any update, so a failed fetch for any key throws before a single PUT is sent.
    fillTestCaseCacheIfAbsent(params, testCaseKeys)

    for (testCaseKey in testCaseKeys) {
        val customFields = HashMap<String, Pair<JsonNodeType, String>>()
        val currentFields = TESTCASE_CACHE[testCaseKey]
        // Set inside the map lambdas, so a test case whose fields already match the config
        // triggers no PUT.
        var customFieldsChanged = false

        // copy current custom fields of the test case
        currentFields?.forEach { currFieldDto ->
            customFields[currFieldDto.name] = Pair.of(currFieldDto.jsonNodeType, currFieldDto.value)
        }

        for (configField in customFieldsConfig) {
            val newName = configField.name
            val newValue = configField.value

            // An existing field keeps its JSON type and only its value changes. For example,
            // current Env=dev and config Env=prod sets the flag and records (Env, prod) for this
            // key, while config Env=dev leaves it as it is.
            customFields.computeIfPresent(newName) { _, value ->
                if (newValue != value.right) {
                    customFieldsChanged = true
                    compute(updatedTestCases, newName, newValue, testCaseKey)
                    Pair.of(value.left, newValue)
                } else {
                    value
                }
            }

            // new custom field
            customFields.computeIfAbsent(newName) {
                // Reached only for names not already present, because the computeIfPresent above
                // never removes a key. New fields are typed STRING, so they are never parsed as
                // numbers.
                customFieldsChanged = true
                compute(updatedTestCases, newName, newValue, testCaseKey)
                Pair.of(JsonNodeType.STRING, newValue)
            }
        }
        if (customFieldsChanged) {
            sendUpdatedCustomFieldsToAdapta(params, customFields, testCaseKey)
        }
    }

    updatedTestCases.forEach {
        params.log.info("Test cases was updated: Custom field '${it.key.left}' set to '${it.key.right}' in list of testcases: ${it.value}")
    }
}

private fun compute(
    map: MutableMap<Pair<String, String>, MutableList<String>>,
    newName: String,
    newValue: String,
    testCaseKey: String
) {
    // Appends the key to the list for this exact name/value pair, creating the list on first use.
    map.compute(Pair.of(newName, newValue)) { _, listOfTestCases ->
        when (listOfTestCases) {
            null -> arrayListOf(testCaseKey)
            else -> {
                listOfTestCases.add(testCaseKey)
                listOfTestCases
            }
        }
    }
}

private fun fillTestCaseCacheIfAbsent(params: ReportParams, testCaseKeys: List<String>) {
    for (testCaseKey in testCaseKeys) {
        // If the GET throws, computeIfAbsent stores no entry, so a later call fetches that key
        // again.
        TESTCASE_CACHE.computeIfAbsent(testCaseKey) {
            val url = params.jiraUrl
            val path = "${url.path}/rest/atm/1.0/testcase/${testCaseKey}"
            // Keeps the base URL's path prefix and lets the URI constructor encode the key; the
            // fields parameter requests only the key and custom fields.
            val uri = URI(url.protocol, url.authority, path, null, null)
            val uriBuilder = URIBuilder(uri)
            uriBuilder.setParameter("fields", "key,customFields")
            val request = HttpGet(uriBuilder.build())
            request.setHeader(params.authHeader)

            createHttpClient(params).use { httpClient ->
                val response = httpClient.execute(request)
                val statusCode = response.statusLine.statusCode
                if (statusCode == HttpStatus.SC_OK) {
                    val testCase = MAPPER.readTree(response.entity.content)
                    getTestCaseCustomFieldsDtoList(testCase).second
                } else {
                    throw MojoExecutionException(
                        "Server responded with status code is ${statusCode} " +
                                "on report query filter. ${getResponseMessage(response)}"
                    )
                }
            }
        }
    }
}

/**
 * Send changes of custom fields to Jira
 *
 * @param params - jiraUrl
 * @param customFields - list of CustomFields to custom update
 * @param testCaseKey - testCaseKey
 *
 */
private fun sendUpdatedCustomFieldsToAdapta(
    params: ReportParams,
    customFields: MutableMap<String, Pair<JsonNodeType, String>>,
    testCaseKey: String
) {
    val rootNode = MAPPER.createObjectNode()
    val customFieldsNode = MAPPER.createObjectNode()
    customFields.forEach { (key, value) ->
        val name = value.right
        // NUMBER fields must parse as a long: "42" is sent as 42, while "4.2" or "abc" fails the
        // build and names the field.
        if (value.left == JsonNodeType.NUMBER) {
            try {
                customFieldsNode.put(key, name.toLong())
            } catch (e: NumberFormatException) {
                throw MojoFailureException(
                    "Can't set value '$name' to '$key' field. " +
                            "This filed is NUMBER type, but not the value.", e
                )
            }
        } else {
            customFieldsNode.put(key, name)
        }
    }
    rootNode.set<JsonNode>("customFields", customFieldsNode)

    // Unlike the GET, this URI is built by concatenating strings, so the key must already be valid
    // URI text.
    val uri = URI(params.jiraUrl.toString() + "/rest/atm/1.0/testcase/$testCaseKey")
    val update = HttpPut(uri)
    update.setHeader(params.authHeader)
    update.entity = StringEntity(rootNode.toString(), ContentType.APPLICATION_JSON)

    createHttpClient(params).use { httpClient ->
        val response = httpClient.execute(update)
        val statusCode = response.statusLine.statusCode
        // Only 200 counts as success; a rejected PUT stops the run, and test cases updated before
        // it stay updated.
        if (statusCode != HttpStatus.SC_OK) {
            throw MojoFailureException("error when TestCase customFields update. ResponseCode: $statusCode")
        }
    }
}
