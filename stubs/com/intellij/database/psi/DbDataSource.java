// Stand-in for the database plug-in's DbDataSource.
package com.intellij.database.psi;

import com.intellij.database.dataSource.DataSourceFun;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasModelKt;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.Dbms;
import com.intellij.database.model.Version;
import com.intellij.database.util.ObjectPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DbDataSource extends DasDataSource {
  @NotNull String getName();

  @NotNull String getUniqueId();

  @Override
  default @NotNull Dbms getDbms() { return new Dbms(); }

  @Override
  default @NotNull Version getVersion() { return new Version(); }

  /** The table at the path, with its columns, read from the database; null if there is none. */
  default @Nullable DasObject findElement(@NotNull ObjectPath path) {
    LocalDataSource local = DataSourceFun.getLocalDataSource(this);
    return local == null ? null : DasModelKt.findTable(local, path);
  }
}
