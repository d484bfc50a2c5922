// Stand-in for the JavaScript plug-in's JSModulePathSubstitution: a pattern such as "@app/*" and its mappings.
package com.intellij.lang.javascript.frameworks.modules;

import java.util.Collection;

public interface JSModulePathSubstitution {
  String getPattern();

  Collection<JSModuleMapping> getMappings();

  /** A pattern without "*" names one module. */
  default boolean isExact() { return !getPattern().contains("*"); }

  default boolean includeExactMapping() { return true; }

  default boolean canStartWith() { return false; }

  /** The mapping up to the "/" before its "*" ("src" for "src/*"), null when there is none. */
  default String getPathPrefix(String mapping) {
    int slash = mapping.lastIndexOf('/', mapping.indexOf('*'));
    return mapping.indexOf('*') < 0 || slash <= 0 ? null : mapping.substring(0, slash);
  }

  /** The mapping after its path prefix ("/*" for "src/*"). */
  default String getMappedString(String mapping) {
    String prefix = getPathPrefix(mapping);
    return prefix == null ? mapping : mapping.substring(prefix.length());
  }

  /** The pattern with its "*" replaced by the matched part. */
  default String applyPattern(String matched) { return getPattern().replace("*", matched); }
}
