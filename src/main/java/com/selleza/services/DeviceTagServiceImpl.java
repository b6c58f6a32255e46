/*
 * Computes tag statistics with a raw aggregation over the "devices" collection: one DeviceTag per
 * tag slug, with its devices, display names and count. It also adds or removes a Tag on many
 * devices through multi-document updates. Listing and removal from all devices are narrowed to the
 * devices the current user may access, as reported by the device group service. The update methods
 * return MongoDB's modified-document count.
 */
package com.selleza.services;

import com.selleza.services.dto.AllowedDevices;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.updates.UpdateOperators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.Document;

public class DeviceTagServiceImpl implements DeviceTagService {
    /**
     * Primary-strength English collation, under which string comparisons ignore case and
     * diacritics.
     */
    private static final Collation COLLATION_ENGLISH = Collation.builder()
            .collationStrength(CollationStrength.PRIMARY).locale("en").build();

    private final Datastore datastore;
    private final DeviceGroupService deviceGroupService;

    @Inject
    public DeviceTagServiceImpl(Datastore datastore, DeviceGroupService deviceGroupService) {
        this.datastore = datastore;
        this.deviceGroupService = deviceGroupService;
    }

    /**
     * Maps one $group result to a DeviceTag. The slug comes from _id, a missing count becomes 0,
     * and names become distinct display values ordered from most to least frequent. For example,
     * [a, B, a] becomes [a, B]. Names with equal counts have no defined order.
     */
    private static DeviceTag documentToDeviceTag(Document document) {
        List<UUID> deviceIds = document.get("devices", List.class);
        List<String> names = document.get("names", List.class);
        List<String> sortedNames = names.stream().collect(Collectors.collectingAndThen(
                Collectors.groupingBy(s -> s, Collectors.counting()),
                map -> map.entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList())));
        return new DeviceTag(new Tag(document.getString("_id")), document.getInteger("count", 0),
                deviceIds, sortedNames);
    }

    @Override
    public List<DeviceTag> getAllTags() {
        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        List<Document> pipeline = new ArrayList<>();
        // The match runs first, so tags on devices outside the user's limit are never unwound or
        // counted.
        if (allowedDevices.cannotAccessAll()) {
            pipeline.add(new Document("$match",
                    new Document("_id", new Document("$in", allowedDevices.getIds()))));
        }
        // Emits one document per tag entry. Devices without tags produce no output and so never
        // appear in the result.
        pipeline.add(Document.parse("{$unwind: '$tags'}"));
        // count adds 1 per tag entry with that slug, so it equals the device count only when each
        // device holds the slug once.
        pipeline.add(Document.parse(
                "{$group: {_id:'$tags.slug', names: {$push: '$tags.value'}, devices: {$push : '$_id'}, count: {$sum: 1} }}"));
        pipeline.add(Document.parse("{$sort: {_id: 1}}"));
        AggregateIterable<Document> aggIter = datastore.getDatabase().getCollection("devices")
                .aggregate(pipeline).allowDiskUse(true);
        List<DeviceTag> result = new ArrayList<>();
        aggIter.map(DeviceTagServiceImpl::documentToDeviceTag).into(result);
        return result;
    }

    @Override
    public long addTagToDevices(Tag tag, Set<UUID> deviceIds) {
        // The ne filter skips devices that already hold an equal tag, so push never duplicates it.
        // The returned count includes only devices that actually gained the tag.
        return datastore.find(Device.class).filter(
                Filters.in("id", deviceIds),
                Filters.ne("tags", tag)
        ).update(
                new UpdateOptions().multi(true),
                UpdateOperators.push("tags", tag)
        ).getModifiedCount();
    }

    @Override
    public long removeTagFromDevices(Tag tag, Set<UUID> deviceIds) {
        // The eq filter selects only devices that hold the tag, and pullAll removes every equal
        // occurrence from each of them.
        return datastore.find(Device.class).filter(
                Filters.in("id", deviceIds),
                Filters.eq("tags", tag)
        ).update(
                new UpdateOptions().multi(true),
                UpdateOperators.pullAll("tags", Collections.singletonList(tag))
        ).getModifiedCount();
    }

    @Override
    public long removeTagFromAllDevices(Tag tag) {
        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        Query<Device> query = datastore.find(Device.class).filter(Filters.eq("tags", tag));
        if (allowedDevices.cannotAccessAll()) {
            // Users limited to certain devices only affect those ids; otherwise every tagged
            // device is updated.
            query.filter(Filters.in("id", allowedDevices.getIds()));
        }

        return query.update(new UpdateOptions().multi(true), UpdateOperators.pullAll("tags", Collections.singletonList(tag)))
                .getModifiedCount();
    }
}
