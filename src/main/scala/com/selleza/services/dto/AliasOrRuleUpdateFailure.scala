/*
 * Holds a map of alias or rule keys to failure reasons for JSON output, and refuses to build when
 * the map is null or empty, or when any reason is null or blank.
 */
package com.selleza.services.dto

import com.fasterxml.jackson.annotation.JsonAutoDetect

import scala.jdk.CollectionConverters.*

@JsonAutoDetect
class AliasOrRuleUpdateFailure(conflicts: java.util.Map[String, String]) {

  def getConflicts: java.util.Map[String, String] = conflicts

  // Runs in the constructor after the conflicts field is set, so a bad map throws
  // IllegalArgumentException and no object is created.
  ensureConflictsSpecifiedAndAllReasonsProvided()

  private def ensureConflictsSpecifiedAndAllReasonsProvided(): Unit = {
    if (conflicts == null || conflicts.isEmpty) {
      throw new IllegalArgumentException("Conflicts map cannot be empty")
    }
    val emptyKeys = conflicts.asScala.filter { case (_, v) => v == null || v.trim.isEmpty }

    if (emptyKeys.nonEmpty) {
      throw new IllegalArgumentException(s"No failure reason for following aliases found: [${emptyKeys.keySet.mkString(", ")}]")
    }
  }
}
