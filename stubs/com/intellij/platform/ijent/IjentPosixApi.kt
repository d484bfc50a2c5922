// Stand-in for the remote-agent API of a POSIX machine: here the agent is this machine.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelTunnelsPosixApi

class IjentPosixApi {
  val tunnels: EelTunnelsPosixApi = EelTunnelsPosixApi()
}
