/*
 * Holds one logger named after SshAuthSocketForwarder for callers to share.
 */
package com.intellij.clouds.docker.gateway.ijent

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

object SshAuthSocketForwarder {
  val logger: Logger = logger<SshAuthSocketForwarder>()
}
