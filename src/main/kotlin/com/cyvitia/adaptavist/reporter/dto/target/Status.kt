/*
 * Result values an item can carry, serialized by constant name: Pass or Fail.
 */
package com.cyvitia.adaptavist.reporter.dto.target

enum class Status {
    Pass, Fail
}
