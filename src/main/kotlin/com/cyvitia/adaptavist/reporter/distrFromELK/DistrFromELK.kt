/*
 * Looks up a distribution link for a test cycle and stores it among the report's execution custom
 * fields. setDistrFromELKToExecutionCustomFields first reads two custom field values from the Jira
 * test run REST endpoint, then passes them to getDistribFromELK. That function tries four ELK
 * searches in turn until one yields a nexus_url. Each search goes through findInELK, which posts a
 * multi-search body with basic auth and reads the first response. Everything is skipped when
 * params.distrFromELK is null.
 */
package com.cyvitia.adaptavist.reporter.distrFromELK

import com.cyvitia.adaptavist.reporter.dto.target.TestRun
import com.cyvitia.adaptavist.reporter.util.DistrFromELKConfig
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicHeader
import org.apache.http.protocol.HTTP
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.logging.Log
import java.net.URI
import java.net.URL

/**
 * A failed Jira request or a missing cycle field propagates as an exception, while an ELK error
 * status only stores an empty string as the value.
 */
fun setDistrFromELKToExecutionCustomFields(params: ReportParams, testCycleKey: String) {
    val distrFromELKConfig = params.distrFromELK ?: return
    val sputnikParams = getParamsFromCycle(params, testCycleKey)
    // getValue would throw on a missing key, but getParamsFromCycle fills both "fp" and "stand"
    // whenever it returns.
    val distribUrl = getDistribFromELK(params, sputnikParams.getValue("fp"), sputnikParams.getValue("stand"))

    // When the map exists this adds or overwrites only the configured key and keeps other entries;
    // when it is null the safe call does nothing and the block below creates the map.
    params.reportTargetExecutionCustomFields?.put(
        distrFromELKConfig.distrFieldAdapta,
        distribUrl
    )
    // добавим, если еще не добавили
    if (params.reportTargetExecutionCustomFields == null) {
        params.reportTargetExecutionCustomFields = HashMap<String, Any>().apply {
            put(distrFromELKConfig.distrFieldAdapta, distribUrl)
        }
    }
}

/**
 * Returns the values of the two configured custom fields under the fixed keys "fp" and "stand". A
 * non-200 status gives MojoExecutionException, missing customFields or a missing field gives
 * IllegalArgumentException, and a non-string value fails the cast.
 */
private fun getParamsFromCycle(params: ReportParams, testCycleKey: String): Map<String, String> {
    val JIRA_GET_TYPE_TEST_CYCLE = "/rest/atm/1.0/testrun/"
    val originalUri = params.jiraUrl
    // For a jiraUrl path of /jira and key ABC-C1 this yields /jira/rest/atm/1.0/testrun/ABC-C1;
    // the five-argument URI constructor percent-encodes illegal characters in the key, and any
    // query or fragment of jiraUrl is dropped.
    val finalGetFullUrlPath = originalUri.path + JIRA_GET_TYPE_TEST_CYCLE + testCycleKey
    val finalGetTypeCycleUri = URI(
        originalUri.protocol,
        originalUri.authority,
        finalGetFullUrlPath,
        null, // Ignore the query part of the input url
        null
    )

    val requestUrlBuilder = URIBuilder(finalGetTypeCycleUri)
    // Requests only the key and customFields fields of the test run.
    requestUrlBuilder.setParameter("fields", "key,customFields")
    val getRequest = HttpGet(requestUrlBuilder.build())
    getRequest.setHeader(params.authHeader)

    createHttpClient(params).use { httpClient ->
        val typeCycleResponse = httpClient.execute(getRequest)
        val statusCode = typeCycleResponse.statusLine.statusCode
        if (statusCode != 200) {
            throw MojoExecutionException(
                "Server responded with status code is "
                        + statusCode + ". "
                        + "testrun get. "
                        + getResponseMessage(typeCycleResponse)
            )
        }
        val cycleData = MAPPER.readTree(typeCycleResponse.entity.content)
        val testCycle = MAPPER.convertValue(cycleData, TestRun::class.java)
        if (testCycle.customFields != null) {
            val fp = testCycle.customFields.get(params.distrFromELK?.FPFieldAdapta)
            val stand = testCycle.customFields.get(params.distrFromELK?.standNameFieldAdapta)
            require(fp != null) { "field ${params.distrFromELK?.FPFieldAdapta} must be set in test cycle" }
            require(stand != null) { "field ${params.distrFromELK?.standNameFieldAdapta} must be set in test cycle" }
            return mutableMapOf<String, String>().apply {
                put("fp", fp as String)
                put("stand", stand as String)
            }
        } else
            throw IllegalArgumentException("fields ${params.distrFromELK?.FPFieldAdapta}, ${params.distrFromELK?.standNameFieldAdapta} must be set in test cycle")
    }
}

