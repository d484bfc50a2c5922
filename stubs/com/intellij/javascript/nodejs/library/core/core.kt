// Stand-in for the Node.js plug-in's core library settings: no core library is configured here.
package com.intellij.javascript.nodejs.library.core

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer

class NodeCoreLibraryVersion(val nodeVersion: SemVer)

class NodeCoreLibraryConfigurator {
  val configuredCoreLibraryVersion: NodeCoreLibraryVersion? = null

  fun isAvailable(@Suppress("UNUSED_PARAMETER") interpreter: NodeJsInterpreter) = false

  /**
   * Does nothing and never runs onDone, unlike the plug-in, which runs it when configuration
   * finishes.
   */
  fun configureAndAssociateWith(interpreter: NodeJsInterpreter, version: SemVer, roots: List<VirtualFile>, onDone: Runnable) {}

  companion object {
    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project) = NodeCoreLibraryConfigurator()
  }
}

class NodeCoreLibraryManager {
  val associatedRoots: List<VirtualFile> = emptyList()

  companion object {
    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project) = NodeCoreLibraryManager()
  }
}
