package com.cyvitia.adaptavist.reporter.distr

import com.cyvitia.adaptavist.reporter.dto.target.TestRun
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.createHttpClient
import com.cyvitia.adaptavist.reporter.util.getAuthHeader
import com.cyvitia.adaptavist.reporter.util.getResponseMessage
import java.net.URI
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.util.EntityUtils
import org.apache.maven.plugin.MojoExecutionException

/**
 * Определяет название дистрибутива для которого был запущен тест в момент выполнения:
 * - проверяет необходимые параметры
 * - вызывает метод получения дистрибутива
 * - сохраняет полученное значение в customField из конфигурации
 */
fun setDistrExecutionCustomFields(params: ReportParams, testCycleKey: String) {
    val distrConfig = params.testDistrConfig ?: return

    // Adaptavist is queried only when ci or stand is missing from the config; a value set in the
    // config always wins over the one read from the test run.
    val cycleParams = if (distrConfig.ci != null && distrConfig.stand != null) {
        null // параметры доступны в конфигурации, не нужно лезть в адаптавист
    } else {
        getParamsFromCycle(params, testCycleKey)
    }
    val ci = distrConfig.ci ?: cycleParams?.ci
    val stand = distrConfig.stand ?: cycleParams?.stand

    // With neither source giving both values, the field is not set and the run goes on; only an
    // error is logged.
    if (ci == null || stand == null) {
        params.log.error("Can't determine ci and stand params to get distributive. ci = $ci, stand = $stand")
        return
    }
    val distr = getDistribFromDatahubApi(params, ci, stand)

    // The distributive is added to the existing map; a new map is created only when none was set,
    // so other execution fields are kept.
    params.reportTargetExecutionCustomFields?.put(distrConfig.distrFieldAdapta, distr)
    if (params.reportTargetExecutionCustomFields == null) {
        params.reportTargetExecutionCustomFields =
            hashMapOf(distrConfig.distrFieldAdapta to distr)
    }
}

/**
 * Определяет название дистрибутива для которого был запущен тест в момент выполнения:
 * - проверяет необходимые параметры
 * - вызывает метод получения дистрибутива
 * - сохраняет полученное значение в customField из конфигурации
 * Для взаимодействия с ADAPTAVIST не используется
 */
fun setDistrExecutionCustomFields(params: ReportParams) {
    val distrConfig = params.testDistrConfig ?: return

    val ci = distrConfig.ci
    val stand = distrConfig.stand

    if (ci == null || stand == null) {
        params.log.error("Can't determine ci and stand params to get distributive. ci = ${distrConfig.ci}, stand = ${distrConfig.stand}")
        return
    }
    val distr = getDistribFromDatahubApi(params, ci, stand)

    params.reportTargetExecutionCustomFields?.put(distrConfig.distrFieldAdapta, distr)
    if (params.reportTargetExecutionCustomFields == null) {
        params.reportTargetExecutionCustomFields =
            hashMapOf(distrConfig.distrFieldAdapta to distr)
    }
}

/**
 * Читает кастомные поля цикла в адаптависте, откуда необходимо получить значения ci и stand
 *
 * @return [CycleParams]
 */
private fun getParamsFromCycle(reportParams: ReportParams, testCycleKey: String): CycleParams {
    // /rest/atm/1.0/testrun/{testRunIdOrKey}

    val adaptavistURI = reportParams.jiraUrl
    // The base path of jiraUrl is kept, so a Jira served under a context path still resolves the
    // REST endpoint.
    val uriBuilder = URIBuilder(
        URI(
            adaptavistURI.protocol, adaptavistURI.authority,
            adaptavistURI.path +
                "/rest/atm/1.0/testrun/" + testCycleKey, null, null
        )
    )
    // Only the key and custom fields are requested; TestRun is filled from that partial body.
    uriBuilder.setParameter("fields", "key,customFields")
    val httpRequest = HttpGet(uriBuilder.build())
    httpRequest.setHeader(reportParams.authHeader)

    createHttpClient(reportParams).use { httpClient ->
        val response = httpClient.execute(httpRequest)

        val statusCode = response.statusLine.statusCode
        // Any status other than 200, including other 2xx codes, aborts the Maven build.
        if (statusCode != 200) {
            throw MojoExecutionException("Server responded with status code is " + statusCode + ". " + "testrun get. " + getResponseMessage(response))
        }
        val run = MAPPER.readTree(response.entity.content)
        val parsedResponse = MAPPER.convertValue(run, TestRun::class.java)
        val customFields = parsedResponse.customFields
        // Without custom fields on the test run, ci and stand cannot be read, so this fails instead of
        // returning nulls.
        if (customFields != null) {
            val fPName = reportParams.testDistrConfig?.FPFieldAdapta
            val fp = customFields.get(fPName)
            val standNameFieldAdapta = reportParams.testDistrConfig?.standNameFieldAdapta
            val stand = customFields.get(standNameFieldAdapta)
            // An absent custom field gives null, so a value set in the config can stand in for it; one
            // that is not a String fails here with a cast exception.
            return CycleParams(fp as String?, stand as String?)
        } else {
            throw IllegalArgumentException(
                "fields ${reportParams.testDistrConfig?.FPFieldAdapta}, " +
                    "${reportParams.testDistrConfig?.standNameFieldAdapta} must be set in test cycle"
            )
        }
    }
}

/**
 * Получает значение дистрибутива по ci и stand
 *
 * @param params параметры запуска
 * @param ci ci проекта
 * @param stand название стенда
 *
 * @return "Название дистрибутива"
 */
fun getDistribFromDatahubApi(params: ReportParams, ci: String, stand: String): String {
    val distConf = params.testDistrConfig
    if (distConf != null) {
        val uriBuilder = URIBuilder(distConf.distrApiURL.toURI())
            .addParameter("tool", distConf.tool)
            .addParameter("ci", ci)
            .addParameter("stand", stand)
        val httpRequest = HttpGet(uriBuilder.build())

        // With auth on but user or password missing, the request is still sent without the header
        // and only an error is logged.
        if (distConf.auth) {
            val user = distConf.user
            val password = distConf.password
            if (user == null || password == null) {
                params.log.error("distConf.auth is true, but user and password are not present both")
            } else {
                httpRequest.setHeader(getAuthHeader(user, password))
            }
        }

        createHttpClient(params).use { httpClient ->
            val response = httpClient.execute(httpRequest)

            val statusCode = response.statusLine.statusCode
            // The whole response body is taken as the distributive name, with no parsing or trimming.
            return if (statusCode != 200) {
                throw MojoExecutionException("Request to get dist from datahub is failed. Code: " + statusCode + ". " + getResponseMessage(response))
            } else {
                EntityUtils.toString(response.entity)
            }
        }
    }
    // Without a distributive config an empty string is returned; the setters above return earlier
    // in that case, so they never store it.
    return ""
}
