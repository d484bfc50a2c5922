// Stand-in for the host platform's NotificationGroupManager: the groups registered in plugin.xml, read when it is first created.
package com.intellij.notification;

import com.intellij.ide.plugins.PluginDescriptors;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NotificationGroupManager {
  private static volatile NotificationGroupManager instance;
  private final Map<String, NotificationGroup> groups = new LinkedHashMap<>();

  private NotificationGroupManager() {
    for (PluginDescriptors.Entry entry : PluginDescriptors.getEntries("com.intellij.notificationGroup")) {
      String type = entry.get("displayType");
      groups.put(entry.get("id"), new NotificationGroup(entry.get("id"), type == null ? NotificationDisplayType.BALLOON : NotificationDisplayType.valueOf(type)));
    }
  }

  public static NotificationGroupManager getInstance() {
    if (instance == null) {
      synchronized (NotificationGroupManager.class) {
        if (instance == null) instance = new NotificationGroupManager();
      }
    }
    return instance;
  }

  public NotificationGroup getNotificationGroup(String groupId) { return groups.get(groupId); }
}
