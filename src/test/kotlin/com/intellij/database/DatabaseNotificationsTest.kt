/*
 * Checks that each accessor on ConnDatabaseNotifications returns a non-null notification group.
 * Each accessor must return the same object as the matching deprecated constant on
 * DatabaseNotifications. The eight groups must have distinct display ids, and the execution group
 * must use the NONE display type.
 */
package com.intellij.database

import com.intellij.notification.NotificationDisplayType
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Reading the deprecated constants is what the test is for, so deprecation and removal warnings
 * are silenced.
 */
@Suppress("DEPRECATION", "removal")
class DatabaseNotificationsTest {
  @Test
  fun `accessors and deprecated constants give the registered groups`() {
    val byAccessor = listOf(ConnDatabaseNotifications.GENERAL_BALLOON_GROUP(), ConnDatabaseNotifications.DATABASE_VIEW_GROUP(),
                            ConnDatabaseNotifications.DATABASE_VIEW_LOG_GROUP(), ConnDatabaseNotifications.REFACTORING_GROUP(),
                            ConnDatabaseNotifications.DATABASE_EXECUTION_GROUP(), ConnDatabaseNotifications.DATABASE_DETECTION_GROUP(),
                            ConnDatabaseNotifications.DATABASE_LONG_RUNNING_GROUP(), ConnDatabaseNotifications.DATABASE_CANCEL_GROUP())
    val byConstant = listOf(DatabaseNotifications.GENERAL_BALLOON_GROUP, DatabaseNotifications.DATABASE_VIEW_GROUP,
                            DatabaseNotifications.DATABASE_VIEW_LOG_GROUP, DatabaseNotifications.REFACTORING_GROUP,
                            DatabaseNotifications.DATABASE_EXECUTION_GROUP, DatabaseNotifications.DATABASE_DETECTION_GROUP,
                            DatabaseNotifications.DATABASE_LONG_RUNNING_GROUP, DatabaseNotifications.DATABASE_CANCEL_GROUP)
    assertTrue(byAccessor.all { it != null })
    // assertSame compares identity, and the two lists are paired in the same order.
    byAccessor.zip(byConstant).forEach { (a, c) -> assertSame(a, c) }
    assertEquals(8, byAccessor.map { it!!.displayId }.toSet().size)
    assertEquals(NotificationDisplayType.NONE, ConnDatabaseNotifications.DATABASE_EXECUTION_GROUP()!!.displayType)
  }
}
