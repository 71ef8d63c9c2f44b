/*
 * Carries six string settings: a server URL, an auth hash, an index name and three field names,
 * held as an immutable data class.
 */
package com.cyvitia.adaptavist.reporter.util

data class DistrFromELKConfig(val elkUrl: String,
                              val elkAuthHash : String,
                              val elkIndex: String,
                              val FPFieldAdapta: String,
                              val standNameFieldAdapta: String,
                              val distrFieldAdapta: String) {

    /**
     * Replaces the generated toString and leaves out elkAuthHash, so the hash never appears when
     * this object is printed or logged.
     */
    override fun toString(): String {
        return "DistrFromELKConfig(" +
                "elkUrl='$elkUrl', " +
                "elkIndex='$elkIndex', " +
                "FPFieldAdapta='$FPFieldAdapta', " +
                "standNameFieldAdapta='$standNameFieldAdapta', " +
                "distrFieldAdapta='$distrFieldAdapta'" +
                ")"
    }

}
