package com.selleza.rules

import com.selleza.aliases._

/** Simple utilities for working with rule collection targets. */
object RuleCollectionTargets {

    val all: Seq[Distro] = Seq(OPNsense, pfSense)

    /**
     * Valid names are each distro's toString text, matched case-sensitively.
     */
    val names = all.map(_.toString())

    def isValidName(name: String) = names.contains(name)

    def namesAsString = names.mkString(", ")
    
}
