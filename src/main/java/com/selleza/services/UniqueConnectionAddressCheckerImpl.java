/*
 * Rejects a device whose primary or backup connection addresses collide with those stored on any
 * other device. The check loads every other device's addresses from the Morphia datastore and
 * gathers the candidate's own addresses. It then intersects the two sets and, if anything
 * overlaps, throws AlreadyExistsException with one field error per clashing address. Set
 * membership relies on ConnectionAddress equality and hashing.
 */
package com.selleza.services;

import com.selleza.exceptions.AlreadyExistsException;
import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.FieldError;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.google.common.collect.Streams;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class UniqueConnectionAddressCheckerImpl implements UniqueConnectionAddressChecker {

    private final Datastore datastore;

    @Inject
    public UniqueConnectionAddressCheckerImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public void ensureConnectionAddressAndPortUnique(Device deviceToCheck) {
        final Set<ConnectionAddress> currentAddresses = getConnectionAddressesOfOtherDevices(deviceToCheck);

        final Set<ConnectionAddress> candidateAddresses = getAllConnectionAddressesStream(deviceToCheck).collect(Collectors.toSet());

        // Keeps only the stored addresses the candidate also uses; e.g. stored {A, B, C} and
        // candidate {B, D} leave {B}, so only B is reported.
        currentAddresses.retainAll(candidateAddresses);
        if(!currentAddresses.isEmpty()) {
            throw new AlreadyExistsException("Device with such (backup) connection address(es) and port already exist(s).",
                    getErrorsWithDuplicatedAddresses(deviceToCheck, currentAddresses));
        }
    }

    /**
     * Builds one field error per duplicate; an address equal to the device's primary address is
     * reported under connectionAddress, and any other under backupConnectionAddresses.
     */
    private List<FieldError> getErrorsWithDuplicatedAddresses(Device deviceToCheck, Set<ConnectionAddress> currentAddressesWithPorts) {
        return currentAddressesWithPorts.stream()
                .map(ca -> new FieldError(ErrorEntity.ErrorCode.ALREADY_EXISTS,
                        ca.equals(deviceToCheck.getConnectionAddress()) ? "connectionAddress" : "backupConnectionAddresses", ca.toString()))
                .collect(Collectors.toList());
    }

    private Set<ConnectionAddress> getConnectionAddressesOfOtherDevices(Device deviceToCheck) {
        Query<Device> query = datastore.find(Device.class);

        // An already saved device is excluded by id, so updating it is not blocked by its own
        // stored addresses; a new device is compared against all devices.
        if(!deviceToCheck.notCreatedYet()) {
            query.filter(Filters.ne("id", deviceToCheck.getId()));
        }

        // Only the two address fields are projected, since nothing else is read.
        final Iterator<Device> iterator = query.iterator(new FindOptions().projection()
                .include("connectionAddress", "backupConnectionAddresses"));

        return Streams.stream(iterator).flatMap(this::getAllConnectionAddressesStream).collect(Collectors.toSet());
    }

    private Stream<ConnectionAddress> getAllConnectionAddressesStream(Device device) {
        // A device without a backup list contributes only its primary address.
        if(device.getBackupConnectionAddresses() == null) {
            return Stream.of(device.getConnectionAddress());
        }

        return Stream.concat(
            Stream.of(device.getConnectionAddress()),
            device.getBackupConnectionAddresses().stream()
        );
    }
}
