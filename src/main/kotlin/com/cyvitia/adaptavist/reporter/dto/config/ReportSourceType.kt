/*
 * Lists the three report source kinds that a ReportSourceConfig type field can name.
 */
package com.cyvitia.adaptavist.reporter.dto.config

enum class ReportSourceType {
    JUNIT5, ALLURE, CYPRESS
}
