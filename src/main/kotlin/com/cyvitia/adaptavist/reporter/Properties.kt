/*
 * Serves as the shared base for Maven goals: it gathers one ReportParams object from command-line
 * or POM plugin properties and an optional JSON config file, then hands it to the subclass through
 * doOperation. execute first binds the Maven project to mavenVarsContext, which is needed because
 * every value is resolved through mvnVar. It then decides whether to run at all, builds the
 * parameters, logs them, and runs the subclass operation. For each setting the plugin property
 * wins over the config file, and the config file wins over a built-in default. Required values
 * that are missing raise IllegalArgumentException, and execute turns that into a build failure.
 */
package com.cyvitia.adaptavist.reporter

import com.fasterxml.jackson.module.kotlin.readValue
import com.cyvitia.adaptavist.reporter.dto.config.ConfigFromJsonDto
import com.cyvitia.adaptavist.reporter.dto.config.ReportSourceType
import com.cyvitia.adaptavist.reporter.util.DistrFromELKConfig
import com.cyvitia.adaptavist.reporter.util.MAPPER
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.TestDistrConfig
import com.cyvitia.adaptavist.reporter.util.getAuthHeader
import java.io.File
import java.net.URL
import org.apache.commons.lang3.StringUtils
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.Parameter
import org.apache.maven.project.MavenProject

abstract class Properties : AbstractMojo() {

    /**
     * Maven always injects this lateinit field, using the default path when it is not set. The
     * code only checks whether the file exists, so a missing file is not an error.
     */
    @Parameter(property = "configFile", defaultValue = "\${basedir}/adaptavist-config.json")
    private lateinit var configFile: File

    @Parameter(property = "jiraUrl")
    private var jiraUrl: String? = null

    @Parameter(property = "user")
    private var user: String? = null

    @Parameter(property = "password")
    private var password: String? = null

    @Parameter(property = "projectKey")
    private var projectKey: String? = null

    @Parameter(property = "ssl.certStoreLocation")
    private var sslCertStoreLocation: String? = null

    @Parameter(property = "ssl.certStorePassword")
    private var sslCertStorePassword: String? = null

    /**
     * This is a nullable Boolean so that an unset property can be told apart from an explicit
     * false, which lets the config file value apply.
     */
    @Parameter(property = "ssl.trustAllStrategy")
    private var sslTrustAllStrategy: Boolean? = null

    @Parameter(property = "reportSource.type")
    private var reportSourceType: ReportSourceType? = null

    @Parameter(property = "reportSource.reportsDirectory")
    private var reportsDirectory: String? = null

    @Parameter(property = "reportSource.testCaseSelectorRegex")
    private var testCaseSelectorRegex: String? = null

    @Parameter(property = "reportTarget.cycleName")
    private var reportTargetCycleName: String? = null

    @Parameter(property = "reportTarget.cycleNamePostfix")
    private var reportTargetCycleNamePostfix: String? = null

    @Parameter(property = "reportTarget.cycleFolder")
    private var reportTargetCycleFolder: String? = null

    @Parameter(property = "reportTarget.queryFilter")
    private var reportTargetQueryFilter: String? = null

    @Parameter(property = "reportTarget.cycleKey")
    private var reportTargetCycleKey: String? = null

    @Parameter(property = "reportTarget.status")
    private var reportTargetStatus: String? = null

    @Parameter(property = "reportTarget.iteration")
    private var reportTargetIteration: String? = null

    @Parameter(property = "reportTarget.version")
    private var reportTargetVersion: String? = null

    @Parameter(property = "reportTarget.issueKey")
    private var reportTargetIssueKey: String? = null

    @Parameter(property = "reportTarget.owner")
    private var reportTargetOwner: String? = null

    /**
     * This holds JSON text rather than a plain value. createReportParams parses it into the map
     * type ReportParams expects, and single quotes are accepted in place of double quotes.
     */
    @Parameter(property = "reportTarget.cycleCustomFields")
    private var reportTargetCycleCustomFields: String? = null

