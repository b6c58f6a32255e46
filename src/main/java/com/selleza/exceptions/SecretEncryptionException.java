/*
 * Unchecked wrapper that carries an encryption failure as its cause.
 */
package com.selleza.exceptions;

public class SecretEncryptionException extends RuntimeException {

  public SecretEncryptionException(Throwable cause) {
    super(cause);
  }
}
