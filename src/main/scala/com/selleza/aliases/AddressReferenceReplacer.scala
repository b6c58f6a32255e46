/*
 * Lets an alias type rename an entry in its address collection and get back a new alias of its own
 * type through copyWithAddress.
 */
package com.selleza.aliases

trait AddressReferenceReplacer[ALIAS <: AddressReferenceReplacer[ALIAS]] extends Alias {

  def addressCol: AddressCollection
  def copyWithAddress(address: AddressCollection): ALIAS
  def copyWithRenamedAddress(oldName: String, newName: String): ALIAS =
    copyWithAddress(addressCol.copyWithRenamedAddress(oldName, newName))
}
