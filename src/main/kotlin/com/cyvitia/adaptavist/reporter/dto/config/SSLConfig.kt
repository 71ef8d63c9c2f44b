/*
 * Holds an optional certificate store location, its password and a trust-all strategy flag.
 */
package com.cyvitia.adaptavist.reporter.dto.config

data class SSLConfig(
    val certStoreLocation: String?,
    val certStorePassword: String?,
    val trustAllStrategy: Boolean?
)
