package com.cyvitia.adaptavist.reporter.distr

/**
 * Параметры ci и stand, по которым из datahub запрашивается дистрибутив
 */
data class CycleParams(val ci: String?, val stand: String?)
