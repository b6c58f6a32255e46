/*
 * Theme request; validation rejects a logo longer than 700000 characters.
 */
package com.selleza.services.dto;

import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class UiThemeCreateRequest {

    @Size(max = 700000)
    private String logo;

    private String colorTheme;

}
