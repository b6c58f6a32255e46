/*
 * Throws IncorrectAliasException for any interface other than exactly "lan" or "wan". The match is
 * case-sensitive, and null is rejected.
 */
package com.selleza.aliases

import com.selleza.aliases.exceptions.IncorrectAliasException

object InterfaceChecker {

  private val allowedInterfaces = "lan" :: "wan" :: Nil

  def requireCorrectInterface(interfaceCandidate: String): Unit = {
    if (!allowedInterfaces.contains(interfaceCandidate)){
      throw new IncorrectAliasException("LAN or WAN interface is required.")
    }
  }
}
