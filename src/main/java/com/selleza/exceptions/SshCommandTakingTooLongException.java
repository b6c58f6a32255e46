/*
 * SshException with a fixed message for a command that is aborted after running too long.
 */
package com.selleza.exceptions;

public class SshCommandTakingTooLongException extends SshException {

  public SshCommandTakingTooLongException() {
    super("Command running for too long. Aborting.");
  }
}
