/*
 * Checks that forwarding a local SSH agent gives a socket path that answers like the agent and
 * disappears when the forwarding is closed. The test starts ssh-agent on a temporary socket and
 * adds a fresh key. It compares ssh-add -l output through both sockets, then expects the forwarded
 * socket to be gone and unusable.
 */
package com.intellij.clouds.docker.gateway.ijent

import com.intellij.platform.ijent.IjentPosixApi
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SshAgentForwardingTest {
  /**
   * Runs a command against the given agent socket and returns its exit code and merged output.
   */
  private fun run(socket: Path, vararg command: String): Pair<Int, String> {
    val process = ProcessBuilder(*command).redirectErrorStream(true).apply { environment()["SSH_AUTH_SOCK"] = socket.toString() }.start()
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
  }

  @Test
  fun `forwarded socket answers as the local agent until closed`(@TempDir dir: Path) {
    val agentSocket = dir.resolve("a.sock")
    val agent = ProcessBuilder("ssh-agent", "-D", "-a", agentSocket.toString()).redirectErrorStream(true).start()
    val scope = CoroutineScope(Dispatchers.Default)
    try {
      // Waits until ssh-agent has created its socket; -D keeps it in the foreground so destroy can
      // stop it.
      while (!Files.exists(agentSocket)) Thread.sleep(20)
      assertEquals(0, run(agentSocket, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "test key", "-f", dir.resolve("key").toString()).first)
      assertEquals(0, run(agentSocket, "ssh-add", dir.resolve("key").toString()).first)
      val expected = run(agentSocket, "ssh-add", "-l")

      val (path, forwarding) = runBlocking { IjentPosixApi().forwardLocalSshAgent(SSHAgentConnector(JNAUSocketFactory(), agentSocket.toString()), scope) }
      val forwarded = Path.of(path)
      assertEquals(expected, run(forwarded, "ssh-add", "-l"))
      assertTrue(expected.second.contains("test key"))
      assertEquals(0, run(forwarded, "ssh-add", "-L").first)

      forwarding.close()
      assertFalse(Files.exists(forwarded))
      assertNotEquals(0, run(forwarded, "ssh-add", "-l").first)
    }
    finally {
      // Cancelling the scope ends forwarding work started in it.
      scope.cancel()
      agent.destroy()
    }
  }
}
