/*
 * Reports why an agent port reservation failed as a set of Reason values. These become the details
 * of a CANNOT_RESERVE_AGENT_PORTS error entity with a fixed license message.
 */
package com.selleza.exceptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CannotReserveAgentPorts extends RuntimeException implements ErrorEntityCreator {

  public static enum Reason {
    PUBLIC_KEY_ALREADY_USED,
    MAIN_TUNNEL_PORT_ALREADY_USED,
    RESERVATION_MISSING,
    RESERVED_BY_ANOTHER_USER,
    DV_TUNNEL_PORT_ALREADY_USED;
  }

  private final Set<Reason> reasons;

  public CannotReserveAgentPorts(Reason... reasons) {
    // The varargs are copied into a HashSet, so duplicate reasons collapse into one and their
    // order is not kept.
    this.reasons = new HashSet<>(Arrays.asList(reasons));
  }

  public CannotReserveAgentPorts(Set<Reason> reasons) {
    // The given set is stored by reference, so later changes by the caller appear in the error
    // details.
    this.reasons = reasons;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.CANNOT_RESERVE_AGENT_PORTS)
        .userMessage("Reached the limit of devices attached. Please upgrade the license.")
        .details(reasons)
        .build();
  }
}
