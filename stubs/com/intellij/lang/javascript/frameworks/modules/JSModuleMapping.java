// Stand-in for the JavaScript plug-in's JSModuleMapping: one target of a path mapping, e.g. "src/*".
package com.intellij.lang.javascript.frameworks.modules;

public final class JSModuleMapping {
  private final String mapping;

  public JSModuleMapping(String mapping) { this.mapping = mapping; }

  public String getMapping() { return mapping; }

  public JSModuleMapping copyWithNewValue(String value) { return new JSModuleMapping(value); }
}
