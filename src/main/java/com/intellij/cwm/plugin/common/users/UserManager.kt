/*
 * Keeps reactive views of one project's session users: connectable users by id, followers, the
 * lead being followed, the local user and whether the session is on. Subclasses write through the
 * protected or private mutable properties while others observe the read-only views. registerUser
 * ties a user's entries to a lifetime so they vanish when it ends. The file also builds per-user
 * follow actions, tells whether a user runs with the local client id, and offers a per-thread flag
 * marking following requests made by this client.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/** The users of a session as this client sees them: who is connected, whom it follows and who follows it. */
abstract class UserManager(val project: Project) : Disposable {
  companion object {
    /**
     * Resolved as a project service, so each project has one instance.
     */
    fun getInstance(project: Project): UserManager = project.service()
  }

  private val connectableUsersMap = ViewableMap<RdUserId, ConnectableUser>()
  val connectableUsers: IViewableMap<RdUserId, ConnectableUser> = connectableUsersMap

  protected val followersList = ViewableList<RdUserModel>()
  val followers: IViewableList<RdUserModel> = followersList

  protected val leadProperty: IProperty<RdUserModel?> = Property(null)
  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * Only subclasses replace it, swapping in another property rather than setting a value.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)
    protected set

  private val meProperty = Property<RdUserModel?>(null)
  val me: IPropertyView<RdUserModel?> = meProperty

  protected val sessionEnabledProperty: IProperty<Boolean> = Property(false)
  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  /**
   * Nested under the project lifetime, so it ends no later than the project does.
   */
  protected val serviceLifetime: Lifetime = project.lifetime.createNested()

  /** The project closes: the session ends. */
  override fun dispose() = sessionEnabledProperty.set(false)

  open val cwmActionsAllowed: Boolean
    get() = true

  /**
   * Adds the user as connected, replacing any entry with the same id; the user becomes me when its
   * client id matches the current one, or the local id when none is current.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    connectableUsersMap[user.userId] = ConnectableUser(user, Property(true))
    if (user.userId.clientIdValue == (ClientId.getCurrentOrNull() ?: ClientId.localId).value) meProperty.value = user
    // On termination the entry goes by id, and me is cleared only if it still equals this user.
    lifetime.onTermination {
      connectableUsersMap.remove(user.userId)
      if (meProperty.value == user) meProperty.value = null
    }
  }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // No actions when they are disallowed or for this client's own user, compared by id.
    if (!cwmActionsAllowed || user.userId == me.value?.userId) return emptyList()
    // The follow entry toggles: the current lead gets "Stop following", anyone else "Follow".
    val follow = if (lead.value?.userId == user.userId) DumbAwareAction.create("Stop following") { stopFollowing() }
                 else DumbAwareAction.create("Follow") { startFollowing(user) }
    return listOf(follow,
                  DumbAwareAction.create("Jump to") { jumpTo(user) },
                  DumbAwareAction.create("Ask to follow me") { requestFollowing(user, false) })
  }
}

data class ConnectableUser(val user: RdUserModel, val connected: IProperty<Boolean>)

/** The host runs with the local client id. */
val RdUserModel.isHost: Boolean
  get() = userId.clientIdValue == ClientId.localId.value

/** Marks following requests sent by this client while [using] runs, so that its own handlers skip them. */
object UserRequestFollowingCookie {
  private val local = ThreadLocal.withInitial { false }

  fun isLocalChange(): Boolean = local.get()

  /**
   * Sets the flag only for this thread while block runs and restores the previous value even on
   * exception, so a nested call leaves the outer one still marked.
   */
  fun <T> using(block: () -> T): T {
    val old = local.get()
    local.set(true)
    try {
      return block()
    }
    finally {
      local.set(old)
    }
  }
}
