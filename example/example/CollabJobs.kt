/*
 * Runs a scripted collaborative session from the host's side and prints the state after each step.
 * It opens a project, connects guest sessions, mirrors the follow registry (FollowMeManager) into
 * a UserModel, and hands that model to the client-side ThinClientUserManager. Steps then act on
 * the registry, the manager or the model, and the changes flow back through those bindings. fmm
 * and manager are lateinit locals that are assigned only inside the first invokeAndWait block, so
 * step and user must not run before it. Each step runs on the event thread and waits until it has
 * finished.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.CwmSessionManager
import com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import com.jetbrains.thinclient.unattendedHost.*
import java.awt.Container
import javax.swing.JButton
import javax.swing.JLabel

/**
 * Tool windows registered at setup; printState lists them in this order.
 */
private val TOOL_WINDOWS = listOf("Project", "Terminal", "Profiler")

fun collab(args: List<String>) {
  // Value of --ask=NAME, or null when the flag is absent; for example --ask=x gives "x".
  val ask = args.firstOrNull { it.startsWith("--ask=") }?.removePrefix("--ask=")
  // Positional names: the first is the host and the rest are guests; every "--" argument, --ask
  // included, is dropped.
  val names = args.filterNot { it.startsWith("--") }
  // At least two guests are needed because a and b are destructured from ids below.
  if (names.size < 3) usage("a host name and at least two guest names expected")
  val project = Project("collab", ".")
  project.open()
  BackendUserSettings.hostUserName = names[0]
  // Only Terminal and Profiler are put into the mode map as UNSUPPORTED; Project is left out.
  listOf("Terminal", "Profiler").forEach { BackendToolWindowModeProvider.modes[it] = BackendToolWindowMode.UNSUPPORTED }
  // Collects every notification published on the project bus, so the request step can run an
  // action of the latest one.
  val notices = mutableListOf<Notification>()
  project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) {
      println("  notice: ${notification.content}")
      notices += notification
    }
  })
  // Read by step and user; calling either before the setup block assigns these throws
  // UninitializedPropertyAccessException.
  lateinit var fmm: FollowMeManager
  lateinit var manager: ThinClientUserManager
  // Prints the title, runs block, then prints the state, all on the event thread; the caller waits
  // until it is done.
  fun step(title: String, block: () -> Unit) = application.invokeAndWait {
    println("-- $title")
    block()
    printState(project, fmm, manager)
  }
  // One client id per guest: names [h, x, y] give guest-1 and guest-2.
  val ids = names.drop(1).indices.map { ClientId("guest-${it + 1}") }
  val (a, b) = ids
  val model = UserModel()
  application.invokeAndWait {
    fmm = FollowMeManager.getInstance(project)
    // names[i + 1] skips the host's name, so guest-1 gets the first guest name.
    ids.forEachIndexed { i, id -> joinGuest(project, fmm, id, names[i + 1]) }
    val windows = ToolWindowManager.getInstance(project)
    TOOL_WINDOWS.forEach { windows.registerToolWindow(it) }
    // Profiler stays hidden here and is shown in the third step.
    listOf("Project", "Terminal").forEach { windows.getToolWindow(it)!!.show() }
    // The model is bound to the registry before it is handed to the client-side manager.
    bindSession(project.lifetime, fmm, model)
    manager = UserManager.getInstance(project) as ThinClientUserManager
    manager.bindWithModel(model)
  }
  // Looks a user up by the client id's value; !! throws if that id is not among the connectable
  // users.
  fun user(id: ClientId) = manager.connectableUsers[RdUserId(id.value)]!!.user
  step("${names[0]} hosts ${names.drop(1)}") {}
  step("${user(b).name} follows ${user(a).name}, then the host follows ${user(b).name}") {
    // Registry-level follow of b to a, followed by the host's follow made through the client-side
    // manager.
    fmm.registerFollower(b, a)
    manager.startFollowing(user(b))
  }
  step("${user(a).name} follows the host; Profiler shown; Terminal's notice closed") {
    // ClientId.localId is the host, so a now appears among the host's followers in the registry
    // and in model.followers.
    fmm.registerFollower(a, ClientId.localId)
    ToolWindowManager.getInstance(project).getToolWindow("Profiler")!!.show()
    // Clicks the first button in Terminal's header; printState then shows "(dismissed)" when the
    // tracker's client property is true.
    decorator(project, "Terminal").headerComponent!!.child<JButton>().doClick()
  }
  step("${ask ?: user(a).name} asks the host to follow") {
    // With --ask, the requester is found by display name among the connectable users and is null
    // when no name matches.
    val requester = if (ask == null) user(a) else manager.connectableUsers.values.map { it.user }.find { it.name == ask }
    try {
      // A name that matches no user still sends a request, with the id "unknown:NAME"; force is
      // false.
      model.followingRequest.fire(RdUserFollowingRequest(requester?.userId ?: RdUserId("unknown:$ask"), false))
      // Runs the first action of the most recent notification; an IllegalStateException from the
      // request or the action is printed as refused and the run goes on.
      notices.last().actions.first().actionPerformed(AnActionEvent(project))
    }
    catch (e: IllegalStateException) {
      println("  refused: ${e.message}")
    }
  }
  step("the host jumps to ${user(b).name} and asks to be followed; the lead asks the host to stop") {
    manager.jumpTo(user(b))
    manager.requestFollowing(user(b), true)
    // The stop request names the host's own id.
    model.stopFollowingRequest.fire(RdUserId(ClientId.localId.value))
  }
  step("the host controls an unattended host and disconnects ${user(b).name}") {
    // Printed before any unattended-host control session exists, so it can be compared with the
    // list printed after wiring one.
    println("  actions for ${user(b).name}: ${manager.createUserActions(user(b))}")
    val hostSession = UnattendedHostSession()
    // A kick names a client id; its project session is looked up (!! if absent) and disconnected
    // with a reason.
    hostSession.kickUser.advise(project.lifetime) { id ->
      val session = ClientSessionsManager.getProjectSession(project, ClientId(id.clientIdValue))!!
      CwmSessionManager.getInstance(project).disconnectClient(session, GuestTerminationReasonsData("kicked by the host"))
    }
    val control = UnattendedHostControlModel().apply { session.set(hostSession) }
    // Installs the control model into the application-wide thin-client host, so createUserActions
    // below can offer the control actions.
    ThinClientUnattendedHostControlHost.getInstance().session.set(UnattendedHostControlSession(control))
    val actions = manager.createUserActions(user(b))
    println("  now: $actions; for the host: ${manager.createUserActions(user(ClientId.localId))}")
    // Performs the last of b's actions; the step expects it to reach the kickUser handler above.
    actions.last().actionPerformed(AnActionEvent(project))
  }
  // a followed the host, so this also ends the model.followers entry added for a by bindSession.
  step("${user(a).name} stops following") { fmm.unregisterFollower(a) }
  step("the project closes") { project.close() }
}

