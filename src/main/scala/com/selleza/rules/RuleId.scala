package com.selleza.rules

import scala.scalajs.js.annotation.JSExportAll

/**
 * Rule id generation. The id is a fresh UUID unique to the rule; the
 * tracker is a Unix-timestamp-based string.
 *
 * Uses `scala.util.Random` rather than a crypto RNG; ids only need to
 * be unique.
 */
@JSExportAll
object RuleId {

  /** 36-char RFC-4122-shaped UUID (variant 10, version 4 marker). */
  def newUuid(): String = {
    val r = new scala.util.Random
    def hex(n: Int): String =
      (0 until n).map(_ => r.nextInt(16).toHexString).mkString
    // 8 + 0..3 yields 8, 9, a or b, whose top two bits are 10.
    val variant = (8 + r.nextInt(4)).toHexString
    // Groups of 8-4-4-4-12 hex digits plus four dashes make 36 characters. The literal 4 is the
    // version digit.
    s"${hex(8)}-${hex(4)}-4${hex(3)}-$variant${hex(3)}-${hex(12)}"
  }

  /** Initial tracker — Unix timestamp in seconds, no padding, no random
   *  suffix. */
  def newTracker(): String = nowSeconds.toString

  /** Successor of `previous` — strictly higher than `previous` and not
   *  less than `now`. Lets the next edit get a fresh tracker even when
   *  time hasn't advanced. */
  def nextTracker(previous: String): String =
    // `previous` must parse as a Long. For example, previous "100" at now 95 gives "101", and at
    // now 200 gives "200".
    math.max(nowSeconds, previous.toLong + 1L).toString

  /** Tracker that doesn't collide with any in `taken`. Starts at `now`
   *  and walks forward until free. */
  def newTracker(taken: Set[String]): String =
    // The search always terminates because `taken` is finite. For example, taken {"100","101"} at
    // now 100 gives "102".
    Iterator.iterate(nowSeconds)(_ + 1L)
      .map(_.toString)
      .find(t => !taken.contains(t))
      .get

  /**
   * Integer division truncates, so 1999 ms gives 1 second.
   */
  private def nowSeconds: Long = System.currentTimeMillis() / 1000
}
