/*
 * Puts the existing RRD XML first and the update result second in the message, although the
 * constructor takes them in the opposite order.
 */
package com.selleza.exceptions;

public class MalformedRrdImportException extends RuntimeException {

  public MalformedRrdImportException(String newExport, String existingXml) {
    super("Existing DB: [\n" + existingXml + "\n], update result: [\n" + newExport + "\n]");
  }
}