    @Parameter(property = "reportTarget.executionSteps")
    private var reportTargetExecutionSteps: Boolean? = null

    @Parameter(property = "reportTarget.executionEnvironment")
    private var reportTargetExecutionEnvironment: String? = null

    @Parameter(property = "reportTarget.executionAssignedTo")
    private var reportTargetExecutionAssignedTo: String? = null

    @Parameter(property = "reportTarget.executionExecutedBy")
    private var reportTargetExecutionExecutedBy: String? = null

    @Parameter(property = "reportTarget.executionVersion")
    private var reportTargetExecutionVersion: String? = null

    @Parameter(property = "reportTarget.executionCustomFields")
    private var reportTargetExecutionCustomFields: String? = null

    @Parameter(property = "reportTarget.testPlan.key")
    private var reportTargetTestPlanKey: String? = null

    @Parameter(property = "reportTarget.testPlan.replaceExistingCycles")
    private var reportTargetTestPlanReplaceExistCycles: Boolean? = null

    @Parameter(property = "reportTarget.testPlan.replaceExistingCyclesRegex")
    private var reportTargetTestPlanReplaceExistCyclesRegex: String? = null

    @Parameter(property = "reportTarget.multiProjectTestCases")
    private var reportTargetMultiProjectTestCases: Boolean? = null

    /**
     * If either this property or the config file's testDistr.enable is true, the distributive
     * settings are built. A false here does not switch off a true in the config file.
     */
    @Parameter(property = "testDistr.enable")
    private var distrEnable: Boolean? = null

    @Parameter(property = "testDistr.apiURL")
    private var distrApiURL: String? = null

    @Parameter(property = "testDistr.auth")
    private var distrAuth: Boolean? = null

    @Parameter(property = "testDistr.authUser")
    private var distrAuthUser: String? = null

    @Parameter(property = "testDistr.authPassword")
    private var distrAuthPassword: String? = null

    @Parameter(property = "testDistr.tool")
    private var distrTool: String? = null

    @Parameter(property = "testDistr.ci")
    private var distrCI: String? = null

    @Parameter(property = "testDistr.stand")
    private var distrStand: String? = null

    @Parameter(property = "testDistr.FPFieldAdapta")
    private var distrFPFieldAdapta: String? = null

    @Parameter(property = "testDistr.standNameFieldAdapta")
    private var distrStandNameFieldAdapta: String? = null

    @Parameter(property = "testDistr.distrFieldAdapta")
    private var distrFieldAdapta: String? = null

    @Parameter(property = "actionsAfterReportSend.updateCustomFields")
    private var actionsAfterReportSendUpdateCustomFields: String? = null

    @Parameter(property = "updTestCasesByPlan.searchPlanQuery")
    private var updCasesByPlanSearchPlanQuery: String? = null

    @Parameter(property = "updTestCasesByPlan.filterNameRegex")
    private var updCasesByPlanFilterNameRegex: String? = null

    @Parameter(property = "updTestCasesByPlan.customFieldsValues")
    private var updCasesByPlanCustomFieldsValues: String? = null

    @Parameter(property = "createTestPlan.name")
    private var createTestPlanName: String? = null

    @Parameter(property = "createTestPlan.folder")
    private var createTestPlanFolder: String? = null

    @Parameter(property = "createTestPlan.status")
    private var createTestPlanStatus: String? = null

    @Parameter(property = "createTestPlan.issueLinks")
    private var createTestPlanIssueLinks: String? = null

    @Parameter(property = "createTestPlan.createdPlanFile")
    private var createTestPlanCreatedPlanFile: String? = null

    @Parameter(property = "createTestCycle.testCaseQuery")
    private var createTestCycleTestCaseQuery: String? = null