/** The host's part when a guest connects: a session whose end unregisters the user. */
private fun joinGuest(project: Project, fmm: FollowMeManager, id: ClientId, name: String) {
  // The guest's session is opened first, so its disposal can end the registration made below.
  val session = ClientSessionsManager.openProjectSession(project, id)
  val lifetime = LifetimeDefinition()
  // Disposing the session ends the lifetime, which ends the user's registry entry, for example
  // after the disconnect step.
  Disposer.register(session) { lifetime.terminate() }
  fmm.registerUser(lifetime, id, name)
}

/** The host's side of the session protocol: the registry flows into the model; the client's follow goes back. */
private fun bindSession(lt: Lifetime, fmm: FollowMeManager, model: UserModel) {
  // The host's id; only follows that involve it are carried between the registry and the model.
  val me = ClientId.localId
  // Identity transform: the registry's user properties are copied into the model unchanged and
  // kept in sync for lt.
  fmm.userProperties.flowInto(lt, model.userProperties) { it }
  // Each registry user is added to model.users and removed again when that entry's lifetime ends.
  fmm.users.view(lt) { userLt, _, user ->
    model.users[user.userId] = user
    userLt.onTermination { model.users.remove(user.userId) }
  }
  // Only followers of the host are mirrored: a -> host enters model.followers, while b -> a does
  // not.
  fmm.followers.view(lt) { followerLt, who, whom ->
    if (whom != me) return@view
    val id = RdUserId(who.value)
    model.followers[id] = id
    followerLt.onTermination { model.followers.remove(id) }
  }
  // Client's follow request. null clears the host's follow if it has one; an id makes the host
  // follow that user.
  model.follow.advise(lt) { id ->
    if (id == null) {
      if (fmm.followers.containsKey(me)) fmm.unregisterFollower(me)
      return@advise
    }
    val whom = ClientId(id.clientIdValue)
    fmm.registerFollower(me, whom)
    // The registry may record a different lead than the one requested; !! assumes the registration
    // above left an entry for the host.
    val actual = fmm.followers[me]!!
    // When they differ, the model is told both the requested user and the one actually followed.
    if (actual != whom) model.followingRetarget.fire(RdUserFollowingRetarget(fmm.getUser(whom), fmm.getUser(actual)))
  }
  model.jumpTo.advise(lt) { println("  host view jumps to ${it.clientIdValue}") }
  model.followingRequest.advise(lt) { println("  model: following request for ${it.userId.clientIdValue} (force=${it.force})") }
}

