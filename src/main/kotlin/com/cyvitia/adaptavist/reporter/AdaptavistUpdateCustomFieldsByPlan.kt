/*
 * Runs as a Maven goal: finds test plans matching the report query, collects the test case keys
 * behind their runs, and writes configured custom field values onto those cases.
 */
package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.testcase.customfields.updateTestCasesCustomFields
import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.getFilteredTestPlansByQuery
import com.cyvitia.adaptavist.reporter.util.getTestCaseKeysByTestRunKeys

import org.apache.maven.plugins.annotations.Mojo

@Mojo( name = "updateCustomFieldsByPlan")
class AdaptavistUpdateCustomFieldsByPlan: Properties() {

    override fun doOperation(params: ReportParams) {

        val testPlans = getFilteredTestPlansByQuery(params)

        // Keys are collected from every test run of every matched plan.
        val testRunKeys: List<String> = testPlans.flatMap { it.testRuns }.map { it.key }

        val testCaseKeys = getTestCaseKeysByTestRunKeys(params, testRunKeys)

        // When no custom field values are configured, plans and keys are still fetched but nothing
        // is updated.
        params.updCasesByPlanCustomFieldsValues?.let {
            updateTestCasesCustomFields(params, testCaseKeys, it)
        }

    }
}
