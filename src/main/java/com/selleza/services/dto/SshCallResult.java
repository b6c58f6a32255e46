package com.selleza.services.dto;

import lombok.Value;

/**
 * Outcome of one command run over SSH: exit code (-1 when the device sent none), stdout and stderr
 * as text, and whether the connection dropped before the command ended.
 */
@Value
public class SshCallResult {

    int code;

    String output;

    String error;

    boolean connectionInterrupted;
}
