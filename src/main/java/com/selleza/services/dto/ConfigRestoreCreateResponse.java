/*
 * Immutable response pairing a request id with a ConfigRestore entity.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.ConfigRestore;

import java.util.UUID;

import lombok.Value;

@Value
public class ConfigRestoreCreateResponse {
	UUID requestId;
	ConfigRestore restore;
}
