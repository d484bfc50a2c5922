// Stand-in for the database plug-in's model: a data source's DBMS and version, and a table (with its schema and columns)
// read from the database's JDBC metadata.
package com.intellij.database.model

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.diagnostic.Logger
import java.sql.DriverManager
import java.sql.SQLException

/**
 * Has no members in this stub; the database plug-in's Dbms identifies which kind of database a
 * source is, through named instances.
 */
class Dbms

class Version

interface DasDataSource {
  val dbms: Dbms
  val version: Version
}

class DasObject(val name: String, val kind: String, val dasParent: DasObject?) {
  val dasChildren = mutableListOf<DasObject>()
}

fun findTable(dataSource: LocalDataSource, path: ObjectPath): DasObject? = try {
  DriverManager.getConnection(dataSource.url, dataSource.username, dataSource.password).use { connection ->
    val meta = connection.metaData
    fun pattern(name: String?) = name?.replace("_", meta.searchStringEscape + "_")?.replace("%", meta.searchStringEscape + "%")
    val (schema, name) = meta.getTables(null, pattern(path.schema), pattern(path.name), null).use {
      if (!it.next()) return null
      it.getString("TABLE_SCHEM") to it.getString("TABLE_NAME")
    }
    val table = DasObject(name, "table", schema?.let { DasObject(it, "schema", null) })
    meta.getColumns(null, pattern(schema), pattern(name), null).use {
      val columns = sortedMapOf<Int, DasObject>()
      while (it.next()) columns[it.getInt("ORDINAL_POSITION")] = DasObject(it.getString("COLUMN_NAME"), "column", table)
      table.dasChildren += columns.values
    }
    table
  }
}
catch (e: SQLException) {
  Logger.getInstance(DasObject::class.java).warn("cannot read ${path.name}: ${e.message}")
  null
}
