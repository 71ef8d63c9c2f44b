/*
 * Two-state outcome whose constant names must match the source text exactly.
 */
package com.cyvitia.adaptavist.reporter.dto.source

enum class Status {
    Passed,
    Failed
}
