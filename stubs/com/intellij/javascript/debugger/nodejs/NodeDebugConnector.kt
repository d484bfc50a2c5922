// Stand-in for the JavaScript debugger plug-in's Node.js debug connector: the script (a resource beside this file)
// that a node process loads through NODE_OPTIONS, copied out to a file.
package com.intellij.javascript.debugger.nodejs

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object NodeDebugConnector {
  private var path: Path? = null

  @JvmStatic
  @Synchronized
  fun getDebugConnectorPath(): Path {
    path?.let { return it }
    val stream = NodeDebugConnector::class.java.getResourceAsStream("nodeDebugInitializer/debugConnector.js")
                 ?: throw IOException("nodeDebugInitializer/debugConnector.js is missing")
    val dir = Files.createTempDirectory("node debug")
    val file = dir.resolve("debugConnector.js")
    stream.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
    dir.toFile().deleteOnExit()
    file.toFile().deleteOnExit()
    return file.also { path = it }
  }
}
