/*
 * Reads required attributes from a TURN answer, throwing TurnError when one is missing or of
 * another type.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message
import java.net.InetSocketAddress

internal object TurnAttributeCollector {
  fun getLifetime(message: Message): Int =
    (message.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime ?: throw TurnError("No LIFETIME in the answer")

  fun getMappedAddress(message: Message): InetSocketAddress {
    val attribute = message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute
                    ?: throw TurnError("No mapped address in the answer")
    // The address is stored XORed with the magic cookie and transaction id, so the message's id is
    // needed to decode it.
    return attribute.getAddress(message.transactionID)
  }
}
