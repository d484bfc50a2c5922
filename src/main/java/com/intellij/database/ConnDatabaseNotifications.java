/*
 * Looks up the database notification groups by id through NotificationGroupManager each time an
 * accessor is called, so nothing is cached and callers get whatever group the manager holds at
 * that moment. Each static method wraps exactly one id string.
 */
package com.intellij.database;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;

public interface ConnDatabaseNotifications extends CoreDatabaseNotifications {
  /**
   * The string is the lookup key, not a display title, so changing it changes which registered
   * group comes back.
   */
  static NotificationGroup GENERAL_BALLOON_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database configuration");
  }

  static NotificationGroup DATABASE_VIEW_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database view");
  }

  static NotificationGroup DATABASE_VIEW_LOG_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database view log");
  }

  static NotificationGroup REFACTORING_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database refactoring log");
  }

  static NotificationGroup DATABASE_EXECUTION_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database execution log");
  }

  static NotificationGroup DATABASE_DETECTION_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database detector");
  }

  static NotificationGroup DATABASE_LONG_RUNNING_GROUP() {
    // This and the next id contain spaces and full phrases, and must still match their
    // registrations character for character.
    return NotificationGroupManager.getInstance().getNotificationGroup("Database queries that took much time");
  }

  static NotificationGroup DATABASE_CANCEL_GROUP() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Database cancelling running statements");
  }
}
