/*
 * Looks up a key in the messages.DockerGatewayBundle resource bundle, loaded once, and fills {0},
 * {1}, ... with params through MessageFormat.
 */
package com.intellij.clouds.docker.gateway

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerGatewayBundle {
  private val bundle = ResourceBundle.getBundle("messages.DockerGatewayBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
