// Stand-in for the host's JSON file model: reads a JSON file (comments and trailing commas allowed) into
// ordered maps, lists and strings.
package com.intellij.json

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.*

@OptIn(ExperimentalSerializationApi::class)
object JsonFiles {
  private val json = Json { allowComments = true; allowTrailingComma = true; isLenient = true }

  /** The top-level object of the file; empty when the file is missing or is no JSON object. */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun readObject(file: VirtualFile?): Map<String, Any?> =
    try {
      plain(json.parseToJsonElement(String(file!!.contentsToByteArray()))) as? Map<String, Any?> ?: emptyMap()
    }
    catch (e: Exception) {
      emptyMap()
    }

  private fun plain(element: JsonElement): Any? = when (element) {
    is JsonObject -> element.mapValuesTo(LinkedHashMap()) { plain(it.value) }
    is JsonArray -> element.map(::plain)
    is JsonNull -> null
    is JsonPrimitive -> element.content
  }
}
