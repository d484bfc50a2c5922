// Stand-in for the host platform's service accessors.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service<T>()

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

/**
 * Creates the service on the calling thread without suspending, unlike the platform's asynchronous
 * loading.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service<T>()

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): RuntimeException =
  RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")
