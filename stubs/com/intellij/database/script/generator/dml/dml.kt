// Stand-in for the database plug-in's DML generator: a SELECT of all a table's columns.
package com.intellij.database.script.generator.dml

import com.intellij.database.model.DasObject
import com.intellij.database.model.Dbms
import com.intellij.database.model.Version
import com.intellij.database.util.SqlBuilder

class DmlSelect(private val table: DasObject) {
  fun version(version: Version): DmlSelect = this

  fun build(builder: SqlBuilder): DmlStatement {
    val columns = table.dasChildren.filter { it.kind == "column" }.joinToString { builder.quote(it.name) }.ifEmpty { "*" }
    val from = listOfNotNull(table.dasParent?.name, table.name).joinToString(".", transform = builder::quote)
    return DmlStatement("SELECT $columns FROM $from")
  }
}

class DmlStatement(val statement: String)

class DmlGenerator(val dbms: Dbms) {
  fun generate(statement: DmlStatement): DmlStatement = statement
}

fun DasObject.allColumns(): DmlSelect = DmlSelect(this)

fun dmlGenerator(dbms: Dbms): DmlGenerator = DmlGenerator(dbms)
