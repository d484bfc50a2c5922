/*
 * Exercises the follow-me manager on one project with the host and two registered guests. It
 * checks registration order, colour buckets, follow links in both directions and the queries
 * derived from them. The init block subscribes to project notifications before it creates the
 * manager, so any notice posted while following is recorded in `notices`. Every manager call runs
 * through `edt`, which blocks until the block has run on the UI thread. The project is closed
 * after each test.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.BackendUserSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FollowMeManagerTest {
  private val project = Project("backend", ".")
  private val host = ClientId.localId
  private val alice = ClientId("g1")
  private val bob = ClientId("g2")
  /**
   * Kept apart from the second guest's lifetime so the second test can terminate it and watch the
   * guest's registration and follow links disappear.
   */
  private val aliceLifetime = LifetimeDefinition()
  private val notices = mutableListOf<Notification>()
  private lateinit var fmm: FollowMeManager

  private fun edt(block: () -> Unit) = application.invokeAndWait(block)

  init {
    project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { notices += notification }
    })
    // Set before the manager is created; the first test expects the host to be listed first under
    // this name, ahead of both guests.
    BackendUserSettings.hostUserName = "hanna"
    edt {
      fmm = FollowMeManager.getInstance(project)
      fmm.registerUser(aliceLifetime, alice, "alice")
      fmm.registerUser(LifetimeDefinition(), bob, "bob")
    }
  }

  @AfterEach
  fun close() = edt { project.close() }

  @Test
  fun `registers users with distinct colours and answers the queries`() = edt {
    assertEquals(listOf("hanna", "alice", "bob"), fmm.users.values.map { it.name })
    // Three distinct buckets means no two of the three users share a colour.
    assertEquals(3, fmm.users.values.map { it.colorBucket }.toSet().size)
    assertEquals(setOf(host, alice, bob), fmm.connectedUsers.keys)
    fmm.registerFollower(alice, host)
    fmm.registerFollower(host, alice)
    fmm.registerFollower(bob, alice)
    assertTrue(fmm.isFullSyncBetweenHostAndClient(alice))
    assertTrue(fmm.isClientFollowingHost(alice) && fmm.isHostFollowingClient(alice))
    assertEquals(listOf(alice, bob), fmm.getFollowers(host))
    assertEquals(listOf(host), fmm.getFollowers(alice))
    // The host follows this guest but is filtered out here, which leaves an empty list.
    assertEquals(listOf<ClientId>(), fmm.getFollowersWithoutHost(alice))
    fmm.unregisterFollower(bob)
    assertEquals(listOf(alice), fmm.getFollowersWithoutHost(host))
  }

  @Test
  fun `follow rules - self-follow refused, one-level retarget, unregister cleans followers`() = edt {
    // Following oneself fails with an AssertionError whose message ends with the client id.
    assertTrue(assertThrows<AssertionError> { fmm.registerFollower(bob, bob) }.message!!.endsWith(bob.value))
    fmm.registerFollower(bob, alice)
    // The host asks to follow a guest who already follows someone else, so the host is moved on to
    // that user, and exactly one notice names them.
    fmm.registerFollower(host, bob)
    assertTrue(fmm.isFollowing(host, alice))
    assertEquals("alice", notices.single().content.substringAfter("goes on to "))
    fmm.registerFollower(alice, bob)
    // Ending the lifetime must remove the guest and every follow link that starts or ends at it,
    // which leaves the followers map empty.
    aliceLifetime.terminate()
    assertFalse(fmm.users.containsKey(alice))
    assertTrue(fmm.followers.isEmpty())
    assertTrue(assertThrows<IllegalStateException> { fmm.getUser(alice) }.message!!.endsWith(alice.value))
  }
}
