/*
 * SshException with a fixed message for an SSH session that has disconnected.
 */
package com.selleza.exceptions;

public class SshSessionDisconnectedException extends SshException {

  public SshSessionDisconnectedException() {
    super("Session disconnected");
  }
}
