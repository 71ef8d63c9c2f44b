package com.cyvitia.adaptavist.reporter.util

import com.cyvitia.adaptavist.reporter.dto.config.ConfigFromJsonDto
import com.cyvitia.adaptavist.reporter.dto.config.ReportSourceType
import com.cyvitia.adaptavist.reporter.dto.config.UpdateCustomFieldConfig
import java.io.File
import java.net.URL
import org.apache.http.Header
import org.apache.maven.plugin.logging.Log

/**
 * Class for store of all data, which can't be passed in any param.
 */
data class ReportParams(val jsonConfig: ConfigFromJsonDto?, // user entered configuration
                        val jsonConfigFile: File, // path to configuration file
                        val jiraUrl: URL, // url to jira instance
                        val user: String, // user name for jira
                        val authHeader: Header, // auth header for http requests
                        val projectKey: String, // jira project key
                        val sslCertStoreLocation: String?, // ssl certificate store location
                        val sslCertStorePassword: String?, // ssl certificate store password
                        val sslTrustAllStrategy: Boolean, // ssl certificate apply trust all strategy
                        val reportSourceType: ReportSourceType, // report source type
                        val reportsDirectory: File, // test report directory
                        val testCaseSelectorRegex: String?, // regex for test selector
                        val reportTargetCycleName: String?, // target test cycle name
                        val reportTargetCycleNamePostfix: String?, // test cycle name post fix
                        val reportTargetCycleFolder: String?, // target test cycle folder
                        val reportTargetQueryFilter: String?, // report send filter query
                        val reportTargetCycleKey: String?, // target test cycle key for import results
                        val reportTargetStatus: String?, // target test cycle status
                        val reportTargetIteration: String?, // target test cycle jira/iteration
                        val reportTargetVersion: String?,  // target test cycle jira/version
                        val reportTargetIssueKey: String?,  // target test cycle jira project issues
                        val reportTargetOwner: String?,  // target test cycle owner
                        val reportTargetCycleCustomFields: Map<String, Any>?, // target test cycle custom fields
                        val reportTargetExecutionSteps: Boolean, // define that all steps will be imported
                        val reportTargetExecutionEnvironment: String?, // define that execution environment
                        val reportTargetExecutionAssignedTo: String?, // define that execution assigned to
                        val reportTargetExecutionExecutedBy: String?, // define that execution executed by
                        val reportTargetExecutionVersion: String?,  // define that execution jira version
                        var reportTargetExecutionCustomFields: MutableMap<String, @JvmSuppressWildcards Any>?, // define that execution custom fields
                        val reportTargetTestPlanKey: String?, // define that test cycle will be assigned to test plan
                        val reportTargetTestPlanReplaceExistCycles: Boolean, // define that all the test cycles name and test case name inside will be replaced by new if they exist
                        val reportTargetTestPlanReplaceExistCyclesRegex: String?, // regex for test plans with exist test cycles names which will be replaced
                        val reportTargetMultiProjectTestCases: Boolean,
                        val testDistrConfig: TestDistrConfig?,
                        val distrFromELK: DistrFromELKConfig?, // distributive from ELK, set when reportTarget.distrFromELK.enable is true
                        val actionsAfterReportSendUpdateCustomFields: List<UpdateCustomFieldConfig>?,
                        val updCasesByPlanSearchPlanQuery: String?, // query for search test plans for test cases custom field update
                        val updCasesByPlanFilterNameRegex: String?, // regex for test plans for test cases custom field update
                        val updCasesByPlanCustomFieldsValues: List<UpdateCustomFieldConfig>?, // custom field values which will be imported to test cases by test plans
                        val createTestPlanName: String?, // created test plan name
                        val createTestPlanFolder: String?, // created test plan folder
                        val createTestPlanStatus: String?, // created test plan status
                        val createTestPlanIssueLinks: List<String>?, // issues links for test plan
                        val createTestPlanCreatedPlanFile: File?, // created test plan covered test cases file
                        val createTestCycleTestCaseQuery: String?,
                        val log: Log) {

    // Overrides the generated data class toString so that it prints one parameter per line.
    // jsonConfig, authHeader and log are left out of the output, and adding a new constructor
    // property does not add it here, so this list has to be kept in step by hand. The data class
    // equals, hashCode and copy still cover every property, including the mutable
    // reportTargetExecutionCustomFields.
    override fun toString(): String {
        // trimIndent drops only the blank first and last lines and removes the common indentation.
        // The extra empty line after the opening quotes is kept, so the result always starts with
        // a line break, and a caller that appends it to a log message gets the parameters starting
        // on a fresh line. sslCertStorePassword is never printed as its text: the line shows
        // "provided" when a password is set and "null" when it is not. Nullable values print as
        // "null", and maps and lists print through their own toString, so custom field values
        // appear in full.
        return """

            ReportParams(
                configFile=$jsonConfigFile
                jiraUrl=$jiraUrl
                user=$user
                projectKey=$projectKey
                sslCertStoreLocation=$sslCertStoreLocation
                sslCertStorePassword=${sslCertStorePassword.takeIf { it != null }?.let { "provided" }}
                sslTrustAllStrategy=$sslTrustAllStrategy
                reportSourceType=$reportSourceType
                reportsDirectory=$reportsDirectory
                testCaseSelectorRegex=$testCaseSelectorRegex
                reportTargetCycleName=$reportTargetCycleName
                reportTargetCycleNamePostfix=$reportTargetCycleNamePostfix
                reportTargetCycleFolder=$reportTargetCycleFolder
                reportTargetQueryFilter=$reportTargetQueryFilter
                reportTargetCycleKey=$reportTargetCycleKey
                reportTargetStatus=$reportTargetStatus
                reportTargetIteration=$reportTargetIteration
                reportTargetVersion=$reportTargetVersion
                reportTargetIssueKey=$reportTargetIssueKey
                reportTargetOwner=$reportTargetOwner
                reportTargetCycleCustomFields=$reportTargetCycleCustomFields
                reportTargetExecutionSteps=$reportTargetExecutionSteps
                reportTargetExecutionEnvironment=$reportTargetExecutionEnvironment
                reportTargetExecutionAssignedTo=$reportTargetExecutionAssignedTo
                reportTargetExecutionExecutedBy=$reportTargetExecutionExecutedBy
                reportTargetExecutionVersion=$reportTargetExecutionVersion
                reportTargetExecutionCustomFields=$reportTargetExecutionCustomFields
                reportTargetTestPlanKey=$reportTargetTestPlanKey
                reportTargetTestPlanReplaceExistCycles=$reportTargetTestPlanReplaceExistCycles
                reportTargetTestPlanReplaceExistCyclesRegex=$reportTargetTestPlanReplaceExistCyclesRegex
                reportTargetMultiProjectTestCases=$reportTargetMultiProjectTestCases
                testDistrConfig=$testDistrConfig
                distrFromELK=$distrFromELK
                actionsAfterReportSendUpdateCustomFields=$actionsAfterReportSendUpdateCustomFields
                updCasesByPlanSearchPlanQuery=$updCasesByPlanSearchPlanQuery
                updCasesByPlanFilterNameRegex=$updCasesByPlanFilterNameRegex
                updCasesByPlanCustomFieldsValues=$updCasesByPlanCustomFieldsValues
                createTestPlanName=$createTestPlanName
                createTestPlanFolder=$createTestPlanFolder
                createTestPlanStatus=$createTestPlanStatus
                createTestPlanIssueLinks=$createTestPlanIssueLinks
                createTestPlanCreatedPlanFile=$createTestPlanCreatedPlanFile
                createTestCycleTestCaseQuery=$createTestCycleTestCaseQuery
            )
            """.trimIndent()
    }
}
