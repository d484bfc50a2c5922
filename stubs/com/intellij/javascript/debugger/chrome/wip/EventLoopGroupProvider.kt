// Stand-in for the JavaScript debugger plug-in's event loop provider (project service): one netty NIO group.
package com.intellij.javascript.debugger.chrome.wip

import com.intellij.openapi.Disposable
import io.netty.channel.nio.NioEventLoopGroup

class EventLoopGroupProvider : Disposable {
  val eventLoopGroup = NioEventLoopGroup(1)

  override fun dispose() {
    eventLoopGroup.shutdownGracefully()
  }
}
