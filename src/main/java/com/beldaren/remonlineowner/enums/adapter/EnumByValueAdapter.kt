/*
 * Writes a HasValue enum as a JSON string of its value and reads it back by looking that string up
 * among the enum's constants, caching the lookup per adapter instance.
 */
package com.beldaren.remonlineowner.enums.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class EnumByValueAdapter<T>: JsonDeserializer<T>, JsonSerializer<T> where T : Enum<T>, T : HasValue {
    private var values: Map<String, T>? = null

    override fun serialize(src: T, type: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(src.value)
    }

    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): T? {
        // Lazily build the value-to-constant lookup from the target enum class
        if (values == null) {
            // If type is not a plain Class, values stays null and the lookup is retried on every
            // call. On duplicate values the last constant wins. Once built, the map serves every
            // later call, so one instance must handle a single enum type.
            @Suppress("UNCHECKED_CAST")
            values = (type as? Class<T>)?.enumConstants?.associate { it.value to it }
        }
        // A string with no matching constant yields null rather than an exception.
        return values?.get(json.asString)
    }
}
