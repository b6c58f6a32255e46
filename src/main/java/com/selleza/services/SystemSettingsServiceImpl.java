/*
 * Caches the newest SystemSettings and saves new versions only when the client's latestId matches
 * the cached one, following the same pattern as the settings service but without config cleanup.
 */
package com.selleza.services;

import com.selleza.services.dto.SystemSettingsCreateDto;
import com.selleza.storage.entities.SystemSettings;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemSettingsServiceImpl implements SystemSettingsService {
	private static final Logger logger = LoggerFactory.getLogger(SystemSettingsServiceImpl.class);
    /**
     * Its own static lock, separate from the one in SettingsServiceImpl, so the two kinds of
     * settings never block each other.
     */
    private static final Object lock = new Object();
	private final Datastore datastore;
    private SystemSettings latest;

	@Inject
	public SystemSettingsServiceImpl(Datastore datastore) {
		this.datastore = datastore;
	}

    @Override
    public SystemSettings getLatest() {
        synchronized (lock) {
            if (latest == null) {
                latest = SettingsServiceImpl.fetchLatest(datastore, SystemSettings.class);
            }
        }
        return latest;
    }

    @Override
    public UUID create(SystemSettingsCreateDto settingsDto) {
		synchronized (lock) {
			final SystemSettings settings = SystemSettings.fromDto(settingsDto, UserService.getCurrentUser(datastore).getId());

			// A mismatch is reported as IllegalArgumentException and nothing is saved; the cache
			// changes only after a successful save.
			if (!settingsDto.getLatestId().equals(getLatest().getId())) {
				throw new IllegalArgumentException("ID of latest doesn't match");
			}

			datastore.save(settings);
			latest = settings;
			return settings.getId();
		}
	}
}
