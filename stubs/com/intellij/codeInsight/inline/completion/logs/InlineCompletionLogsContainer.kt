// Stand-in for the host's inline completion logs: values logged per phase, kept on the editor.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class InlineCompletionLogsContainer {
  enum class Phase { REQUEST, CONTEXT, COMPLETION }

  private val logs = LinkedHashMap<Phase, MutableList<Pair<String, Any?>>>()

  @Synchronized
  fun add(phase: Phase, name: String, value: Any?) {
    logs.getOrPut(phase) { mutableListOf() } += name to value
  }

  @Synchronized
  private fun snapshot(): Map<Phase, List<Pair<String, Any?>>>? = logs.takeIf { it.isNotEmpty() }?.mapValues { it.value.toList() }

  /**
   * Returns a snapshot at once and waits for nothing, while the platform's container first awaits
   * logs still being added asynchronously.
   */
  suspend fun awaitAndGetCurrentLogsPhased(): Map<Phase, List<Pair<String, Any?>>>? = snapshot()

  companion object {
    private val KEY = Key.create<InlineCompletionLogsContainer>("inline.completion.logs")

    fun get(editor: Editor): InlineCompletionLogsContainer? = editor.getUserData(KEY)

    fun create(editor: Editor): InlineCompletionLogsContainer = InlineCompletionLogsContainer().also { editor.putUserData(KEY, it) }
  }
}
