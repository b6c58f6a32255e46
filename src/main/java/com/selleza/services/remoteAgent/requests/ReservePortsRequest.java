package com.selleza.services.remoteAgent.requests;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The two tunnel ports a connection agent asks to reserve for its key: one for the SSH tunnel and
 * one for the direct view tunnel.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReservePortsRequest extends UsernameAndPasswordOrToken {
    @Min(1)
    @Max(65535)
    private int mainTunnelPort;

    @Min(1)
    @Max(65535)
    private int dvTunnelPort;
}
