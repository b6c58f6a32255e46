/*
 * Synchronization failure carrying the map of conflicting names, which must be non-empty.
 */
package com.selleza.aliases.exceptions

class AliasesSynchronizationException(
    val conflictingNames: Map[String, String]
) extends RuntimeException(
      s"""Failed to synchronize aliases ${conflictingNames.mkString(", ")}"""
    ) {
  require(conflictingNames != null && conflictingNames.nonEmpty, "conflicting names cannot be empty")
}
