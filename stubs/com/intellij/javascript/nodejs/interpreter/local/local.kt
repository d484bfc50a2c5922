// Stand-in for the Node.js plug-in's local interpreters: a node executable, its version from `node --version`.
package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.util.text.SemVer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File
import kotlin.concurrent.thread

class NodeJsLocalInterpreter(val interpreterSystemIndependentPath: String) : NodeJsInterpreter {
  private var version: Promise<SemVer>? = null

  val isElectron: Boolean get() = File(interpreterSystemIndependentPath).name.startsWith("electron")

  @Synchronized
  override fun provideCachedVersionOrFetch(): Promise<SemVer> = version ?: AsyncPromise<SemVer>().also { promise ->
    version = promise
    thread(isDaemon = true) {
      try {
        val process = ProcessBuilder(interpreterSystemIndependentPath, "--version").redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText().trim()
        SemVer.parseFromText(text.removePrefix("v"))?.let { promise.setResult(it) } ?: promise.setError("Not a Node.js version: $text")
      }
      catch (e: Exception) {
        promise.setError(e)
      }
    }
  }
}

class NodeJsLocalInterpreterManager {
  /**
   * Looks only for a file named node on the PATH, so node.exe on Windows is not found; the
   * plug-in's manager also considers interpreters configured in the IDE.
   */
  fun detectMostRelevant(): NodeJsLocalInterpreter? =
    System.getenv("PATH").split(File.pathSeparator).map { File(it, "node") }.find { it.canExecute() }?.let { NodeJsLocalInterpreter(it.path) }

  val interpreters: List<NodeJsLocalInterpreter> get() = listOfNotNull(detectMostRelevant())

  companion object {
    private val instance = NodeJsLocalInterpreterManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
