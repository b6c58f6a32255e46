package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.annotation.targetName
import scala.scalajs.js.annotation.JSExportAll

/** The URLs of a URL alias, in their configured order. */
@JSExportAll
case class UrlAddressCollection(urls: Seq[UrlAddress]) {

  /** Appends the URLs of other that are not here yet. */
  def addNotPresentAddresses(other: UrlAddressCollection): UrlAddressCollection =
    copy(urls = urls ++ other.urls.filterNot(u => urls.exists(_.value == u.value)).distinctBy(_.value))
}

object UrlAddressCollection {
  @targetName("applyAll")
  def apply(urls: UrlAddress*): UrlAddressCollection = new UrlAddressCollection(urls)

  def empty: UrlAddressCollection = new UrlAddressCollection(Seq.empty)

  implicit def rw: ReadWriter[UrlAddressCollection] = macroRW
}
