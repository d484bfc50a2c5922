package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object PlotSpecsUtil {

  /**
   * Turns column lists into row objects: [("x",[1,2]),("y",[3,4])] gives
   * [{"x":1,"y":3},{"x":2,"y":4}]. Empty input gives an empty array.
   */
  fun toVegaLiteDataValues(columns: List<Pair<String, List<Any?>>>): JsonArray {
    if (columns.isEmpty()) return JsonArray(emptyList())

    val rowCount = columns.first().second.size
    // Columns of unequal length are rejected here, so values[rowIndex] below can never go out of
    // bounds.
    if (!columns.all { (_, value) -> value.size == rowCount }) {
      throw IllegalArgumentException("All columns must have the same number of rows.")
    }

    val rows = mutableListOf<JsonElement>()
    // Create a Map for each row
    for (rowIndex in 0 until rowCount) {
      val rowObj = mutableMapOf<String, JsonElement>()
      for ((columnName, values) in columns) {
        val value = values[rowIndex]
        // Convert each value into the corresponding JSON type
        rowObj[columnName] = when (value) {
          null -> JsonNull             // Handle null values
          is Number -> JsonPrimitive(value) // Handle numbers
          is Boolean -> JsonPrimitive(value) // Handle booleans
          else -> JsonPrimitive(value.toString()) // Convert anything else to a string
        }
      }
      // Add the row as a JSON object to the array
      rows.add(JsonObject(rowObj))
    }

    return JsonArray(rows)
  }

  fun convertJsonObject(jsonObject: JsonObject): HashMap<String, Any?> {
    val result = HashMap<String, Any?>()
    for ((key, element) in jsonObject) {
      // Keys whose value is JSON null are left out of the map, but nulls inside arrays are kept.
      convertJsonElement(element)?.let { result[key] = it }
    }
    return result
  }

  private fun convertJsonElement(element: JsonElement): Any? =
    when (element) {
      // JsonNull is a JsonPrimitive, so it has to be checked first
      JsonNull       -> null
      is JsonObject  -> convertJsonObject(element)
      is JsonArray   -> element.map { convertJsonElement(it) }
      is JsonPrimitive -> {
        when {
          element.isString -> element.content
          // Booleans are tested before numbers, and longs before doubles, so integers such as 5
          // come back as Long.
          element.booleanOrNull != null -> element.boolean
          element.longOrNull != null -> element.long
          element.doubleOrNull != null -> element.double
          else -> element.content
        }
      }
    }

  internal val prettyPrint: Json = Json {
    prettyPrint = true
  }

  fun dumpAsJsonString(spec: Map<String, Any?>): String {
    val jsonSpec = dumpToJson(spec)
    return prettyPrint(jsonSpec)
  }

  fun prettyPrint(jsonSpec: JsonElement): String =
    prettyPrint.encodeToString(jsonSpec)

  @Suppress("UNCHECKED_CAST")
  fun dumpToJson(x: Any?): JsonElement {
    return when (x) {
      null         -> JsonNull                                 // keeps nulls
      is List<*>   -> JsonArray(x.map(::dumpToJson))
      is Map<*, *> -> JsonObject(x.mapValues { dumpToJson(it.value) } as Map<String, JsonElement>)
      is Number    -> JsonPrimitive(x)
      is String    -> JsonPrimitive(x)
      is Boolean   -> JsonPrimitive(x)
      else         -> throw AssertionError("Unknown type ${x}")
    }
  }

  /**
    Returns a JsonObject from the provided string.
   */
  fun parseJsonString(jsonContent: String): JsonObject {
    // Invalid JSON throws, and so does valid JSON that is not an object, through the cast.
    return Json.parseToJsonElement(jsonContent) as JsonObject
  }

}
