/*
 * Execution outcome with exactly two values, Pass or Fail.
 */
package com.cyvitia.adaptavist.reporter.dto.inner

enum class Result {
    Pass,
    Fail
}
