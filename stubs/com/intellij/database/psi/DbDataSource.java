// Stand-in for the database plug-in's DbDataSource.
package com.intellij.database.psi;

import org.jetbrains.annotations.NotNull;

public interface DbDataSource {
  @NotNull String getName();

  @NotNull String getUniqueId();
}
