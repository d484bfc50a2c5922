/*
 * Shows a warning header on tool windows whose backend mode is unsupported while the project has
 * followers, and removes it when the followers are gone. The init block sets up three reactions. A
 * tool-window-shown listener adds the header to a single window. A followers watcher scans every
 * registered window whenever the follower set changes between empty and non-empty. A handler for a
 * disabled session clears the dismissal marks. Closing the header sets KEY on the window's
 * decorator, so addNotification skips that window until the mark is cleared. KEY's name and both
 * message keys come from decodeString, which reads the pool that readStringPool unpacks.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

@Suppress("UnstableApiUsage")
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    // per-position masks applied to the chunks of the packed string pool
    private val CHUNK_MASKS = intArrayOf(7, 90, 41, 126, 55, 94, 27)

    // substitution table selected by the first character of an encoded string
    private val KEY_SHIFTS = intArrayOf(
      125, 223, 71, 179, 176, 155, 166, 114, 97, 156,
      107, 224, 91, 233, 105, 72, 4, 16, 208, 118,
      6, 25, 174, 203, 136, 122, 248, 246, 61, 59,
      197, 230, 138, 38, 247, 21, 133, 1, 46, 47,
      205, 53, 17, 186, 77, 185, 42, 252, 54, 99,
      165, 221, 191, 124, 141, 127, 126, 55, 222, 150,
      51, 145, 29, 244, 41, 229, 151, 249, 48, 116,
      24, 7, 117, 22, 83, 81, 65, 172, 15, 37,
      218, 30, 231, 137, 36, 178, 214, 207, 95, 32,
      39, 242, 0, 33, 28, 238, 68, 236, 215, 5,
      86, 243, 20, 241, 213, 62, 253, 154, 255, 8,
      35, 167, 177, 93, 82, 204, 170, 57, 168, 158,
      18, 19, 52, 88, 198, 219, 144, 128, 9, 89,
      79, 102, 14, 109, 169, 250, 163, 73, 210, 226,
      235, 149, 104, 11, 211, 161, 45, 200, 58, 85,
      190, 234, 100, 201, 131, 50, 31, 111, 245, 194,
      202, 193, 209, 43, 142, 26, 92, 228, 64, 237,
      115, 80, 159, 254, 120, 40, 130, 2, 182, 96,
      74, 232, 251, 27, 98, 112, 69, 44, 227, 67,
      148, 187, 173, 181, 129, 63, 134, 56, 240, 101,
      135, 152, 13, 160, 75, 87, 23, 146, 66, 143,
      212, 3, 188, 216, 225, 76, 153, 175, 70, 140,
      106, 49, 164, 199, 34, 147, 108, 196, 94, 10,
      113, 217, 189, 206, 220, 110, 78, 119, 84, 132,
      180, 157, 162, 139, 184, 60, 183, 103, 192, 121,
      195, 239, 123, 90, 12, 171
    )

    /**
     * Companion properties initialise in declaration order, so this pool and the cache below must
     * be declared before KEY, whose initializer calls decodeString.
     */
    private val encodedStrings: Array<String?> = readStringPool()

    /**
     * Per-slot cache of decoded results, sized like the pool so every valid slot fits.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Marks a decorator whose header the user closed; addNotification returns early while it is
     * true.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-532053098, 532047487, 86922080187467L.toInt()))

    // each packed literal is a sequence of chunks; every chunk after the first is preceded by its length
    private fun readStringPool(): Array<String?> {
      // Chunks from both packed literals fill this array in order, so their total count must not
      // exceed 8.
      val pool = arrayOfNulls<String>(8)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("#\u00c7\u00b0]x{\u00a4\u0000\u0024\u00a1\u00c583\u00b0/LY,-L\u000b\u00cdd\u00f3\u0088Le\u00c7\u009b\u000cq\u000f9\u0000\u00bdm@\u00b5\u00a7\u00c1\u001f\u00ec\u00c5\u00db\u009e,\u0003~lD:\u00c1\u001d\u0084\u0006\u0096\u0009|e\u008a\u00e6U\u00ee\u00de\u0093\u00ec\u0086\u009f^\u00e4*\u0006(7\u001dI\u00d4\u00c2N~\u008f\u00e9\u008a\u00cd\u00b0n9\u009631\u0000\u0000", 7, 18), Triple("\u00d9\u009d\u0096\u00b8E\u00c5\u00ac\u0090\u00b2j\u0015*\u005c\u00e1A\u0018\u0081)\u00ea\u0090\u00d7\u00f0\u00db\u0080\u008f\u009e;\u00f1;\u0096\u0000", 30, 100))) {
        var chunkLength = firstLength
        var offset = 0
        while (true) {
          val chars = packed.substring(offset, offset + chunkLength).toCharArray()
          for (j in chars.indices) {
            // The mask index wraps modulo 7, so the masks repeat every seven characters. With key
            // 18, position 8 uses CHUNK_MASKS[1] = 90, and that character is xored with 18 xor 90
            // = 72.
            chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
          }
          pool[count++] = String(chars).intern()
          offset += chunkLength
          if (offset >= packed.length) break
          // The character after a chunk gives the next chunk's length, and offset++ skips it. The
          // loop ends once offset reaches the end of the literal.
          chunkLength = packed[offset].code
          offset++
        }
      }
      return pool
    }

    private fun decodeString(slotKey: Int, cipherKey: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must land in 0..7 to index the pool and the
      // cache.
      val slot = (slotKey xor seed xor 0xfffff7db.toInt()) and 0xffff
      // Returns the cached result, so each slot is decoded at most once.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = cipherKey xor seed
      // Both starting keys subtract the same shift and wrap into 0..255. For example, a low byte
      // of 10 with a shift of 30 gives -20, which wraps to 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        // Even and odd positions keep separate keys. After each character, its key is rotated
        // right by 3 within one byte and xored with the character just produced, so each output
        // depends on earlier ones of the same parity. For example, rotating 1 gives 32.
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  init {
    // Throws if the project has no session for the local client; the session is needed for every
    // backend-mode lookup below.
    val clientProjectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    with(project.messageBus.connect()) {
      subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
        override fun toolWindowShown(toolWindow: ToolWindow) {
          // Returns early without followers, so opening a window in a solo session adds no header.
          if (!hasFollowers()) return
          val backendMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, clientProjectSession)
          if (backendMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      })
    }

    // Shared by the watcher's callbacks. It records whether headers were last added, so follower
    // changes that keep the set non-empty, or keep it empty, trigger no new scan.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) { event ->
      val hasFollowers = hasFollowers()
      if (hasFollowers && !isShown) {
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          val backendMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, clientProjectSession)
          if (backendMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(toolWindow)
        }
      }

    }
    // forget dismissed notifications when the session is disabled
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) { lifetime ->
      val toolWindowManager = ToolWindowManager.getInstance(project)
      // Applies the same filter as addNotification: the window must have created content and an
      // InternalDecoratorImpl decorator. Removing KEY lets a closed header appear again later.
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        toolWindow.contentManagerIfCreated ?: continue
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  /**
   * Reads the current follower set on every call instead of caching it.
   */
  private fun hasFollowers(): Boolean {
    return !UserManager.getInstance(project).followers.isEmpty()
  }

  private fun addNotification(window: ToolWindow) {
    window.contentManagerIfCreated ?: return
    val decoratorImpl = ((window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl) ?: return
    // Respects an earlier dismissal of this window's header.
    if (ClientProperty.get(decoratorImpl, KEY) == true) return
    // Installs the header only in an empty slot, so it never replaces another header component.
    if (decoratorImpl.headerComponent == null) {
      decoratorImpl.headerComponent = MyNotification().apply {
        setText(CodeWithMeBackendBundle.message(decodeString(-1734609412, 1734618671, 81923940811301L.toInt())))
        toolTipText = CodeWithMeBackendBundle.message(decodeString(-1734609411, 1734608181, 81923940811301L.toInt()))

        setCloseAction {
          // Acts only if our notification is still installed. It records the dismissal before
          // clearing the slot.
          decoratorImpl.headerComponent as? MyNotification ?: return@setCloseAction
          ClientProperty.put(decoratorImpl, KEY, true)
          decoratorImpl.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    window.contentManagerIfCreated ?: return
    val decoratorImpl = ((window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl) ?: return
    // Clears only a header of our own type and leaves KEY set, so dismissals last until the
    // session is disabled.
    decoratorImpl.headerComponent as? MyNotification ?: return
    decoratorImpl.headerComponent = null
  }

  /**
   * Marker subclass with a warning background, used to tell this header apart from other header
   * components.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
