package com.selleza.exceptions;

/**
 * Failure of an SSH call to a device: the connection could not be made or used, or the command
 * could not be run. Callers map it to "device not reachable".
 */
public class SshException extends RuntimeException {

  public SshException(String message) {
    super(message);
  }

  public SshException(String message, Throwable cause) {
    super(message, cause);
  }
}
