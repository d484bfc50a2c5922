// Stand-in for the platform's lifetime helpers: a project's lifetime ends when the project is disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val LIFETIME_KEY = Key.create<LifetimeDefinition>("project.lifetime")

val Project.lifetime: Lifetime
  get() = synchronized(this) {
    getUserData(LIFETIME_KEY) ?: LifetimeDefinition().also { definition ->
      putUserData(LIFETIME_KEY, definition)
      Disposer.register(this) { definition.terminate() }
    }
  }

fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  connection.subscribe(topic, handler)
  lifetime.onTermination { connection.disconnect() }
}
