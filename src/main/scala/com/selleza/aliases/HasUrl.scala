package com.selleza.aliases

/** An alias whose content is one URL table, downloaded again every updateFreq days. */
trait HasUrl extends Alias {
  def url: UrlAddress
  def updateFreq: String
}
