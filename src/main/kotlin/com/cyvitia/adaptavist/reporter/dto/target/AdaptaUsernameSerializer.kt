/*
 * Jackson serializer that writes string properties in lower case, used here for the user name
 * fields.
 */
package com.cyvitia.adaptavist.reporter.dto.target

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JacksonStdImpl
import com.fasterxml.jackson.databind.ser.std.StdSerializer

@JacksonStdImpl
class AdaptaUsernameSerializer @JvmOverloads constructor(t: Class<String>? = null) : StdSerializer<String>(t) {
    override fun serialize(value: String?, gen: JsonGenerator, provider: SerializerProvider?) {
        // Example: "Tester01" becomes "tester01"; a null value reaches writeString as null.
        gen.writeString(value?.toLowerCase())
    }
}
