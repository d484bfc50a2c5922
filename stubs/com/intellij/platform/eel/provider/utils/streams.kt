// Stand-in for the remote-agent API's stream adapters.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelReceiveChannel
import com.intellij.platform.eel.EelSendChannel
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels

fun EelReceiveChannel.consumeAsInputStream(): InputStream = Channels.newInputStream(channel)

fun EelSendChannel.asOutputStream(): OutputStream = Channels.newOutputStream(channel)