    /**
     * This converter is shared by every mvnVar call. Its mavenProject is assigned at the start of
     * execute, before any value is resolved.
     */
    private val mavenVarsContext = MavenVariableContextConverter()

    override fun execute() {
        try {
            // This must come before any mvnVar call or project property lookup, because both read
            // the project from mavenVarsContext.
            mavenVarsContext.mavenProject = pluginContext["project"] as MavenProject

            // Without a config file the plugin only runs when adaptavist.enabled is "true"
            if (!configFile.exists()) {
                // The flag is read from the project's properties, not from a plugin parameter. It
                // is resolved through mvnVar and compared case-insensitively, so "TRUE" also
                // enables the plugin.
                val adaptavistEnabled = mvnVar(mavenVarsContext.mavenProject.properties.getProperty("adaptavist.enabled"))?.toLowerCase()
                if (adaptavistEnabled != "true") {
                    // Returning here skips createReportParams and doOperation entirely, so the
                    // goal succeeds without doing anything.
                    return
                }
            }
            val params = createReportParams()
            logParams(params)
            doOperation(params)
        } catch (e: Throwable) {
            // Any failure, including missing-parameter IllegalArgumentExceptions, a malformed Jira
            // URL or bad JSON, is rethrown as a MojoFailureException. This fails the build and
            // keeps the original message and cause.
            throw MojoFailureException(e.message, e)
        }
    }

    /**
     * Subclasses receive params only after every required value has been validated and every value
     * has been resolved through mvnVar.
     */
    abstract fun doOperation(params: ReportParams)

    private fun logParams(params: ReportParams) {
        log.info("Input params: $params")
    }

