/*
 * Describes a failed SSH connectivity check against a device address and turns it into an error
 * entity. Its details hold the address and port, plus the username and authentication type when an
 * SSH config is known. The caller chooses the top-level error code. The single field error is
 * always tagged SSH_ERROR on sshConfig and carries the raw error text.
 */
package com.selleza.exceptions;

import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.SshConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

public class ConnectivityException extends RuntimeException implements ErrorEntityCreator {

  private final SshConfig sshConfig;
  private ConnectionAddress connectionAddress;
  private String error;
  private final ErrorEntity.ErrorCode errorCode;

  public ConnectivityException(ErrorEntity.ErrorCode errorCode, ConnectionAddress connectionAddress, SshConfig sshConfig, String error) {
    // The message reads fields from both sshConfig and connectionAddress, so both must be non-null
    // for this constructor.
    super(String.format("Cannot establish SSH connection to the %s @ %s, port [%s]",
            sshConfig.getUsername(), connectionAddress.getAddress(), connectionAddress.getPort()));
    this.errorCode = errorCode;
    this.connectionAddress = connectionAddress;
    this.error = error;
    this.sshConfig = sshConfig;
  }

  /**
   * Used when no SSH config exists. The error text is left null and passes into the field error as
   * is.
   */
  public ConnectivityException(ErrorEntity.ErrorCode errorCode, ConnectionAddress connectionAddress) {
    super(String.format("Missing SSH config for [%s]",
            connectionAddress));
    this.errorCode = errorCode;
    this.connectionAddress = connectionAddress;
    this.sshConfig = null;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    // Guava's ImmutableMap builder rejects null values, so the address and port must be non-null
    // when this runs.
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("address", connectionAddress.getAddress());
    builder.put("port", connectionAddress.getPort());
    // Only the constructor that received an SshConfig adds the username and authType.
    if (this.sshConfig != null) {
      builder.put("username", this.sshConfig.getUsername());
      builder.put("authType", this.sshConfig.getAuthType().name());
    }

    return ErrorEntity.builder()
            .errorCode(errorCode)
            .userMessage("Connectivity check failed.")
            .details(builder.build())
            .errors(Collections.singletonList(new FieldError(ErrorEntity.ErrorCode.SSH_ERROR, "sshConfig", error)))
            .build();
  }
}
