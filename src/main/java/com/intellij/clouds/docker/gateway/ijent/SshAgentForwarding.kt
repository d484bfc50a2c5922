/*
 * Relays queries arriving on a Unix socket, opened through the IJent tunnel API, to a local SSH
 * agent in a coroutine that runs in the caller's scope; the returned Closeable stops the relay.
 */
package com.intellij.clouds.docker.gateway.ijent

import com.intellij.docker.agent.util.safeCatching
import com.intellij.platform.eel.listenOnUnixSocket
import com.intellij.platform.eel.provider.utils.asOutputStream
import com.intellij.platform.eel.provider.utils.consumeAsInputStream
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.ssh.impl.sshj.forwardOneQuery
import com.intellij.util.io.DataOutputStream
import com.intellij.util.io.computeDetached
import com.jcraft.jsch.agentproxy.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import java.io.Closeable
import java.io.DataInputStream

/**
 * Forwards queries arriving on a remote Unix socket to the local SSH agent.
 * Returns the remote socket path and a [Closeable] that stops the forwarding.
 */
suspend fun IjentPosixApi.forwardLocalSshAgent(agent: Connector, scope: CoroutineScope): Pair<String, Closeable> {
  val listener = tunnels.listenOnUnixSocket().prefix("ijent-").suffix(".sock")

  val (socketPath, tx, rx) = listener.eelIt()

  val forwardingIn = DataInputStream(rx.consumeAsInputStream())
  val forwardingOut = DataOutputStream(tx.asOutputStream())

  val job = scope.launch {
    computeDetached {
      safeCatching {
        // The loop has no exit condition, so it ends only when forwardOneQuery throws, which is
        // logged at debug level, or when cancellation is observed at yield.
        while (true) {
          yield()
          forwardOneQuery(agent, forwardingIn, forwardingOut)
        }
      }.exceptionOrNull()
        ?.let(SshAuthSocketForwarder.logger::debug)
    }
  }

  // Closeable.close cannot suspend, so runBlocking waits for tx.close; the nested use blocks then
  // close both streams.
  return socketPath.toString() to Closeable {
    job.cancel()
    forwardingIn.use {
      forwardingOut.use {
        runBlocking { tx.close() }
      }
    }
  }

}