/**
 * Assumes the platform's ToolWindowEx and InternalDecoratorImpl implementations; any other throws
 * ClassCastException.
 */
private fun decorator(project: Project, id: String) =
  (ToolWindowManager.getInstance(project).getToolWindow(id) as ToolWindowEx).decorator as InternalDecoratorImpl

/**
 * Searches direct children only and throws NoSuchElementException when none is of type T.
 */
private inline fun <reified T> Container.child(): T = components.filterIsInstance<T>().first()

private fun printState(project: Project, fmm: FollowMeManager, manager: UserManager) {
  // Maps ids to display names, with null for an id that has no registry entry.
  fun names(ids: Collection<ClientId>) = ids.map { fmm.users[it]?.name }
  val host = ClientId.localId
  // Registry view: each user with its color bucket, each follow pair, the host's followers with
  // and without the host, users in full sync with the host, and the guest limit.
  println("  registry: users ${fmm.users.values.map { "${it.name}#${it.colorBucket}" }} follows ${fmm.followers.entries.map { "${fmm.users[it.key]?.name}->${fmm.users[it.value]?.name}" }}" +
          " host's followers ${names(fmm.getFollowers(host))} (guests ${names(fmm.getFollowersWithoutHost(host))})" +
          " full sync with host ${names(fmm.users.keys.filter { fmm.isFullSyncBetweenHostAndClient(it) })}" +
          " at guest limit ${CwmSessionManager.getInstance(project).isAtConcurrentGuestLimit(project)}")
  // Client view, as read from the manager that was bound to the model.
  println("  client: me ${manager.me.value?.name} lead ${manager.lead.value?.name} recent lead ${manager.recentLead.value?.name}" +
          " followers ${manager.followers.map { it.name }} connected ${manager.connectableUsers.values.map { "${it.user.name}=${it.connected.value}" }}" +
          " session enabled ${manager.sessionEnabled.value}")
  val windows = TOOL_WINDOWS.map { id ->
    val decorator = decorator(project, id)
    // Marked dismissed only when the property is exactly true; null or false adds nothing.
    val dismissed = if (ClientProperty.get(decorator, BackendToolwindowUnsupportedNotificationTracker.KEY) == true) " (dismissed)" else ""
    "$id: ${decorator.headerComponent?.child<JLabel>()?.text ?: "-"}$dismissed"
  }
  println("  tool windows: ${windows.joinToString(" | ")}")
}