/**
 * Returns the first nexus_url found, "not found" when all four searches come back empty, and ""
 * when there is no config or ELK reports an error status.
 */
fun getDistribFromELK(params: ReportParams, fp: String, stand: String): String {
    val elkConf = params.distrFromELK ?: return ""
    val modElkUrlStr = URL(elkConf.elkUrl)
    // Rebuilds the URL from protocol, host, port and path only, so a query string, fragment or
    // user info in elkUrl is not sent; a port of -1 means the protocol default.
    val url = URL(modElkUrlStr.protocol, modElkUrlStr.host, modElkUrlStr.port, modElkUrlStr.path)

    createHttpClient(params).use { httpClient ->
        try {
            // The first non-null result wins and later searches are not sent. The order is ci_fp
            // with stand_name, then ci with stand_name, then ci_fp with stand, then ci with stand.
            // The fp value is matched against both ci_fp and ci, and stand against both stand_name
            // and stand.
            return getFromELKQuery1(elkConf, url, fp, stand, httpClient, params.log)
                ?: getFromELKQuery2(elkConf, url, fp, stand, httpClient, params.log)
                ?: getFromELKQuery3(elkConf, url, fp, stand, httpClient, params.log)
                ?: getFromELKQuery4(elkConf, url, fp, stand, httpClient, params.log)
                ?: "not found"
        } catch (e: IllegalStateException) {
            // Only IllegalStateException from findInELK is caught here; other failures such as I/O
            // errors propagate to the caller.
            params.log.info(e.message)
        }
    }
    return ""
}

private fun getFromELKQuery1(elkConf: DistrFromELKConfig, url: URL, fp: String, stand: String, httpClient: HttpClient, log: Log): String? {
    val queryKeyFP = """
        { "index": "${elkConf.elkIndex}", "ignore_unavailable": true}
        {"size": 1,"_source":["@timestamp","ci","ci_fp","stand","stand_name","nexus_url"],"sort":[{"@timestamp":{"order":"desc"}}],"query":{"bool":{"must":[{"match_phrase":{"ci_fp":{"query":${MAPPER.writeValueAsString(fp)}}}},{"match_phrase":{"stand_name":{"query":${MAPPER.writeValueAsString(stand)}}}}]}}}
        
        """.trimIndent()

    val urlFPFind = findInELK(queryKeyFP, url, elkConf, httpClient)
    if (urlFPFind == null) {
        log.info("search from ELK by ci_fp + stand_name nothing found, next...")
        return null
    } else {
        log.info("distrib from ELK found by ci_fp + stand_name: $urlFPFind")
        return urlFPFind
    }
}
/**
 * Same search shape as getFromELKQuery1, but fp is matched against the ci field instead of ci_fp.
 */
private fun getFromELKQuery2(elkConf: DistrFromELKConfig, url: URL, fp: String, stand: String, httpClient: HttpClient, log: Log): String? {
// ditrib from ELK by ci
    val queryKey = """
        { "index": "${elkConf.elkIndex}", "ignore_unavailable": true}
        {"size": 1,"_source":["@timestamp","ci","ci_fp","stand","stand_name","nexus_url"],"sort":[{"@timestamp":{"order":"desc"}}],"query":{"bool":{"must":[{"match_phrase":{"ci":{"query":${MAPPER.writeValueAsString(fp)}}}},{"match_phrase":{"stand_name":{"query":${MAPPER.writeValueAsString(stand)}}}}]}}}
        
        """.trimIndent()

    val urlFind = findInELK(queryKey, url, elkConf, httpClient)
    if (urlFind == null) {
        log.info("search from ELK by ci + stand_name nothing found, next...")
        return null
    } else {
        log.info("distrib from ELK found by ci + stand_name: $urlFind")
        return urlFind
    }
}
/**
 * Same as getFromELKQuery1, but stand is matched against the stand field instead of stand_name.
 */
