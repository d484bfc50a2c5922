package com.intellij.lang.ecmascript6.psi.impl;

import org.jetbrains.annotations.NotNull;

/** The import path builder for TypeScript places and elements. */
public class TypeScriptImportPathBuilder extends JSImportPathBuilder {
  public TypeScriptImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    super(configuration);
  }
}
