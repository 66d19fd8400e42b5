package fenverex.com.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Returns the element as an object, parsing it first when it holds a JSON string. */
fun JsonElement?.asObjOrParse(): JsonObject? {
    if (this == null || isJsonNull) return null
    if (isJsonObject) return asJsonObject
    if (isJsonPrimitive && asJsonPrimitive.isString) {
        // Malformed JSON in the string throws, and a string holding a non-object such as an array
        // returns null.
        val p = JsonParser.parseString(asString)
        if (p.isJsonObject) return p.asJsonObject
    }
    return null
}
