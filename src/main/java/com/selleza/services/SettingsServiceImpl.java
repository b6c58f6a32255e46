/*
 * Caches the newest Settings and saves new versions under a check that the client edited the
 * current one. A static lock guards the cache and the save, and each successful save triggers
 * old-config cleanup on a background thread.
 */
package com.selleza.services;

import com.selleza.exceptions.IncorrectValueException;
import com.selleza.services.dto.SettingsCreateDto;
import com.selleza.storage.entities.Settings;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SettingsServiceImpl implements SettingsService {
	private static final Logger logger = LoggerFactory.getLogger(SettingsServiceImpl.class);
    private static final Object lock = new Object();
	private final Datastore datastore;
	private final DeviceService deviceService;
    private Settings latest;

	@Inject
	public SettingsServiceImpl(Datastore datastore, DeviceService deviceService) {
		this.datastore = datastore;
		this.deviceService = deviceService;
	}

	/**
	 * Picks the entity with the greatest createdAt; an empty collection is an
	 * IllegalStateException. Also used for SystemSettings.
	 */
	public static <ENTITY> ENTITY fetchLatest(Datastore datastore, Class<ENTITY> clazz) {
		final ENTITY latest = datastore.find(clazz).first(new FindOptions().sort(Sort.descending("createdAt")));
		if (latest == null)
			throw new IllegalStateException("No settings detected. Check migrations not being applied.");

		return latest;
	}

    @Override
    public Settings getLatest() {
        synchronized (lock) {
            if (latest == null) {
                latest = fetchLatest(datastore, Settings.class);
            }
        }
        return latest;
    }

    @Override
    public UUID create(SettingsCreateDto settingsDto) {
		synchronized (lock) {
			final Settings settings = Settings.fromDto(settingsDto, UserService.getCurrentUser(datastore).getId());

			// Optimistic check: a DTO built from an older version is refused, so two clients
			// cannot both save on the same base.
			if (!settingsDto.getLatestId().equals(getLatest().getId())) {
				throw new IncorrectValueException("ID of latest doesn't match");
			}

			datastore.save(settings);
			latest = settings;

			// The cleanup runs after the save on a new single thread; shutdown lets that task
			// finish while the lock is released and create returns.
			ExecutorService es = Executors.newSingleThreadExecutor();
			es.execute(deviceService::deleteOldConfigs);
			es.shutdown();

			return settings.getId();
		}
	}
}