    private fun createReportParams(): ReportParams {
        val configDto = if (configFile.exists()) {
            // The config file is parsed only when it exists. Without it, configDto stays null and
            // every ?. chain below falls through to the property value or the default.
            MAPPER.readValue(configFile, ConfigFromJsonDto::class.java)
        } else {
            null
        }
        // The source is chosen first (property, then config), and only then are Maven variables
        // resolved. This means a property such as ${env.X} is expanded whichever source supplied
        // it.
        val _jiraUrl = mvnVar(jiraUrl ?: configDto?.jiraUrl)
            ?: throw java.lang.IllegalArgumentException("Param jiraUrl must not be empty")
        // URL construction rejects a malformed address early, before any request is made.
        val _jiraUrlURL = URL(_jiraUrl)
        val _user = mvnVar(user ?: configDto?.user)
            ?: throw java.lang.IllegalArgumentException("Param user must not be empty")
        val _password = mvnVar(password ?: configDto?.password)
            ?: throw java.lang.IllegalArgumentException("Param password must not be empty")
        // Only the user name and this header are passed into ReportParams; the resolved password
        // itself is not.
        val _authHeader = getAuthHeader(_user, _password)
        val _projectKey =
            mvnVar(projectKey ?: configDto?.projectKey)
                ?: throw java.lang.IllegalArgumentException("Param projectKey must not be empty")
        val _sslCertStoreLocation = mvnVar(sslCertStoreLocation ?: configDto?.ssl?.certStoreLocation)
        val _sslCertStorePassword = mvnVar(sslCertStorePassword ?: configDto?.ssl?.certStorePassword)
        // A three-step fallback: the property, then the config file's ssl.trustAllStrategy, and
        // false when neither is set.
        val _sslTrustAllStrategy = sslTrustAllStrategy ?: configDto?.ssl?.trustAllStrategy ?: false
        val _reportSourceType = reportSourceType ?: configDto?.reportSource?.type
            ?: throw java.lang.IllegalArgumentException("Param reportSource.type must not be empty")
        val dtoReportsDirectory = configDto?.reportSource?.reportsDirectory
        // The reports directory comes from the property, then the config file, then a
        // per-source-type default. For example, JUNIT5 with neither set resolves
        // ${project.build.directory}/adaptavist-reports, which is target/adaptavist-reports in the
        // standard Maven layout.
        val _reportsDirectory = if (reportsDirectory != null) {
            File(mvnVar(reportsDirectory)!!)
        } else if (dtoReportsDirectory != null) {
            File(mvnVar(dtoReportsDirectory)!!)
        } else {
            // Only JUNIT5, ALLURE and CYPRESS have a default directory. Any other source type must
            // have the directory set explicitly.
            when (_reportSourceType) {
                ReportSourceType.JUNIT5 -> File(mvnVar("\${project.build.directory}/adaptavist-reports")!!)
                ReportSourceType.ALLURE -> File(mvnVar("\${project.build.directory}/allure-results")!!)
                ReportSourceType.CYPRESS -> File(mvnVar("\${project.basedir}/cypress/results")!!)
                else -> throw java.lang.IllegalArgumentException("Param reportSource.reportsDirectory must not be empty")
            }
        }
        val _testCaseSelectorRegex = mvnVar(testCaseSelectorRegex ?: configDto?.reportSource?.testCaseSelectorRegex)
        // The cycle name is the only reportTarget text value with a default. When neither source
        // sets it, it becomes "Jenkins build".
        val _reportTargetCycleName = mvnVar(reportTargetCycleName ?: configDto?.reportTarget?.cycleName) ?: "Jenkins build"
        val _reportTargetCycleNamePostfix = mvnVar(reportTargetCycleNamePostfix ?: configDto?.reportTarget?.cycleNamePostfix)
        val _reportTargetCycleFolder = mvnVar(reportTargetCycleFolder ?: configDto?.reportTarget?.cycleFolder)
        val _reportTargetQueryFilter = mvnVar(reportTargetQueryFilter ?: configDto?.reportTarget?.queryFilter)
        val _reportTargetCycleKey = mvnVar(reportTargetCycleKey ?: configDto?.reportTarget?.cycleKey)
        val _reportTargetStatus = mvnVar(reportTargetStatus ?: configDto?.reportTarget?.status)
        val _reportTargetIteration = mvnVar(reportTargetIteration ?: configDto?.reportTarget?.iteration)
        val _reportTargetVersion = mvnVar(reportTargetVersion ?: configDto?.reportTarget?.version)
        val _reportTargetIssueKey = mvnVar(reportTargetIssueKey ?: configDto?.reportTarget?.issueKey)
        val _reportTargetOwner = mvnVar(reportTargetOwner ?: configDto?.reportTarget?.owner)
        // JSON values passed as properties may use single quotes instead of double quotes
        val _reportTargetCycleCustomFields = (reportTargetCycleCustomFields?.let {
            // The target type is inferred from the ReportParams constructor argument. The property
            // text is parsed without mvnVar, while the config file value is used as it was parsed.
            // Every single quote is replaced, so {'Env':'QA'} becomes {"Env":"QA"}, but an
            // apostrophe inside a value is changed too.
            MAPPER.readValue(
                StringUtils.replace(it, "'", "\""),
            )
        }
            ?: configDto?.reportTarget?.cycleCustomFields)
        // Like the other Boolean flags, this defaults to false when neither the property nor the
        // config file sets it.
        val _reportTargetExecutionSteps = reportTargetExecutionSteps ?: configDto?.reportTarget?.executionSteps ?: false
        val _reportTargetExecutionEnvironment =
            mvnVar(reportTargetExecutionEnvironment ?: configDto?.reportTarget?.executionEnvironment)
        val _reportTargetExecutionAssignedTo =
            mvnVar(reportTargetExecutionAssignedTo ?: configDto?.reportTarget?.executionAssignedTo)
        val _reportTargetExecutionExecutedBy =
            mvnVar(reportTargetExecutionExecutedBy ?: configDto?.reportTarget?.executionExecutedBy)
        val _reportTargetExecutionVersion = mvnVar(reportTargetExecutionVersion ?: configDto?.reportTarget?.executionVersion)
        // The config file map is copied into a mutable map through toMutableMap. The map parsed
        // from the property is passed as Jackson returned it.
        val _reportTargetExecutionCustomFields = (reportTargetExecutionCustomFields?.let {
            MAPPER.readValue(
                StringUtils.replace(it, "'", "\""),
            )
        }
            ?: configDto?.reportTarget?.executionCustomFields?.toMutableMap())
        val _reportTargetTestPlanKey = mvnVar(reportTargetTestPlanKey ?: configDto?.reportTarget?.testPlan?.key)
        // Replacing existing plan cycles is off unless one source turns it on. The regex below is
        // resolved independently, whatever this flag is.
        val _reportTargetTestPlanReplaceExistCycles = reportTargetTestPlanReplaceExistCycles
            ?: configDto?.reportTarget?.testPlan?.replaceExistingCycles ?: false
        val _reportTargetTestPlanReplaceExistCyclesRegex =
            mvnVar(reportTargetTestPlanReplaceExistCyclesRegex ?: configDto?.reportTarget?.testPlan?.replaceExistingCyclesRegex)
        val _reportTargetMultiProjectTestCases =
            reportTargetMultiProjectTestCases ?: configDto?.reportTarget?.multiProjectTestCases ?: false
        // Comparing with == true treats null the same as false, so a missing reportTarget or
        // testDistr section simply disables this block.
        val distrConfig = if (distrEnable == true || configDto?.reportTarget?.testDistr?.enable == true) {
            testDistrConfig(configDto)
        } else {
            null
        }
        // ELK settings come only from the config file; no plugin property can enable or override
        // them. The condition guarantees that configDto, reportTarget and distrFromELK are all
        // non-null for the call.
        val elkConfig = if (configDto?.reportTarget?.distrFromELK?.enable == true) distrFromELKJsonConfig(configDto) else null
        // This follows the same quote-replacing JSON parse as the custom fields above, with the
        // config file's actionsAfterReportSend value as the fallback.
        val _actionsAfterReportSendUpdateCustomFields = (actionsAfterReportSendUpdateCustomFields?.let {
            MAPPER.readValue(
                StringUtils.replace(it, "\'", "\""),
            )
        }
            ?: configDto?.actionsAfterReportSend?.updateCustomFields)
        val _updCasesByPlanSearchPlanQuery = mvnVar(updCasesByPlanSearchPlanQuery ?: configDto?.updTestCasesByPlan?.searchPlanQuery)
        val _updCasesByPlanFilterNameRegex = mvnVar(updCasesByPlanFilterNameRegex ?: configDto?.updTestCasesByPlan?.filterNameRegex)
        // These custom field values are parsed the same way, with the property text taking
        // priority over the config file's updTestCasesByPlan section.
        val _updCasesByPlanCustomFieldsValues = (updCasesByPlanCustomFieldsValues?.let {
            MAPPER.readValue(
                StringUtils.replace(it, "\'", "\""),
            )
        }
            ?: configDto?.updTestCasesByPlan?.customFieldsValues)
        val _createTestPlanName = mvnVar(createTestPlanName ?: configDto?.createTestPlan?.name)
        val _createTestPlanFolder = mvnVar(createTestPlanFolder ?: configDto?.createTestPlan?.folder)
        val _createTestPlanStatus = mvnVar(createTestPlanStatus ?: configDto?.createTestPlan?.status)
        // Issue links for a new test plan are parsed like the other JSON properties, falling back
        // to the config file's createTestPlan.issueLinks.
        val _createTestPlanIssueLinks = (createTestPlanIssueLinks?.let {
            MAPPER.readValue(
                StringUtils.replace(it, "\'", "\""),
            )
        }
            ?: configDto?.createTestPlan?.issueLinks)
        // The output file is null when neither source names one. A given path is resolved through
        // mvnVar before it is wrapped in a File.
        val _createTestPlanCreatedPlanFile = when {
            createTestPlanCreatedPlanFile != null -> File(mvnVar(createTestPlanCreatedPlanFile)!!)
            // The null check in this branch makes the non-null assertion hold.
            configDto?.createTestPlan?.createdPlanFile != null -> File(mvnVar(configDto.createTestPlan.createdPlanFile)!!)
            else -> null
        }
        val _createTestCycleTestCaseQuery = mvnVar(createTestCycleTestCaseQuery ?: configDto?.createTestCycle?.testCaseQuery)
        // The arguments are positional, so their order must match the ReportParams constructor
        // exactly. Adding a setting means inserting it at the matching position here.
        return ReportParams(
            configDto,
            configFile,
            _jiraUrlURL,
            _user,
            _authHeader,
            _projectKey,
            _sslCertStoreLocation,
            _sslCertStorePassword,
            _sslTrustAllStrategy,
            _reportSourceType,
            _reportsDirectory,
            _testCaseSelectorRegex,
            _reportTargetCycleName,
            _reportTargetCycleNamePostfix,
            _reportTargetCycleFolder,
            _reportTargetQueryFilter,
            _reportTargetCycleKey,
            _reportTargetStatus,
            _reportTargetIteration,
            _reportTargetVersion,
            _reportTargetIssueKey,
            _reportTargetOwner,
            _reportTargetCycleCustomFields,
            _reportTargetExecutionSteps,
            _reportTargetExecutionEnvironment,
            _reportTargetExecutionAssignedTo,
            _reportTargetExecutionExecutedBy,
            _reportTargetExecutionVersion,
            _reportTargetExecutionCustomFields,
            _reportTargetTestPlanKey,
            _reportTargetTestPlanReplaceExistCycles,
            _reportTargetTestPlanReplaceExistCyclesRegex,
            _reportTargetMultiProjectTestCases,
            distrConfig,
            elkConfig,
            _actionsAfterReportSendUpdateCustomFields,
            _updCasesByPlanSearchPlanQuery,
            _updCasesByPlanFilterNameRegex,
            _updCasesByPlanCustomFieldsValues,
            _createTestPlanName,
            _createTestPlanFolder,
            _createTestPlanStatus,
            _createTestPlanIssueLinks,
            _createTestPlanCreatedPlanFile,
            _createTestCycleTestCaseQuery,
            log,
        )
    }

