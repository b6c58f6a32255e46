package com.selleza.aliases

/** An alias whose content is downloaded from a list of URLs. */
trait HasAliasUrl[A <: HasAliasUrl[A]] extends Alias {
  def aliasUrls: UrlAddressCollection
  def addresses: ReadOnlyAddresses
  def copyWithAliasUrls(aliasUrls: UrlAddressCollection): A
}
