/*
 * Keeps a registry of connected users and of who follows whom, and exposes both as reactive maps
 * that other code can observe. registerUser adds a user, gives it a free color bucket, creates its
 * properties and ties its removal to the caller's lifetime. Every entry added to the users map is
 * mirrored into a connectable-user map, and each user's connected flag flows into its properties.
 * registerFollower and unregisterFollower edit the follower map and redirect a chain of following
 * by one hop. Log and assertion text is built by decodeString from strings that are unpacked once
 * into a shared cache.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * The constructor lifetime bounds the users-to-connectable-users mirroring. Subclasses supply the
 * thread check and the retargeting callback.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    // Per-character offsets used when unmasking the stored strings
    private val KEY_TABLE = intArrayOf(
      36, 67, 253, 108, 211, 46, 120, 25, 44, 223, 199, 21, 151, 15, 177, 49,
      20, 117, 109, 110, 165, 98, 153, 163, 186, 8, 203, 23, 129, 254, 226, 121,
      27, 149, 57, 255, 144, 106, 157, 76, 138, 134, 207, 236, 6, 14, 63, 69,
      188, 233, 244, 87, 196, 252, 119, 56, 146, 31, 183, 30, 182, 224, 81, 141,
      35, 137, 235, 85, 17, 101, 147, 97, 122, 126, 201, 173, 194, 19, 94, 77,
      71, 29, 26, 197, 37, 248, 222, 239, 125, 112, 0, 193, 229, 58, 83, 100,
      11, 133, 132, 113, 47, 93, 140, 175, 60, 189, 39, 242, 190, 245, 10, 176,
      22, 123, 64, 53, 198, 51, 208, 104, 82, 131, 219, 243, 152, 99, 105, 154,
      54, 50, 61, 234, 216, 124, 55, 221, 162, 4, 130, 205, 232, 156, 172, 96,
      9, 139, 28, 150, 90, 218, 143, 118, 7, 84, 33, 103, 91, 220, 42, 73,
      209, 148, 102, 192, 34, 217, 43, 79, 45, 213, 195, 249, 70, 250, 185, 230,
      241, 238, 66, 170, 78, 247, 231, 159, 68, 161, 215, 135, 237, 228, 40, 88,
      13, 164, 212, 12, 179, 72, 128, 174, 142, 116, 38, 32, 178, 184, 191, 246,
      3, 74, 52, 155, 240, 111, 169, 62, 166, 158, 95, 80, 59, 65, 167, 227,
      24, 181, 210, 89, 168, 206, 107, 225, 202, 114, 180, 75, 127, 171, 18, 16,
      214, 115, 48, 204, 2, 251, 145, 160, 1, 187, 41, 136, 86, 200, 5, 92
    )

    /**
     * Both unpackStrings calls run once at class initialization. The second call starts at the
     * count the first returns, so its pieces go into the next free slots of the 33.
     */
    private val encodedStrings = arrayOfNulls<String>(33).also { strings ->
      val count = unpackStrings("\u00dd N\u00b6G\u0087g]\u0000\u0000\u0000", 8, 61, strings, 0)
      unpackStrings("\u00ff\u00b8_\u00ff\u008ag\u0096{oe\u0004\u00e4|\u0010W\u00e8\u00af:\u0085\u00b6Si\u007fO\u0081\u00fc\u00a6\u00ba\u008c\u0007\u0010\u00ddd\u00cc\u00e6=\u00c7:\u0087\u0098N\u00be\u00fc\u0095\u0097\u00c5/\u0000\u001f\u00b1\u00ec\u00b7\u000d\u00d2|a\u00ef\u00f1\u00b4\u00f2\u009dh\u007f\u00849C\u00fa\u00abFL\u00a0xH\u000c\u00ab\u00fdm\u001bT=\u0000!\u000f\u00f2|.P\u00ba\u00fe\u0089*]\u00d3o\u005cz\u0001\u00a3\u0085\u00c4\u00d1\u0022\u00ea\u00abF\u0010\u0007\u00ec\u00a5,>\u00bfn0!\u0000\u0000\u001f!\u0092\u0084\u00ba\u00f1\u00c9\u00e0o\u0086\u001b\u0080IM\u00f9Xh\u00bf\u001c\u00dd\u00afl]<+\u00a5\u009c\u00ca\u008c\u00a5\u00db\u00b3\u00057|Fg\u00a9\u0001\u001a\u0009\u0024\u00c5\u00f5\u00f9\u00d8p\u0016\u00c8\u00c2\u0001o\u0000\u0005\u00ee\u00e6}4\u00ce\u0001\u0001\u0012^K\u00a1\u009c6\u00a0F9\u0098\u0093\u00df<\u00d4\u0092;\u0000\u00aa\u00a4\u0000\u0000\u0000\u0000\u0000\u0000\u0000#Yo\u00bd\u00cej\u00b6\u00f36\u00efb\u0093Y\u00e4\u000e\u00c4\u0091\u00f7\u00e2\u0012\u00ee\u0092=I\u0015\u00efq\u009cM\u0094h &\u00d4\u00f6\u00c9\u0012\u00d7vM\u008fz\u0090,\u0015D\u0010\u00a3\u00d2\u005c\u005c\u00eb\u008c(\u00ff\u0010\u008d\u0081\u00c6Z|P\u0012u\u009d\u0010\u001e7\u0081\u00eeG\u0000\u0000", 13, 115, strings, count)
    }

    /**
     * Uses the same slot indexes as encodedStrings. decodeString fills a slot on first use.
     */
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project): FollowMeManager {
      return project.service<FollowMeManager>()
    }

    // Splits a packed blob into length-prefixed pieces and unmasks each piece into the target array
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // The seven step values repeat every seven characters. The character at index i is xored
      // with mask xor steps[i % 7].
      val steps = intArrayOf(73, 37, 14, 62, 84, 27, 12)
      var count = start
      // Starts at -1 because the loop increments before each read. The first piece starts at 0,
      // and each later increment skips the length character that comes before the next piece.
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (mask xor steps[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Returns the next free slot so that a second call can append after the first.
        if (position >= packed.length) {
          return count
        }
        // The next piece's length is the code of the character right after the current piece.
        length = packed[position].code
      }
    }

    // Lazily unmasks one stored string and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept. The result must fall within the 33 slots, or the array
      // access throws.
      val slot = (index xor seed xor 0x756e) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first character selects a shift, which lowers both keys. A negative
        // result wraps back into 0..255; for example, a low key byte of 10 with a shift of 36
        // gives -26, which becomes 230.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val keyBits = key xor seed
        var evenKey = (keyBits and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((keyBits and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After each use the key is rotated
        // right by 3 within 8 bits and xored with the new character, so every character depends on
        // the earlier ones of the same parity. For example, key 1 rotates to 32.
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
        // Interned and cached, so later calls return the same instance without recomputing.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  private var nextId = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps each follower to the single client it currently follows. Writing a new value replaces the
   * previous target.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter = OptProperty<Int>(0)
  /**
   * Holds the buckets currently in use. It is passed to calculateColorBucketForUser, and each
   * termination removes one occurrence of its bucket.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  val users: IViewableMap<ClientId, RdUserModel> = myUsers

  init {
    // Each user added gets a ConnectableUser whose connected flag starts as true. Removing the
    // user from myUsers removes its mirrored entry while the lifetime lasts.
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  val connectableUsers: IViewableMap<ClientId, ConnectableUser> = myConnectableUsers

  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties> = myUserProperties

  val followers: IViewableMap<ClientId, ClientId> = myFollowers

  protected abstract fun assertIsDispatchThread()

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    // The host is stored under ClientId.localId, which is the id the host-related helpers below
    // compare against.
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val seed = 72940766816020L.toInt()
    assertIsDispatchThread()
    // This check runs only when assertions are enabled. Otherwise a duplicate id goes on and
    // overwrites the existing entries.
    assert(!users.containsKey(clientId)) { decodeString(-662820990 + 27388, 662820990 - 54706, seed) + clientId }
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val rdUserId = RdUserId(clientId.value)
    val userProperties = RdUserProperties()

    // This subscribes before myUsers is written. When the mirroring creates this client's
    // ConnectableUser, the handler then pipes its connected flag into userProperties.connected.
    // Events for other clients are skipped by comparing raw id values.
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value != rdUserId.clientIdValue) return@view
      event.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
    }
    myUserProperties[rdUserId] = userProperties
    val user = RdUserModel(rdUserId, userName, colorBucket)
    // Writing this entry triggers the mirroring into myConnectableUsers.
    myUsers[clientId] = user
    LOG.debug {
      decodeString(-662820990 + 27389, 662820990 - 41310, seed) + userName +
      decodeString(-662820990 + 27386, -662820990 + 39482, seed) + clientId.value
    }
    // Cleanup runs when the caller's lifetime ends. It frees the color bucket and drops the user,
    // its properties and its own follow entry, then removes everyone who was following this
    // client.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) {
        decodeString(-623893200 + 33606, 623893200 - 51747, 112686433099013L.toInt()) + clientId.value
      }
      LOG.debug {
        decodeString(-623893200 + 33605, 623893200 - 46698, 112686433099013L.toInt()) + userName +
        decodeString(-623893200 + 33604, -623893200 + 48387, 112686433099013L.toInt()) + clientId.value
      }
      occupiedColorBuckets.remove(colorBucket)

      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      myFollowers.remove(clientId)

      // Iterates over a copied list because entries are removed during the loop.
      for ((follower, transitFollow) in followers.toList()) {
        if (transitFollow == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    val seed = 36181999666941L.toInt()
    assertIsDispatchThread()
    // An unknown id raises IllegalStateException instead of returning null.
    return users[clientId] ?: error(decodeString(1195096260 + 64215, -1195096260 - 60907, seed) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    // Returns null when absent, unlike the deprecated overload, which throws.
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val seed = 63022500151096L.toInt()
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
           ?: error(decodeString(-1849921980 - 58344, 1849921980 + 42643, seed) + clientId)
  }

  /**
   * [who] is following [whom]
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val seed = 86102691180120L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decodeString(1481746350 + 29581, -1481746350 - 47125, seed) + who }
    val whoUser = getUser(who)
    val whomUser = getUser(whom)

    LOG.info(decodeString(1481746350 + 29578, 1481746350 + 24209, seed) + whoUser.name +
             decodeString(1481746350 + 29579, 1481746350 + 28533, seed) + who +
             decodeString(1481746350 + 29560, -1481746350 - 40666, seed) + whomUser.name +
             decodeString(1481746350 + 29561, -1481746350 - 32765, seed) + whom)
    // Read before overwriting, so the check below sees whom's own target. For example, if B
    // follows A and C asks to follow B, C ends up following A.
    val retargetedClientId = followers[whom]
    myFollowers[who] = whom

    // If whom follows no one, or follows who back, the direct link stays; the mutual case is what
    // isFullSyncBetween reports.
    if (retargetedClientId == null || retargetedClientId == who) {
      return
    }
    // Only one hop is followed, and subclasses are told through onFollowingRetargeted.
    myFollowers[who] = retargetedClientId
    onFollowingRetargeted(retargetedClientId, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val seed = 48138251789452L.toInt()
    assertIsDispatchThread()

    val whoUser = getUser(who)
    LOG.info(decodeString(258338970 - 24233, -258338970 + 18583, seed) + whoUser.name +
             decodeString(258338970 - 24228, 258338970 + 2683, seed) + who +
             decodeString(258338970 - 24227, -258338970 + 27289, seed))
    // Removes only who's own entry. Clients following who keep their entries.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId) = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId) = isFollowing(who, ClientId.localId)

  /**
   * Compares the stored target directly, so a retargeted follower counts as following the final
   * target, not the client it asked for.
   */
  fun isFollowing(who: ClientId, whom: ClientId) = followers[who] == whom

  fun isFullSyncBetween(user1: ClientId, user2: ClientId) = isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId) =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans every entry and collects the keys whose target is whom.
   */
  fun getFollowers(whom: ClientId) = followers.entries.filter { it.value == whom }.map { it.key }.toList()

  fun getFollowersWithoutHost(whom: ClientId) = getFollowers(whom).filter { it != ClientId.localId }.toList()
}
