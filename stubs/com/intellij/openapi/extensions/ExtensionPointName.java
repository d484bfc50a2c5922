// Stand-in for the host platform's ExtensionPointName: the extensions that plugin.xml registers under a qualified name,
// each created once through its no-argument constructor.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginDescriptors;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionPointName<T> {
  /**
   * Shared by every point and keyed by class name, so one class registered under two points is one
   * object here.
   */
  private static final Map<String, Object> instances = new ConcurrentHashMap<>();
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return PluginDescriptors.getEntries(name).stream()
      .map(e -> (T)instances.computeIfAbsent(e.get("implementation"), ExtensionPointName::instantiate))
      .toList();
  }

  private static Object instantiate(String className) {
    try {
      Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create extension " + className, e);
    }
  }
}
