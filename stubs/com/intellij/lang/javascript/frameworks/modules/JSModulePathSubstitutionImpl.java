// Stand-in for the JavaScript plug-in's JSModulePathSubstitutionImpl.
package com.intellij.lang.javascript.frameworks.modules;

import java.util.Collection;

public class JSModulePathSubstitutionImpl implements JSModulePathSubstitution {
  private final String pattern;
  private final Collection<JSModuleMapping> mappings;

  public JSModulePathSubstitutionImpl(String pattern, Collection<JSModuleMapping> mappings) {
    this.pattern = pattern;
    this.mappings = mappings;
  }

  @Override
  public String getPattern() { return pattern; }

  @Override
  public Collection<JSModuleMapping> getMappings() { return mappings; }
}
