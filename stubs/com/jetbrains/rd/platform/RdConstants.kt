// Stand-in for the platform's protocol constants: characters not allowed in user names (control and markup characters).
package com.jetbrains.rd.platform

object RdConstants {
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"'/\\\\]")
}
