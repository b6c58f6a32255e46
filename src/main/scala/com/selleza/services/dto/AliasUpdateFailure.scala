package com.selleza.services.dto

import com.fasterxml.jackson.annotation.JsonAutoDetect
import scala.jdk.CollectionConverters._

@JsonAutoDetect
class AliasUpdateFailure(
  private[this] val conflicts: java.util.Map[String, String]
) {
  def getConflicts: java.util.Map[String, String] = conflicts

  /**
   * Requires a non-null, non-empty map in which every alias has a non-blank reason; otherwise it
   * throws IllegalArgumentException.
   */
  private def ensureConflictsSpecifiedAndAllReasonsProvided(): Unit = {
    if (conflicts != null && !conflicts.isEmpty) {
      // Keeps entries whose reason is null or whitespace-only, so {"a" -> "  "} reports alias a.
      val emptyKeys = conflicts.asScala.filter { case (_, v) => v == null || v.trim.isEmpty }
      if (emptyKeys.nonEmpty) {
        throw new IllegalArgumentException(s"No failure reason for following aliases found: [${emptyKeys.keySet.mkString(", ")}]")
      }
    } else {
      throw new IllegalArgumentException(s"Conflicts map cannot be empty")
    }
  }

  /* Dto validation */{
    // Runs in the constructor body, so invalid input fails construction and no instance is
    // created.
    ensureConflictsSpecifiedAndAllReasonsProvided()
  }
}
