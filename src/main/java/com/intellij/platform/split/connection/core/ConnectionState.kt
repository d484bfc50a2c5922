/*
 * The three states a Wire moves through; it starts DISCONNECTED.
 */
package com.intellij.platform.split.connection.core

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
