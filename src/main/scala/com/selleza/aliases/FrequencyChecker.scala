/*
 * Throws IncorrectAliasException when the frequency parses as a float but is infinite, NaN, zero
 * or negative. Text that does not parse, including an empty string, is accepted.
 */
package com.selleza.aliases

import com.selleza.aliases.exceptions.IncorrectAliasException

import scala.util.control.Exception.allCatch

object FrequencyChecker {

  def requireCorrectFrequency(frequencyCandidate: String): Unit = {
    allCatch.opt(frequencyCandidate.toFloat) match {
      case None =>
        //can as well be empty
      case Some(freq) if freq.isInfinite || freq.isNaN || freq <= 0 =>
        throw new IncorrectAliasException("Incorrect update frequency")
      case _ =>
    }
  }
}
