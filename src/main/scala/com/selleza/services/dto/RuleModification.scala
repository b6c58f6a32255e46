/*
 * Holds the username, time and description of one rule change.
 */
package com.selleza.services.dto

import scala.beans.BeanProperty

case class RuleModification(
  @BeanProperty username: String,
  @BeanProperty time: String,
  @BeanProperty description: String
)
