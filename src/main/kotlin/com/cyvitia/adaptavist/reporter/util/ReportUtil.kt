/*
 * Shared helpers for calling the server at params.jiraUrl over HTTP: a Basic auth header, an HTTP
 * client whose TLS trust follows ReportParams, and POST requests built on the configured base
 * path. A shared Jackson mapper and JSON field-name constants serve the parsing code.
 * createHttpPostReporter attaches params.authHeader, the kind of header getAuthHeader builds.
 * getResponseMessage turns a response body into text for error messages. cleanReportsDirectory
 * empties a report folder before new output is written.
 */
package com.cyvitia.adaptavist.reporter.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64

import org.apache.http.HttpHeaders
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.conn.ssl.TrustAllStrategy
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicHeader
import org.apache.http.ssl.SSLContextBuilder
import org.apache.http.util.EntityUtils
import org.apache.maven.plugin.MojoFailureException

/**
 * One mapper with the Kotlin module registered, shared by all parsing code.
 */
val MAPPER: ObjectMapper = jacksonObjectMapper()
/**
 * Sent as maxResults so that one search returns up to 100,000 test cases.
 */
const val MAX_RESULTS = 100_000
const val KEY = "key"
const val CUSTOM_FIELDS = "customFields"
const val STATUS = "status"
const val NAME = "name"
const val TEST_RUNS = "testRuns"
const val ITEMS = "items"
const val FOLDER = "folder"

/**
 * Имя, пароль проксируются в Authorization header
 */
fun getAuthHeader(user: String, password: String): BasicHeader {
    // Joins user and password with a colon, takes the ISO-8859-1 bytes, then Base64-encodes them;
    // user a and password b give "a:b", so the header value is "Basic YTpi".
    val encodedUserPass = Base64.getEncoder().encode("$user:$password".toByteArray(StandardCharsets.ISO_8859_1))
    val authStr = String(encodedUserPass)
    return BasicHeader(HttpHeaders.AUTHORIZATION, "Basic $authStr")
}

fun createHttpClient(params: ReportParams): CloseableHttpClient {
    val builder = SSLContextBuilder()
    // Trust-all takes priority over a configured store. With neither set, no custom trust material
    // is loaded into the context.
    when {
        params.sslTrustAllStrategy -> builder.loadTrustMaterial(TrustAllStrategy())
        params.sslCertStoreLocation != null -> {
            // A null or blank password opens the store file without a password.
            if (params.sslCertStorePassword.isNullOrBlank()) {
                builder.loadTrustMaterial(File(params.sslCertStoreLocation))
            } else {
                builder.loadTrustMaterial(
                    File(params.sslCertStoreLocation),
                    params.sslCertStorePassword.toCharArray()
                )
            }
        }
    }
    // Hostname checks are switched off only in trust-all mode; otherwise the default verifier
    // matches the certificate names against the host.
    val hostnameVerifier = if (params.sslTrustAllStrategy) {
        NoopHostnameVerifier.INSTANCE
    } else {
        SSLConnectionSocketFactory.getDefaultHostnameVerifier()
    }
    val sslsf = SSLConnectionSocketFactory(
        builder.build(),
        hostnameVerifier
    )
    return HttpClients.custom()
            .setSSLSocketFactory(sslsf)
            .build()
}

fun createHttpPostReporter(params: ReportParams, path: String): HttpPost {
    // Rebuilds the URL from protocol, host, port and path so that path is appended to the base
    // path, dropping any query or fragment of jiraUrl. For example, base path /jira plus /rest/x
    // gives /jira/rest/x, and a port of -1 keeps the protocol default.
    val url = URL(
        params.jiraUrl.protocol,
        params.jiraUrl.host,
        params.jiraUrl.port,
        params.jiraUrl.path + path,
        null
    )
    val request = HttpPost(url.toURI())
    request.setHeader(params.authHeader)
    return request
}

fun getResponseMessage(response: HttpResponse): String {
    // Reads the whole entity as a string, which consumes the response body.
    return EntityUtils.toString(response.entity)
}

fun cleanReportsDirectory(reportsDirectory: File?) {
    if (reportsDirectory != null && reportsDirectory.exists()) {
        try {

            // Deletes only the direct entries. Files.delete fails on a non-empty subdirectory with
            // an IOException, which becomes a Mojo failure. listFiles returns null when the path
            // is not a directory, and then nothing is deleted.
            reportsDirectory.listFiles()?.forEach { Files.delete(it.toPath()) }

        } catch (err: IOException) {
            throw MojoFailureException("can't delete file", err)
        }
    }
}
