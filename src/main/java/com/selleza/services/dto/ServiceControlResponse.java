/*
 * Response to a service control command that carries the command's standard output, which must not
 * be null to pass validation.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.Value;

@Value
public class ServiceControlResponse {

    @NotNull
    private final String standardOutput;

    @ConstructorProperties("standardOutput")
    public ServiceControlResponse(String standardOutput) {
        this.standardOutput = standardOutput;
    }
}
