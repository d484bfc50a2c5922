/*
 * Binds a frontend user manager to a shared UserModel and keeps the two in step. bindWithModel
 * must run before any other override, because they all read the lateinit model. It mirrors the
 * model's users, followers, follow target and connection flags into the base class's collections,
 * and it answers incoming follow and stop requests with notifications. Local actions write back by
 * setting model.follow or firing model signals. The request handlers return early when
 * UserRequestFollowingCookie.isLocalChange() is true, which pairs with the
 * UserRequestFollowingCookie.using blocks around this client's own fires. Log and error texts come
 * from an encoded table that decodeString resolves lazily and caches.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

  /**
   * Any read before bindWithModel assigns this throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  companion object {
    // Strings are kept encoded and decoded on first use.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings with the same 31 slots; a slot stays null until
     * decodeString first asks for it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(31)

    private val logger = logger<ThinClientUserManager>()

    /**
     * Indexed by the low byte of an encoded string's first character; the value found is
     * subtracted from both key bytes in decodeString.
     */
    private val decodeOffsets = intArrayOf(
      246, 173, 119, 211, 247, 33, 236, 205, 19, 83,
      207, 58, 152, 239, 210, 185, 200, 164, 148, 108,
      197, 157, 67, 15, 187, 160, 224, 252, 146, 26,
      183, 52, 193, 242, 41, 137, 149, 47, 177, 235,
      55, 162, 14, 51, 153, 66, 106, 70, 250, 59,
      0, 213, 91, 194, 253, 219, 89, 49, 36, 144,
      223, 163, 100, 188, 96, 209, 13, 244, 72, 3,
      87, 215, 243, 88, 141, 35, 201, 190, 150, 133,
      34, 161, 191, 127, 154, 118, 232, 168, 22, 46,
      69, 184, 109, 226, 225, 204, 30, 179, 54, 233,
      104, 57, 143, 231, 176, 241, 32, 123, 159, 105,
      94, 182, 40, 230, 11, 198, 42, 222, 171, 214,
      122, 117, 16, 28, 78, 216, 79, 134, 172, 170,
      64, 68, 77, 71, 132, 218, 175, 99, 38, 50,
      131, 180, 248, 10, 228, 208, 181, 206, 60, 167,
      234, 255, 240, 74, 169, 113, 251, 217, 45, 139,
      82, 44, 124, 178, 92, 114, 20, 62, 147, 73,
      229, 65, 31, 4, 81, 192, 110, 8, 221, 249,
      203, 2, 9, 136, 116, 138, 107, 237, 174, 90,
      103, 196, 165, 120, 86, 220, 212, 85, 95, 166,
      53, 156, 76, 80, 115, 102, 155, 6, 23, 112,
      145, 101, 254, 125, 12, 142, 98, 61, 245, 84,
      195, 135, 5, 121, 130, 17, 21, 18, 75, 128,
      39, 93, 48, 24, 63, 97, 238, 37, 1, 186,
      29, 56, 199, 7, 158, 227, 151, 25, 43, 111,
      189, 126, 140, 129, 202, 27
    )

    /**
     * Cuts two blobs into chunks, where each chunk's length is the character just after the
     * previous chunk and the first length is set directly. Every character is XORed with blobKey
     * xor a salt that cycles every seven positions, and each chunk becomes one slot. More than 31
     * chunks in total would overflow the array.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var blob = "wr\u00c8\u00ce\u0011H\u00f5\u0000\u0000\u0000\u0000"
      var blobLength = blob.length
      var chunkLength = 7
      var position = -1
      var blobKey = 82
      var secondBlob = false
      while (true) {
        // Skips the length character, or moves from -1 to 0 on the first pass, so the substring
        // starts at the chunk's first character.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          val salt = when (j % 7) {
            0 -> 87
            1 -> 102
            2 -> 31
            3 -> 90
            4 -> 111
            5 -> 40
            else -> 85
          }
          chars[j] = (chars[j].code xor (blobKey xor salt)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // A character remaining past the chunk is read as the next chunk's length, and the loop
        // keeps cutting the same blob.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // The first blob's end switches to the second blob with its own key and first length; the
        // second blob's end finishes the table.
        if (secondBlob) return strings
        blob = "RR\u009f9\u00d1\u0000\u0087\u00c6\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u000ds\u00f2n\u00c3\u00a0\u001e\u00241\u0088\u000b.H\u0001\u001fX\u0092S\u00e2\u00ff\u00cff\u000c\u001bm\u00df\u001c\u009d\u00a2\u000dEP\u0014\u001f\u00e3\u008a%oH\u008b\u00a4\u00b52\u00e7Vw\u0013\u00a9\u001blU\u00c1\u0011)\u00d5N\u005cQ`\u008av\u00be\u0084x\u0008\u00b4\u0007v9\u00b2\u00baZR@\u0014df\u00c4\u00b6\u00c6\u00b0\u00e8\u00e4\u0011\u00b1\u0011\u0003,\u0015sj\u00e1Y\u00c6\u00e1\u000aZ\u005c\u0012\u00bd\u000e\u000c\u00dcj:u\u0000\u0010Fy\u001aK\u00bb\u00ec<\u00f9\u009bm/.H\u009ex\u0091\u0019\u0024bZ\u00c3\u00ed&\u0000\u000f \u00c9\u0096\u009f(I\u0086\u00ee\u00d7R\u0086\u0008\u00cfM6\u0080.#E\u00ce\u0010\u00cd\u00a2\u007f\u000c\u00d0\u0080L\u0083\u008d\u00b3\u00c9\u00fcP\u00d3\u00f1;\u00ea\u00d0\u000c\u0024\u0000\u00f4\u007f\u008e\u0085\u009b\u00f7\u0099\u0084X\u00fd\u0084\u0007\u007f\u00d1\u0093\u00a7~\u00f1\u00c4\u00004\u00df\u00d6\u0016\u0088\u00a2\u0024\u00e9^Q\u00fed\u00f6V\u000bU\u001aP\u00d6t\u00cd\u00d0\u0018\u00a5+;\u00c39\u00c5\u00ec\u0098\u00bd\u008b\u005c\u00c6\u00f0\u008b&\u00b2e}\u001d\u0012e6[\u008d\u00bf\u00f8iT\u0011^\u001d\u00c3G\u0095\u00ba\u0082m\u00b6\u0092\u00d7\u0004i\u0084\u00ee\u00e8Wt\u00a6u\u0095g\u000eR\u0092\u00b0\u00c7h\u00efS\u005c\u0000\u0000"
        blobLength = blob.length
        chunkLength = 8
        position = -1
        blobKey = 43
        secondBlob = true
      }
    }

    /**
     * Maps index xor key xor a constant to a 16-bit slot, which must land in 0..30. Key bytes come
     * from seed xor key: the low byte is used for even positions and the next byte for odd ones.
     * Each byte is shifted by the table offset, then after every character it is rotated right by
     * 3 within 8 bits and XORed with the decoded character. Each position therefore depends on all
     * earlier ones of the same parity. The result is cached, so later calls return the same
     * instance.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xffffda8e.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = decodeOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        // Wraps into 0..255; for example, a low byte of 10 with an offset of 30 gives -20, which
        // becomes 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Cwm actions are offered only when this process is not the controller.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController()

  internal fun bindWithModel(model: UserModel) {
    this.model = model
    // For each connectable user that has properties in the model, the host's connected flag flows
    // into the local entry until that entry's lifetime ends. Users with no properties at that
    // moment are skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val userProperties = this.model.userProperties[connectableUser.user.userId] ?: return@view
      userProperties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each model user is registered under its own lifetime, after its name has been sanitized.
    this.model.users.view(serviceLifetime) { lt, _, rdUserModel ->
      registerUser(lt, sanitizeUser(rdUserModel))
    }

    this.model.followers.view(serviceLifetime) { lt, _, userId ->
      val key = 85568593370175L.toInt()
      // A follower id must already be a connectable user; otherwise binding fails with an
      // exception instead of skipping the id.
      val user = connectableUsers[userId]?.user
                 ?: throw IllegalStateException(decodeString(40060606, 40045611, key) + userId + decodeString(40060577, -40051289, key))
      logger.debug {
        decodeString(40060576, 40053295, key) + user.userId.clientIdValue + decodeString(40060579, -40058934, key) + user.name
      }
      followersList.addUnique(lt, user)
    }

    // A null id means nobody is followed. An id that is not among connectableUsers also leaves
    // leadProperty null.
    this.model.follow.advise(serviceLifetime) { userId ->
      val key = 84704736960176L.toInt()
      if (userId == null) {
        logger.debug { decodeString(608044077, 608051617, key) }
      }
      else {
        logger.debug { decodeString(608044074, -608046687, key) + userId }
      }

      leadProperty.value = if (userId == null) null else connectableUsers[userId]?.user
    }

    // The lead must exist in model.users. The prompt honours request.force, and startFollowing
    // runs only from its callback.
    this.model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val key = 18929244874708L.toInt()
      val lead = this.model.users[request.userId]
                 ?: throw IllegalStateException(decodeString(-1323991732, 1324012120, key) + request.userId + decodeString(-1323991731, 1323991635, key))

      logger.debug {
        decodeString(-1323991742, 1324005749, key) + lead.userId.clientIdValue + decodeString(-1323991741, -1324013354, key) + lead.name
      }

      UserNotifications.askForFollowOtherUser(project, lead, request.force) { startFollowing(lead) }
    }

    this.model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val key = 41548561033791L.toInt()
      // A stop request addressed to any user other than me is treated as a protocol error.
      if (me.value?.userId != userId) throw IllegalStateException(decodeString(952594602, 952568733, key))

      // Stopping and notifying happen only while a lead is set, so a repeated request does
      // nothing.
      if (lead.value != null) {
        logger.debug { decodeString(952594605, -952571761, key) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    this.model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Enables the session on the event thread, after this method has returned and every
    // subscription above is in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Drops every character the regex matches and keeps the id and colour bucket; if the regex
   * matched '<', "a<b" would become "ab".
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    val name = RdConstants.notAllowedNameCharactersRegex.replace(user.name, "")
    return RdUserModel(user.userId, name, user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(-1089519027, -1089516536, 15806569158854L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // A user missing from model.users writes null, which stops following instead of targeting an
    // unknown id.
    model.follow.value = user.userId.takeIf { it in model.users }

    // recentLead wraps whatever lead holds right after the write.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // The lead is captured before clearing, so recentLead keeps the user being left.
    val previousLead = Property(lead.value)

    model.follow.value = null

    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie scope marks the fire as local, so this client's own followingRequest handler
    // ignores it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // Walks the unattended host control chain; any null link leaves only the base actions.
    val thinClientHostSession = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value

    // The host is never offered a kick action.
    if (thinClientHostSession == null || user.isHost) {
      return super.createUserActions(user)
    }

    return super.createUserActions(user) + listOf<AnAction>(
      Separator(),
      createKickAction(thinClientHostSession, user)
    )
  }
}