private fun getFromELKQuery3(elkConf: DistrFromELKConfig, url: URL, fp: String, stand: String, httpClient: HttpClient, log: Log): String? {
    val queryKey = """
        { "index": "${elkConf.elkIndex}", "ignore_unavailable": true}
        {"size": 1,"_source":["@timestamp","ci","ci_fp","stand","stand_name","nexus_url"],"sort":[{"@timestamp":{"order":"desc"}}],"query":{"bool":{"must":[{"match_phrase":{"ci_fp":{"query":${MAPPER.writeValueAsString(fp)}}}},{"match_phrase":{"stand":{"query":${MAPPER.writeValueAsString(stand)}}}}]}}}
        
        """.trimIndent()

    val urlFind = findInELK(queryKey, url, elkConf, httpClient)
    if (urlFind == null) {
        log.info("search from ELK by ci_fp + stand nothing found, next...")
        return null
    } else {
        log.info("distrib from ELK found by ci_fp + stand: $urlFind")
        return urlFind
    }
}

/**
 * Last fallback; its null makes getDistribFromELK return "not found".
 */
private fun getFromELKQuery4(elkConf: DistrFromELKConfig, url: URL, fp: String, stand: String, httpClient: HttpClient, log: Log): String? {
// ditrib from ELK by ci
    val queryKey = """
        { "index": "${elkConf.elkIndex}", "ignore_unavailable": true}
        {"size": 1,"_source":["@timestamp","ci","ci_fp","stand","stand_name","nexus_url"],"sort":[{"@timestamp":{"order":"desc"}}],"query":{"bool":{"must":[{"match_phrase":{"ci":{"query":${MAPPER.writeValueAsString(fp)}}}},{"match_phrase":{"stand":{"query":${MAPPER.writeValueAsString(stand)}}}}]}}}
        
        """.trimIndent()

    val urlFind = findInELK(queryKey, url, elkConf, httpClient)
    if (urlFind == null) {
        log.info("search from ELK by ci + stand nothing found, stop search")
        return null
    } else {
        log.info("distrib from ELK found by ci + stand: $urlFind")
        return urlFind
    }
}

/**
 * Sends one query body and returns the nexus_url of the first hit, or null when nothing matched.
 */
private fun findInELK(query: String, url: URL, elkConf: DistrFromELKConfig, httpClient: HttpClient): String? {

    val request = HttpPost(url.toURI())
    request.setHeader(getELKAuthHeader(elkConf))
    request.setHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.mimeType)
    val requestEntity = StringEntity(query, ContentType.APPLICATION_JSON )
    request.entity = requestEntity
    val result = httpClient.execute(request)
    // A non-200 HTTP status, such as refused credentials, answers with no "responses" array.
    if (result.statusLine.statusCode != 200)
        throw IllegalStateException("ELK response: ${getResponseMessage(result)}")
    val jsonNode = MAPPER.readTree(result.entity.content)
    // Only the first entry of "responses" is read, because each query sends a single search. A
    // non-200 status here or above becomes an IllegalStateException, which getDistribFromELK
    // catches and turns into an empty result.
    if (jsonNode["responses"][0]["status"].intValue() != 200)
        throw IllegalStateException("ELK response: $jsonNode")
    val elkSearched = jsonNode["responses"][0]["hits"]
    // A zero total means no match, and null lets the next fallback search run.
    if (elkSearched["total"].intValue() == 0)
        return null
    else {
        // A hit without nexus_url also gives null, because a missing field reads as null and the
        // safe call passes it on, so the next search is tried.
        return elkSearched["hits"][0]["_source"]["nexus_url"]?.textValue()
    }
}

private fun getELKAuthHeader(distrFromELKConfig: DistrFromELKConfig) : BasicHeader {
    // elkAuthHash goes after "Basic " unchanged, so it must already be the encoded credentials
    // string basic auth expects.
    return BasicHeader("Authorization", "Basic ${distrFromELKConfig.elkAuthHash}")
}
