// Stand-in for the host platform's NotificationGroup: an id and how its notifications are shown.
package com.intellij.notification;

public final class NotificationGroup {
  private final String displayId;
  private final NotificationDisplayType displayType;

  public NotificationGroup(String displayId, NotificationDisplayType displayType) {
    this.displayId = displayId;
    this.displayType = displayType;
  }

  public String getDisplayId() { return displayId; }

  public NotificationDisplayType getDisplayType() { return displayType; }

  public Notification createNotification(String content, NotificationType type) { return new Notification(displayId, content, type); }

  @Override
  public String toString() { return displayId + " (" + displayType + ")"; }
}
