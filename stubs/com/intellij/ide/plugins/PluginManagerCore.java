// Stand-in for the host's plug-in manager: the disabled plug-ins are the host setting -Didea.disabled.plugins (comma-separated ids).
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Arrays;

public final class PluginManagerCore {
  public static final PluginId ULTIMATE_PLUGIN_ID = PluginId.getId("com.intellij.modules.ultimate");

  private PluginManagerCore() { }

  public static boolean isDisabled(PluginId id) {
    return Arrays.asList(System.getProperty("idea.disabled.plugins", "").split(",")).contains(id.idString());
  }
}
