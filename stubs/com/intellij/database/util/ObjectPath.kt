// Stand-in for the database plug-in's object paths ("schema.table" or "table") and its SQL builder (quoted names).
package com.intellij.database.util

import com.intellij.database.model.DasObject
import com.intellij.database.model.Dbms

class ObjectPath(val schema: String?, val name: String) {
  companion object {
    @JvmStatic
    fun deserialize(text: String): ObjectPath? {
      val parts = text.split('.')
      if (parts.any { it.isEmpty() }) return null
      return when (parts.size) {
        1 -> ObjectPath(null, parts[0])
        2 -> ObjectPath(parts[0], parts[1])
        else -> null
      }
    }
  }
}

class SqlBuilder(val dbms: Dbms) {
  fun quote(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""
}

object DbImplUtilCore {
  fun createBuilderForUIExec(dbms: Dbms, obj: DasObject): SqlBuilder = SqlBuilder(dbms)
}