    /**
     * For each setting the order is: plugin property, then the config file's
     * reportTarget.testDistr, then a default. For the API address and the credentials, that
     * default depends on whether the resolved Jira URL contains "sigma".
     */
    private fun testDistrConfig(configDto: ConfigFromJsonDto?): TestDistrConfig {
        val testDistrDto = configDto?.reportTarget?.testDistr
        // This is the unresolved Jira URL from the property or the config. It is resolved with
        // mvnVar only where it is passed in.
        val _jiraUrl = jiraUrl ?: configDto?.jiraUrl
        val _distrApiURL = when {
            distrApiURL != null -> URL(mvnVar(distrApiURL))
            testDistrDto?.apiURL != null -> URL(mvnVar(testDistrDto.apiURL))
            // When the Jira URL contains "sigma", the first built-in endpoint is used; any other
            // Jira URL, or none, gets the second.
            mvnVar(_jiraUrl)?.contains("sigma") == true -> URL("https://metrics-primary.example/datahub-api/metrics/testing_methodology/1")
            else -> URL("https://metrics-alpha.example/datahub-api/metrics/testing_medology_alpha/1")
        }
        // When unset, authentication defaults to true unless the Jira URL contains "sigma". For
        // example, a URL containing "sigma" gives false, while a missing URL gives true. This
        // check uses the value before Maven variable resolution.
        val _distrAuth = distrAuth ?: testDistrDto?.auth ?: (_jiraUrl?.contains("sigma") != true)
        // When no distributive user is given, the Jira login is reused. The exception is a "sigma"
        // Jira URL, which leaves the user null.
        val _distrAuthUser = when {
            distrAuthUser != null -> mvnVar(distrAuthUser)
            testDistrDto?.user != null -> mvnVar(testDistrDto.user)
            mvnVar(_jiraUrl)?.contains("sigma") == true -> null
            else -> mvnVar(user ?: configDto?.user)
        }
        // The password follows the same fallback as the user, so both are either taken from Jira
        // or both are null on a "sigma" URL.
        val _distrAuthPassword = when {
            distrAuthPassword != null -> mvnVar(distrAuthPassword)
            testDistrDto?.password != null -> mvnVar(testDistrDto.password)
            mvnVar(_jiraUrl)?.contains("sigma") == true -> null
            else -> mvnVar(password ?: configDto?.password)
        }
        // The tool defaults to "DPM"; the CI and stand values below have no default and may stay
        // null.
        val _distrTool = mvnVar(distrTool ?: testDistrDto?.tool) ?: "DPM"
        val _distrCI = mvnVar(distrCI ?: testDistrDto?.ci)
        val _distrStand = mvnVar(distrStand ?: testDistrDto?.stand)
        // These three field-name defaults are the same ones distrFromELKJsonConfig uses, so both
        // distributive paths name the same fields unless overridden.
        val _distrFPFieldAdapta = mvnVar(distrFPFieldAdapta ?: testDistrDto?.FPFieldAdapta) ?: "КЭ ФП"
        val _distrStandNameFieldAdapta =
            mvnVar(distrStandNameFieldAdapta ?: testDistrDto?.standNameFieldAdapta) ?: "Название стенда"
        val _distrFieldAdapta = mvnVar(distrFieldAdapta ?: testDistrDto?.distrFieldAdapta) ?: "Дистрибутив"
        return TestDistrConfig(
            _distrApiURL,
            _distrAuth,
            _distrAuthUser,
            _distrAuthPassword,
            _distrTool,
            _distrCI,
            _distrStand,
            _distrFPFieldAdapta,
            _distrStandNameFieldAdapta,
            _distrFieldAdapta,
        )
    }

