// Stand-in for the database plug-in's DataSourceFun: the local (JDBC) data source behind a data source.
package com.intellij.database.dataSource

import com.intellij.database.model.DasDataSource

object DataSourceFun {
  @JvmStatic
  fun getLocalDataSource(dataSource: DasDataSource): LocalDataSource? = dataSource as? LocalDataSource
}

val DasDataSource.localDataSource: LocalDataSource? get() = DataSourceFun.getLocalDataSource(this)
