// Stand-in for the host platform's Registry: each key is a system property.
package com.intellij.openapi.util.registry;

public final class Registry {
  private Registry() { }

  public static boolean is(String key) { return Boolean.getBoolean(key); }
}
