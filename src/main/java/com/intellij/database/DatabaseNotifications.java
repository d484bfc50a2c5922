/*
 * Holds the same notification group ids as the method accessors, but as interface constants.
 * Interface fields are implicitly public static final, so every lookup here runs once, when the
 * interface is first initialized, and the groups stay fixed afterwards.
 */
package com.intellij.database;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;

/** @deprecated use {@link ConnDatabaseNotifications} instead **/
@Deprecated(forRemoval = true)
public interface DatabaseNotifications extends CoreDatabaseNotifications {
  /**
   * Initialization order follows declaration order, and all eight lookups run together the first
   * time any field is read, so NotificationGroupManager must already be available at that point.
   */
  NotificationGroup GENERAL_BALLOON_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database configuration");
  NotificationGroup DATABASE_VIEW_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database view");
  NotificationGroup DATABASE_VIEW_LOG_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database view log");
  NotificationGroup REFACTORING_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database refactoring log");
  NotificationGroup DATABASE_EXECUTION_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database execution log");
  NotificationGroup DATABASE_DETECTION_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database detector");
  NotificationGroup DATABASE_LONG_RUNNING_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database queries that took much time");
  NotificationGroup DATABASE_CANCEL_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Database cancelling running statements");
}
