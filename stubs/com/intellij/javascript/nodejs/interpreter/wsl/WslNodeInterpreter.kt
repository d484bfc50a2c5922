// Stand-in for the Node.js plug-in's WSL interpreter (no WSL here).
package com.intellij.javascript.nodejs.interpreter.wsl

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.util.text.SemVer
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise

class WslNodeInterpreter : NodeJsInterpreter {
  override fun provideCachedVersionOrFetch(): Promise<SemVer> = rejectedPromise("No WSL")
}
