package com.selleza.aliases

import com.selleza.aliases.exceptions.IncorrectAliasException

import scala.collection.immutable.Seq

object UrlChecker {

  val urlRegex = """\b(([\w-]+://?|www[.])[^\s()<>]+(?:\([\w\d]+\)|([^\p{Punct}\s]|/)))""".r

  def urlCorrect(urlCandidate: String): Boolean = {
    (urlCandidate != null) &&
    (
      urlCandidate.isEmpty ||
      (
        //The regex alone is not strict, so also check that the whole value contains only ASCII chars
        (urlRegex.findFirstIn(urlCandidate).isDefined) && urlCandidate.matches("^[\\u0000-\\u007F]*$")
      )
    )
  }

  def requireCorrectUrls(urlCandidates: UrlAddress*): Unit = {
    val incorrect = urlAddressesIncorrectLocally(urlCandidates)
    if (incorrect.nonEmpty) {
      throw new IncorrectAliasException("Incorrect URL value(s): " + incorrect.map(_.value).mkString("[", ", ", "]"))
    }
  }

  def requireCorrectUrls(urlAddressCollection: UrlAddressCollection): Unit = {
    requireCorrectUrls(urlAddressCollection.urls:_*)
  }

  def allUrlAddressesCorrectLocally(urlAddresses: Seq[UrlAddress]): Boolean = {
    urlAddressesIncorrectLocally(urlAddresses).isEmpty
  }

  def urlAddressesIncorrectLocally(urlAddresses: Seq[UrlAddress]): Seq[UrlAddress] =
    urlAddresses.filterNot(ua => urlCorrect(ua.value))

}
