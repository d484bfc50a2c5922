/*
 * Tests that the thin-client user manager mirrors a user model and acts through it. The fixture
 * fills the model with three connected users, one of them with the local client id. It subscribes
 * to notifications on the project's message bus and binds the manager on the event thread; the
 * second, empty invokeAndWait waits for events queued during binding. The tests then change the
 * model and read the manager, call manager methods and watch model signals, and fire incoming
 * requests to check follow state and notices. The last test checks which user actions appear with
 * and without an unattended host session.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.unattendedHost.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ThinClientUserManagerTest {
  private val project = Project("client", ".")
  private val model = UserModel()
  private val notices = mutableListOf<Notification>()
  /**
   * The local client id makes this user the manager's own user, as the me assertion shows.
   */
  private val host = RdUserModel(RdUserId(ClientId.localId.value), "host", 0)
  private val alice = RdUserModel(RdUserId("g1"), "alice", 1)
  /**
   * A name with angle brackets, which appears verbatim in the notice text checked later.
   */
  private val eve = RdUserModel(RdUserId("g2"), "<eve>", 2)
  private val manager: ThinClientUserManager

  init {
    for (user in listOf(host, alice, eve)) {
      model.userProperties[user.userId] = RdUserProperties().apply { connected.set(true) }
      model.users[user.userId] = user
    }
    project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { notices += notification }
    })
    manager = UserManager.getInstance(project) as ThinClientUserManager
    application.invokeAndWait { manager.bindWithModel(model) }
    application.invokeAndWait {}
  }

  private fun registered(user: RdUserModel) = manager.connectableUsers[user.userId]!!.user

  @AfterEach
  fun close() {
    // The unattended host session is global, so it is reset for the next test.
    ThinClientUnattendedHostControlHost.getInstance().session.set(null)
    project.close()
  }

  @Test
  fun `mirrors the model's users, connected flags, followers and lead`() {
    assertTrue(manager.sessionEnabled.value)
    assertEquals(listOf("host", "alice", "eve"), manager.connectableUsers.values.map { it.user.name })
    assertEquals(host, manager.me.value)
    model.userProperties[alice.userId]!!.connected.set(false)
    assertFalse(manager.connectableUsers[alice.userId]!!.connected.value)
    model.followers[eve.userId] = eve.userId
    assertEquals(listOf(registered(eve)), manager.followers.toList())
    model.followers.remove(eve.userId)
    assertTrue(manager.followers.isEmpty())
  }

  @Test
  fun `follows, stops, jumps and sends requests through the model`() {
    manager.startFollowing(registered(eve))
    assertEquals(eve.userId, model.follow.value)
    assertEquals(registered(eve), manager.lead.value)
    manager.stopFollowing()
    assertNull(model.follow.value)
    assertEquals(registered(eve), manager.recentLead.value)
    val fired = mutableListOf<Any>()
    model.jumpTo.advise(Lifetime.Eternal) { fired += it }
    model.followingRequest.advise(Lifetime.Eternal) { fired += it }
    model.stopFollowingRequest.advise(Lifetime.Eternal) { fired += it }
    manager.jumpTo(alice)
    manager.requestFollowing(alice, false)
    manager.requestStopFollowing(alice)
    assertEquals(listOf(alice.userId, RdUserFollowingRequest(alice.userId, false), alice.userId), fired)
    assertTrue(notices.isEmpty())
  }

  @Test
  fun `incoming requests ask, follow, stop and notify`() {
    model.followingRequest.fire(RdUserFollowingRequest(alice.userId, false))
    assertNull(model.follow.value)
    // A request without the flag does not follow until the notice's single action is performed.
    notices.single().actions.single().actionPerformed(AnActionEvent(project))
    assertEquals(alice.userId, model.follow.value)
    // A stop request naming alice throws, while one naming the host clears the follow.
    assertThrows<IllegalStateException> { model.stopFollowingRequest.fire(alice.userId) }
    model.stopFollowingRequest.fire(host.userId)
    assertNull(model.follow.value)
    // With the flag set, the follow happens without asking.
    model.followingRequest.fire(RdUserFollowingRequest(eve.userId, true))
    assertEquals(eve.userId, model.follow.value)
    model.followingRetarget.fire(RdUserFollowingRetarget(alice, eve))
    // The retarget notice comes last and names both users.
    assertEquals(4, notices.size)
    assertTrue(notices.last().content.startsWith("alice follows <eve>"))
    val unknown = assertThrows<IllegalStateException> { model.followingRequest.fire(RdUserFollowingRequest(RdUserId("x"), true)) }
    assertTrue(unknown.message!!.contains("x"))
  }

  @Test
  fun `a kick action only while controlling an unattended host, and not for the host`() {
    // Without an unattended host session a guest gets three actions and the host none.
    assertEquals(listOf("Follow", "Jump to", "Ask to follow me"), manager.createUserActions(alice).map { it.templateText })
    assertTrue(manager.createUserActions(host).isEmpty())
    val session = UnattendedHostSession()
    val kicked = mutableListOf<RdUserId>()
    session.kickUser.advise(Lifetime.Eternal) { kicked += it }
    val control = UnattendedHostControlModel().apply { this.session.set(session) }
    ThinClientUnattendedHostControlHost.getInstance().session.set(UnattendedHostControlSession(control))
    val actions = manager.createUserActions(alice)
    // With a session the list grows to five, and the last action sends a kick for that user.
    assertEquals(5, actions.size)
    actions.last().actionPerformed(AnActionEvent(project))
    assertEquals(listOf(alice.userId), kicked)
    assertTrue(manager.createUserActions(host).isEmpty())
  }
}
