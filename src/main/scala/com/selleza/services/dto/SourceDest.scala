/*
 * Holds one side of a rule's address match; not marks it negated.
 */
package com.selleza.services.dto

import scala.beans.BeanProperty

case class SourceDest(
  @BeanProperty any: String,
  @BeanProperty network: String,
  @BeanProperty address: String,
  @BeanProperty port: String,
  @BeanProperty not: Boolean
)
