// Stand-in for the JavaScript plug-in's JSModulePattern: a string with at most one "*".
package com.intellij.lang.javascript.frameworks.modules;

public record JSModulePattern(String prefix, String suffix, boolean hasStar, boolean canStartWith) {
  /** The part of path that the "*" stands for, null when the path does not match. */
  public String match(String path) {
    if (!hasStar) return path.equals(prefix) || canStartWith && path.startsWith(prefix + "/") ? "" : null;
    if (path.length() < prefix.length() + suffix.length() || !path.startsWith(prefix)) return null;
    if (path.endsWith(suffix)) return path.substring(prefix.length(), path.length() - suffix.length());
    return canStartWith ? path.substring(prefix.length()) : null;
  }
}
