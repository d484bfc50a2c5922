// Stand-in for the host platform's PluginId.
package com.intellij.openapi.extensions;

public record PluginId(String idString) {
  public static PluginId getId(String idString) { return new PluginId(idString); }

  @Override
  public String toString() { return idString; }
}
