/*
 * Keeps each device's Latest document current through Morphia and answers questions about
 * connection state from it. Writes are filtered updates matched on the device field, and each
 * reports true only when MongoDB says a document was modified. Reads fetch the first Latest for
 * the device and leave the decision to the entity. deleteAntiLockout reuses updateLatest and adds
 * a log entry.
 */
package com.selleza.services;

import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.UsedConnectionAddress;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.result.UpdateResult;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.updates.UpdateOperator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.updates.UpdateOperators.inc;
import static dev.morphia.query.updates.UpdateOperators.set;
import static dev.morphia.query.updates.UpdateOperators.unset;

public class DeviceLatestServiceImpl implements DeviceLatestService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceLatestServiceImpl.class);
    private final LogService logService;
    private final Datastore datastore;

    @Inject
    public DeviceLatestServiceImpl(LogService logService, Datastore datastore) {
        this.logService = logService;
        this.datastore = datastore;
    }

    @Override
    public boolean updateLatest(UUID deviceId, Instant timestamp, String... fields) {
        if (timestamp == null) {
            timestamp = Instant.now();
        }

        List<UpdateOperator> operators = new ArrayList<>();
        for (String field : fields) {
            operators.add(set(field, timestamp));
            if (field.equals("ssh")) {
                operators.add(set("consecutiveConnectionFailures", 0));
            } else if (field.equals("failedSsh")) {
                operators.add(inc("consecutiveConnectionFailures"));
            }
        }

        UpdateResult updateResult = datastore
                .find(Latest.class)
                .filter(eq("device", deviceId))
                .update(new UpdateOptions(), operators.toArray(UpdateOperator[]::new));

        // MongoDB counts only real changes, so writing a value a field already holds reports zero
        // and returns false.
        return updateResult.getModifiedCount() > 0;
    }

    @Override
    public boolean updateUsedConnectionAddress(UUID deviceId, UsedConnectionAddress usedConnectionAddress) {
        UpdateOperator update;
        // A null address removes the field instead of storing null.
        if (usedConnectionAddress != null) {
            update = set("usedConnectionAddress", usedConnectionAddress);
        } else {
            update = unset("usedConnectionAddress");
        }

        return datastore
                .find(Latest.class)
                .filter(eq("device", deviceId))
                .update(new UpdateOptions(), update).getModifiedCount() > 0;
    }

    @Override
    public boolean canEstablishConnection(UUID deviceId) {
        Latest latest = getForDevice(deviceId);
        return latest != null && latest.canEstablishConnection();
    }

    @Override
    public Latest getForDevice(UUID deviceId) {
        // A null id returns null before any query is run, and callers then treat the device as
        // unable to connect or not down.
        if (deviceId == null) {
            return null;
        }

        return datastore
                .find(Latest.class)
                .filter(eq("device", deviceId))
                .first();
    }

    @Override
    public boolean deleteAntiLockout(UUID deviceId) {
        // Anti-lockout is cleared by stamping nextConnectionAttempt with the current time. The log
        // entry is written only when that update modified a document; otherwise the method returns
        // false.
        Instant now = Instant.now();
        boolean antiLockoutRemoved = updateLatest(deviceId, now, "nextConnectionAttempt");
        if (antiLockoutRemoved) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.put("deviceId", deviceId.toString());
            logger.info("Cleared anti lockout for device {}. (Set next connection attempt to {}.)", deviceId, now);
            logService.addLogEntry(MessageCode.DEVICE_ANTI_LOCKOUT_DEACTIVATED, LogEntry.Severity.INFO, builder.build());
            return true;
        }

        return false;
    }

    @Override
    public boolean deviceWasDown(UUID deviceId) {
        Latest latest = getForDevice(deviceId);
        return latest != null && latest.sshIsDown();
    }
}
