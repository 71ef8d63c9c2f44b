/*
 * Chooses the loader for a report source: testCycleFactory maps each ReportSourceType to its own
 * TestCycle implementation, and callers then call getTestCycle on the object it returns.
 */
package com.cyvitia.adaptavist.reporter.loader

import com.cyvitia.adaptavist.reporter.dto.config.ReportSourceType
import com.cyvitia.adaptavist.reporter.dto.inner.TestCycleDto
import com.cyvitia.adaptavist.reporter.util.ReportParams

interface TestCycle {
    val params: ReportParams
    fun getTestCycle(): TestCycleDto?
}

fun testCycleFactory(params: ReportParams): TestCycle {
    return when (params.reportSourceType) {
        ReportSourceType.JUNIT5 -> TestCycleFromJUnit5(params)
        ReportSourceType.ALLURE -> TestCycleFromAllure(params)
        ReportSourceType.CYPRESS -> TestCycleFromCypress(params)
    }
}
