// Stand-in for the SSH plug-in's agent query relay: one length-prefixed agent request and its reply.
package com.intellij.ssh.impl.sshj

import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import java.io.DataInputStream
import java.io.DataOutputStream

private const val SSH_AGENT_FAILURE = 5
private const val SSH2_AGENT_IDENTITIES_ANSWER = 12
private const val SSH2_AGENT_SIGN_RESPONSE = 14

fun forwardOneQuery(agent: Connector, input: DataInputStream, output: DataOutputStream) {
  val payload = ByteArray(input.readInt())
  input.readFully(payload)
  val buffer = Buffer(payload.size + 20)
  buffer.putInt(payload.size)
  buffer.putByte(payload)
  val reply = try {
    agent.query(buffer)
    // The connector leaves the reply at the start of the buffer but not its length: the reply's own fields give it.
    val parsed = Buffer(buffer.buffer)
    when (parsed.byte) {
      SSH2_AGENT_IDENTITIES_ANSWER -> repeat(2 * parsed.int) { parsed.string }
      SSH2_AGENT_SIGN_RESPONSE -> parsed.string
    }
    buffer.buffer.copyOf(parsed.offSet)
  }
  catch (e: AgentProxyException) {
    byteArrayOf(SSH_AGENT_FAILURE.toByte())
  }
  output.writeInt(reply.size)
  output.write(reply)
  output.flush()
}
