// Stand-in for the container agent's template catalogue: read from a JSON file in the spec's collection
// shape, the bundled templates.json unless the system property devcontainer.templates names another file.
package com.intellij.docker.agent.devcontainers.feautures

import kotlinx.serialization.json.*
import java.nio.file.Files
import java.nio.file.Path

data class TemplateOption(val type: String, val description: String?, val default: String?, val proposals: List<String>?, val enum: List<String>?)

data class TemplateData(val id: String, val name: String, val description: String?, val publisher: String?,
                        val documentationURL: String?, val owner: String?, val options: Map<String, TemplateOption>)

fun getDevcontainerTemplates(): List<TemplateData> {
  val text = System.getProperty("devcontainer.templates")?.let { Files.readString(Path.of(it)) }
             ?: TemplateData::class.java.getResource("templates.json")!!.readText()
  fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.content
  fun JsonObject.list(key: String) = (get(key) as? JsonArray)?.map { it.jsonPrimitive.content }
  return Json.parseToJsonElement(text).jsonObject.getValue("templates").jsonArray.map { it.jsonObject }.map { t ->
    TemplateData(t.str("id")!!, t.str("name")!!, t.str("description"), t.str("publisher"), t.str("documentationURL"), t.str("owner"),
                 (t["options"] as? JsonObject).orEmpty().mapValues { (_, o) ->
                   o.jsonObject.run { TemplateOption(str("type")!!, str("description"), str("default"), list("proposals"), list("enum")) }
                 })
  }
}
