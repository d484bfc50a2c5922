// Stand-in for the host platform's Project: a named base directory with project-level services.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginDescriptors;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Disposer;

public class Project extends ComponentManager {
  private final String name;
  private final String basePath;

  public Project(String name, String basePath) {
    this.name = name;
    this.basePath = basePath;
  }

  public String getBasePath() { return basePath; }

  public boolean isOpen() { return !isDisposed(); }

  @Override
  protected String serviceTag() { return "projectService"; }

  /** Opens the project: the host creates the services that plugin.xml marks preload="true". */
  public void open() {
    for (PluginDescriptors.Entry entry : PluginDescriptors.getEntries("com.intellij." + serviceTag())) {
      if (!"true".equals(entry.get("preload"))) continue;
      try {
        getService(Class.forName(serviceKey(entry)));
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Closes the project: its services and everything registered under it are disposed. */
  public void close() { Disposer.dispose(this); }

  @Override
  public String toString() { return "Project(" + name + ")"; }
}