    /**
     * Builds the ELK distributive settings from the config file's reportTarget.distrFromELK. It is
     * called only when that section is enabled; the three Adapta field names default like testDistr's.
     */
    private fun distrFromELKJsonConfig(configDto: ConfigFromJsonDto): DistrFromELKConfig {
        // The !! assertions hold because createReportParams calls this only after checking that
        // distrFromELK.enable is true.
        val elkConfigDto = configDto.reportTarget!!.distrFromELK!!
        // The URL, auth hash and index are required and fail with IllegalArgumentException when
        // missing. The three field names fall back to the same defaults as testDistr.
        return DistrFromELKConfig(
            mvnVar(elkConfigDto.elkUrl) ?: throw java.lang.IllegalArgumentException("Param distrFromELK.elkUrl must not be empty"),
            mvnVar(elkConfigDto.elkAuthHash) ?: throw java.lang.IllegalArgumentException("Param distrFromELK.elkAuthHash must not be empty"),
            mvnVar(elkConfigDto.elkIndex) ?: throw java.lang.IllegalArgumentException("Param distrFromELK.elkIndex must not be empty"),
            mvnVar(elkConfigDto.FPFieldAdapta) ?: "КЭ ФП",
            mvnVar(elkConfigDto.standNameFieldAdapta) ?: "Название стенда",
            mvnVar(elkConfigDto.distrFieldAdapta) ?: "Дистрибутив",
        )
    }

    // Resolves Maven variables such as ${project.build.directory}
    private fun mvnVar(value: String?): String? {
        // A null input stays null without reaching the converter, which lets callers chain ?:
        // defaults or throw on missing values.
        return value?.let { mavenVarsContext.convert(it) }
    }
}
