/*
 * Exposes UiSettings entities, keyed by UUID, through the inherited repository unchanged.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.UiSettings;

import java.util.UUID;

public class UiSettingsRepository extends MorphiaResourceRepository<UiSettings, UUID> {
}
