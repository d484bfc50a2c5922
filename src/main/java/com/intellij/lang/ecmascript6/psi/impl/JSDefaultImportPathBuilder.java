package com.intellij.lang.ecmascript6.psi.impl;

import org.jetbrains.annotations.NotNull;

/** The import path builder for other places. */
public class JSDefaultImportPathBuilder extends JSImportPathBuilder {
  public JSDefaultImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    super(configuration);
  }
}
