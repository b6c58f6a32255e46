/*
 * Serves a device's firewall rules by storing fetched rules and keeping a per-device in-memory
 * cache of parsed InternalRules. It builds the rules view from those parsed rules plus rules
 * exported from the latest config XML. Both rule lists go through the same restriction check, so
 * hidden rules are dropped for users without the "rules:read_restricted" permission. A rules
 * update applies a change list to the config-derived collection, validates it and stores a
 * RulesUpdate. That update is then rejected by a global or per-device switch, or queued as a
 * device task. Rule state counters from the device are parsed from JSON, which may be an array or
 * an object.
 */
package com.selleza.services;

import com.selleza.aliases.ConfigContextFullXml;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.exceptions.RuleValidationException;
import com.selleza.rules.Add;
import com.selleza.rules.Modify;
import com.selleza.rules.Rule;
import com.selleza.rules.RuleChange;
import com.selleza.rules.RuleChangeList;
import com.selleza.rules.RuleCollectionWithConfigContext;
import com.selleza.rules.RuleCollectionWithContextCreator;
import com.selleza.rules.RulesWithContext;
import com.selleza.services.dto.Gateway;
import com.selleza.services.dto.InternalRules;
import com.selleza.services.dto.OpnRuleLabel;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.RulesDto;
import com.selleza.services.dto.RulesStatesDto;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RestrictedRules;
import com.selleza.storage.entities.Rules;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.RulesUpdateRequest;
import com.selleza.storage.entities.User;
import com.selleza.tasks.TaskFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Streams;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.immutable.Seq;
import scala.collection.immutable.Vector;
import scala.jdk.CollectionConverters;

/**
 * As a singleton, the one cache and its clearing deadline are shared by every caller of this
 * service.
 */
@Singleton
public class RulesServiceImpl implements RulesService {
    private static final Logger logger = LoggerFactory.getLogger(RulesServiceImpl.class);

    private final DeviceTaskService deviceTaskService;
    private final UserService userService;
    private final ConfigService configService;
    private final DeviceContactService deviceContactService;
    private final SettingsService settingsService;
    private final TaskFactory taskFactory;
    private final Datastore datastore;
    /**
     * Keyed by device id. Entries are added on save and on a cache miss in getLatestInternalRules,
     * replaced on each save, and dropped when parsing fails or when the device no longer exists in
     * the datastore.
     */
    private final ConcurrentHashMap<UUID, InternalRules> internalRulesCache = new ConcurrentHashMap<>();

    // Every two hours, cache entries of devices that no longer exist are dropped.
    private Instant nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);

    @Inject
    public RulesServiceImpl(Datastore datastore,
                            DeviceTaskService deviceTaskService,
                            UserService userService,
                            ConfigService configService,
                            DeviceContactService deviceContactService,
                            SettingsService settingsService,
                            TaskFactory taskFactory) {
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.userService = userService;
        this.configService = configService;
        this.deviceContactService = deviceContactService;
        this.taskFactory = taskFactory;
        this.settingsService = settingsService;
    }

    @Override
    public boolean requestRulesFetch(UUID deviceId) {
        // Per the interface contract, this returns false when an equal fetch task is already
        // queued, so repeated requests do not stack up.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchRulesTask(deviceId));
    }

    @Override
    public void save(Rules rules) {
        // The entity is persisted before the cache is touched, so a parse failure below still
        // leaves the stored rules in place.
        datastore.save(rules);

        // Populate cache
        try {
            InternalRules newRules = InternalRules.apply(rules);
            // The cache key comes from the rules' own device, so the entity must carry a device
            // reference.
            internalRulesCache.put(rules.getDevice().getId(), newRules);
        } catch (Exception e) {
            logger.error("Unable to parse rules for cache.", e);
            // Dropping the stale entry makes the next getLatestInternalRules call reload and
            // reparse from the datastore instead of serving rules older than what was just saved.
            internalRulesCache.remove(rules.getDevice().getId());
        }
    }

    @Override
    public RulesDto getRules(UUID deviceId) {
        InternalRules internalRules = getLatestInternalRules(deviceId);

        // No rules.
        if (internalRules.contentMd5() == null) {
            return new RulesDto(
                    null, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList());
        }

        RichConfig richConfig = configService.getLatestRichConfigForDevice(deviceId);
        Config config = configService.getLatestForDevice(deviceId);
        Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();

        Set<String> restrictedRules = getRestrictedRules(deviceId);
        // The permission decides whether restricted rules are kept in a reduced form or removed
        // entirely, for both the parsed and the config-derived lists.
        boolean canReadRestricted = userService.userHasPermission(userService.getCurrentUser(),
                "rules:read_restricted");
        Collection<Rule> internalRulesWithRestrictions = restrictInternalRules(internalRules, restrictedRules,
                canReadRestricted);

        // Gateway names from the parsed rules are given to the config context along with the
        // config XML and the device's OS version.
        ConfigContextFullXml configContext = ConfigContextFullXml.apply(
                config.getContent(),
                device.getOsVersion(),
                gatewayNames(internalRules)
        );
        RulesWithContext configRulesWithContext = configContext.createRuleCollection().export();
        // The exported config rules get labels and restriction applied here, and the same
        // restricted-id set is used as for the parsed rules above.
        configRulesWithContext = restrictAndAdjustConfigRules(
                configRulesWithContext, internalRules.getOpnUuidsToLabels(), restrictedRules, canReadRestricted
        );

        return new RulesDto(
                configRulesWithContext.asJsonString(),
                internalRulesWithRestrictions,
                richConfig.interfaces(),
                internalRules.gateways(),
                richConfig.schedules(),
                richConfig.categories()
        );
    }

    @Override
    public Rules getLatestRules(UUID deviceId) {
        // Sorting by createdAt descending and taking the first result gives the newest stored
        // rules for the device.
        return datastore.find(Rules.class).filter(
                Filters.eq("device", deviceId)
        ).first(new FindOptions().sort(Sort.descending("createdAt")));

    }

    @Override
    public InternalRules getLatestInternalRules(UUID deviceId) {
        // The entry is read before the periodic clearing runs, so this call can still return an
        // entry that the clearing removes.
        InternalRules cachedRules = internalRulesCache.get(deviceId);
        clearCacheIfNeeded();

        // On a miss, the newest rules are loaded and parsed, and the result is cached. If
        // InternalRules.apply throws, the exception propagates and nothing is cached.
        if (noCacheEntry(cachedRules)) {
            Rules latestRules = getLatestRules(deviceId);
            InternalRules newRules = InternalRules.apply(latestRules);
            internalRulesCache.put(deviceId, newRules);
            return newRules;
        }

        return cachedRules;
    }

    @Override
    public void restrictRules(UUID deviceId, Set<String> ruleIds) {
        // Each device keeps at most one RestrictedRules document. An existing one has its whole id
        // set replaced, together with the current user, instead of being merged.
        RestrictedRules restrictedRules = datastore.find(RestrictedRules.class).filter(
                Filters.eq("device", deviceId)
        ).first();

        if (restrictedRules != null) {
            restrictedRules.setRuleIds(ruleIds, userService.getCurrentUser());
        } else {
            // A new document needs the Device entity itself, so it is looked up by id before
            // construction.
            Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
            restrictedRules = new RestrictedRules(device, ruleIds, userService.getCurrentUser());
        }

        datastore.save(restrictedRules);
    }

    @Override
    public Set<String> getRestrictedRules(UUID deviceId) {
        RestrictedRules restrictedRules = datastore.find(RestrictedRules.class).filter(Filters.eq("device", deviceId)).first();
        // With no stored document, a new empty mutable set is returned, which restricts only rules
        // whose tracker and uuid are both blank.
        return restrictedRules != null ? restrictedRules.getRuleIds() : new HashSet<>();
    }

    @Override
    public RulesStatesDto getRulesStates(UUID deviceId) {
        // The device contact service supplies the raw JSON. The shape and the fallback to an empty
        // map are handled in parseRuleStates.
        String statesJson = deviceContactService.getRuleStatesJson(deviceId);
        return new RulesStatesDto(parseRuleStates(statesJson));
    }

    /**
     * Initializes rules update processing.
     * <p>
     * Think of this as a request that may or may not be fulfilled. The request may be rejected immediately (see
     * {@link RulesUpdate#markRejected(RulesUpdate.RulesUpdateRejectionReason)}), it may fail because a device cannot be
     * reached or finish successfully.
     *
     * @param deviceId id of a device to apply rules update to
     * @param changes  rule changes to be applied to device configuration
     */
    @Override
    public UUID requestRulesUpdate(UUID deviceId, RuleChangeList changes) {
        Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
        // Unlike getRules, a missing device is rejected here with EntityNotFoundException before
        // any config is read.
        ensureDeviceExists(device);

        Config config = configService.getLatestForDevice(deviceId);
        InternalRules internalRules = getLatestInternalRules(deviceId);
        ConfigContextFullXml configContext = ConfigContextFullXml.apply(
                config.getContent(), device.getOsVersion(), gatewayNames(internalRules)
        );
        RuleCollectionWithConfigContext<ConfigContextFullXml> collection = configContext.createRuleCollection();
        // The base collection stays unchanged, and applyChanges yields a separate updated
        // collection. Both are needed for validation and for resolving the previous rules.
        RuleCollectionWithConfigContext<ConfigContextFullXml> updatedCollection = collection.applyChanges(changes);

        // Only rules added or modified by the change list are passed as touched rules to
        // checkChanges.
        validateRulesOrThrow(collection, updatedCollection, touchedRules(changes));

        User currentUser = userService.getCurrentUser();
        RulesUpdateRequest request = new RulesUpdateRequest(currentUser);
        // Change targets are resolved against the base collection, so the stored update records
        // each rule as it was before the change.
        List<Rule> previousRules = RuleChangeTargets.resolve(
                collection, CollectionConverters.SeqHasAsJava(changes.changes()).asJava()
        );
        RulesUpdate rulesUpdate = new RulesUpdate(currentUser, config.getDevice(), changes, previousRules, request);

        // Both switches are checked independently. When both are set, markRejected is called
        // twice, with the device reason last.
        boolean updatesDisabledGlobally = settingsService.getLatest().getDisabled().isFirewallUpdates();
        if (updatesDisabledGlobally) {
            logger.info("Rules update rejected because it's disabled globally. Device: {}.", deviceId);
            rulesUpdate.markRejected(RulesUpdate.RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_GLOBALLY);
        }

        boolean updatesDisabledForDevice = device.getDisabled() != null && device.getDisabled().isFirewallUpdates();
        if (updatesDisabledForDevice) {
            logger.info("Rules update rejected because it's disabled for device: {}.", deviceId);
            rulesUpdate.markRejected(RulesUpdate.RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_FOR_DEVICE);
        }

        // The update is saved even when it is rejected, so its id can always be looked up through
        // getRulesUpdate.
        datastore.save(rulesUpdate);
        if (updatesDisabledGlobally || updatesDisabledForDevice) {
            return rulesUpdate.getId();
        }

        // When the task service does not accept the update task, the update is finished as
        // DEVICE_NOT_REACHABLE and saved a second time. The id is returned either way.
        boolean success = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateRulesTask(rulesUpdate));
        if (!success) {
            rulesUpdate.markFinishedWithStatus(RulesUpdate.RulesUpdateStatus.DEVICE_NOT_REACHABLE);
            datastore.save(rulesUpdate);
        }

        return rulesUpdate.getId();
    }

    private void validateRulesOrThrow(
            RuleCollectionWithConfigContext<ConfigContextFullXml> base,
            RuleCollectionWithConfigContext<ConfigContextFullXml> updated,
            Set<Rule> touchedRules) {
        // checkChanges compares the updated collection with the base for the touched rules only.
        // It returns issue messages grouped by key, and an empty map means the update is valid.
        Map<String, Seq<String>> issues = CollectionConverters.MapHasAsJava(
                updated.checkChanges(base, CollectionConverters.SetHasAsScala(touchedRules).asScala().toSet())
        ).asJava();

        if (issues.isEmpty()) {
            return;
        }

        // Each key's messages are joined with commas, so a key with messages "a" and "b" becomes
        // "a,b" in the exception.
        Map<String, String> conflicts = new HashMap<>();
        for (Map.Entry<String, Seq<String>> entry : issues.entrySet()) {
            conflicts.put(entry.getKey(), entry.getValue().mkString(","));
        }

        throw new RuleValidationException(conflicts);
    }

    /**
     * Only Add and Modify changes contribute their new rule, and any other RuleChange type adds
     * nothing. Equal rules collapse into one set entry.
     */
    static Set<Rule> touchedRules(RuleChangeList changes) {
        Set<Rule> touched = new HashSet<>();
        for (RuleChange change : CollectionConverters.SeqHasAsJava(changes.changes()).asJava()) {
            if (change instanceof Add) {
                touched.add(((Add) change).rule());
            } else if (change instanceof Modify) {
                touched.add(((Modify) change).rule());
            }
        }
        return touched;
    }

    /**
     * A null InternalRules or gateway list gives an empty set. Blank names are dropped and
     * duplicate names collapse.
     */
    private static Set<String> gatewayNames(InternalRules internalRules) {
        if (internalRules == null || internalRules.gateways() == null) {
            return Collections.emptySet();
        }
        return internalRules.gateways().stream()
                .map(Gateway::getName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    @Override
    public RulesUpdate getRulesUpdate(UUID updateId) {
        return datastore.find(RulesUpdate.class).filter(Filters.eq("id", updateId)).first();
    }

    private static Collection<Rule> restrictInternalRules(
            InternalRules internalRules, Set<String> restrictedRules, boolean canReadRestricted) {
        // A rule is restricted when its tracker, uuid or label is in the set, or when both tracker
        // and uuid are blank. For example, with the set {"r1"}, a rule with tracker "r1" is
        // replaced by its restricted form. The filter keeps every rule whose restricted() is not
        // TRUE, null included, and keeps TRUE rules only with canReadRestricted. A rule already
        // marked restricted is therefore hidden even when it matched nothing.
        return internalRules.rules().stream().map(rule -> {
            // Restrict if the rule matches.
            boolean isRestricted = restrictedRules.contains(rule.tracker()) ||
                    restrictedRules.contains(rule.uuid()) ||
                    restrictedRules.contains(rule.label()) ||
                    (StringUtils.isBlank(rule.tracker()) && StringUtils.isBlank(rule.uuid()));
            if (!isRestricted) {
                return rule;
            }
            return rule.restrictRule();
        }).filter(rule -> (Boolean.TRUE.equals(rule.restricted()) && canReadRestricted) ||
                (!Boolean.TRUE.equals(rule.restricted()))).collect(Collectors.toList());
    }

    /**
     * Rebuilds the exported config rules under the original context, adjusting each rule's label
     * and position before the restriction check.
     */
    private RulesWithContext restrictAndAdjustConfigRules(
            RulesWithContext rulesWithContext, Map<String, OpnRuleLabel> opnUuidsToLabels,
            Set<String> restrictedRules, Boolean canReadRestricted) {
        List<Rule> rules = CollectionConverters.SeqHasAsJava(rulesWithContext.rules()).asJava();
        List<Rule> mappedList = new ArrayList<>(rules.size());
        AtomicInteger index = new AtomicInteger(0);
        for (Rule rule : rules) {
            // The label comes from the uuid-to-label map. When the uuid is absent, the fallback
            // object carries the rule's own label, so the label stays unchanged.
            String label = opnUuidsToLabels.getOrDefault(rule.uuid(), new OpnRuleLabel(
                    rule.uuid(), rule.label(), "")).label();

            rule = rule.modifyField("label", label);
            // The index counts every config rule, including rules dropped below. With rules at
            // positions 0, 1 and 2 and position 1 hidden, the result holds indexes 0 and 2.
            rule = rule.modifyField("indexInConfig", index.getAndIncrement());

            // The check runs after the label is replaced, so a restricted id matches the mapped
            // label and not the original one.
            boolean isRestricted = restrictedRules.contains(rule.tracker()) ||
                    restrictedRules.contains(rule.uuid()) ||
                    restrictedRules.contains(rule.label()) ||
                    (StringUtils.isBlank(rule.tracker()) && StringUtils.isBlank(rule.uuid()));

            if (isRestricted) {
                rule = rule.restrictRule();
            }

            if (Boolean.TRUE.equals(rule.restricted()) && !canReadRestricted) {
                continue;
            }

            mappedList.add(rule);
        }

        // The kept rules are turned into a Scala Vector and rebuilt with the original context, so
        // the exported JSON keeps that context and holds only these rules.
        Vector<Rule> scalaRules = Vector.from(CollectionConverters.IterableHasAsScala(mappedList).asScala());
        return RuleCollectionWithContextCreator.create(
                rulesWithContext.context(), scalaRules
        ).export();
    }

    private static Map<String, RulesStatesDto.RuleState> parseRuleStates(String statesJson) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(statesJson);
            // A JSON array is parsed as a list of tracker-keyed entries, and any other JSON as an
            // object keyed by rule label. Unparseable JSON is logged and yields an empty map.
            return rootNode.isArray() ? parsePfSenseRuleStates(rootNode) : parseOpnsenseRuleStates(rootNode);
        } catch (JsonProcessingException e) {
            logger.error("Unable to parse rule states.", e);
            return new HashMap<>();
        }
    }

    private static Map<String, RulesStatesDto.RuleState> parseOpnsenseRuleStates(JsonNode rootNode) {
        Map<String, RulesStatesDto.RuleState> states = new HashMap<>();
        // Each field name becomes both the map key and the state's label. The value object
        // supplies the evaluations, packets, bytes and states counters, each read with asLong.
        rootNode.fields().forEachRemaining(node -> {
            String ruleLabel = node.getKey();
            JsonNode data = node.getValue();
            RulesStatesDto.RuleState state = new RulesStatesDto.RuleState(
                    ruleLabel,
                    data.get("evaluations").asLong(),
                    data.get("packets").asLong(),
                    data.get("bytes").asLong(),
                    data.get("states").asLong());
            states.put(ruleLabel, state);
        });
        return states;
    }

    private static Map<String, RulesStatesDto.RuleState> parsePfSenseRuleStates(JsonNode rootNode) {
        Map<String, RulesStatesDto.RuleState> states = new HashMap<>();

        for (JsonNode node : rootNode) {
            // The tracker text is the key unless it falls into one of the ranges below. Entries
            // with the same key have their four counters summed.
            String ruleId = node.get("tracker").asText();
            // The map has no defined iteration order. The patterns are disjoint, though, so at
            // most one can match and the order does not matter.
            Map<String, String> ruleIdToRuleRange = Map.of(
                    "10\\d\\d\\d", "10000-10999",
                    "11\\d\\d\\d", "11000-11999",
                    "12\\d\\d\\d", "12000-12999");
            for (Map.Entry<String, String> entry : ruleIdToRuleRange.entrySet()) {
                // matches requires the whole string to fit. "10500" becomes "10000-10999", while
                // "100500" and "9500" keep their own text.
                if (ruleId.matches(entry.getKey())) {
                    ruleId = entry.getValue();
                    break;
                }
            }

            RulesStatesDto.RuleState existing = states.get(ruleId);
            RulesStatesDto.RuleState state;
            // Counters for a key seen before are added together. For example, trackers "10001"
            // with 5 packets and "10500" with 3 packets give "10000-10999" with 8 packets.
            if (existing != null) {
                state = new RulesStatesDto.RuleState(
                        ruleId,
                        node.get("evaluations").asLong() + existing.getEvaluations(),
                        node.get("packets").asLong() + existing.getPackets(),
                        node.get("bytes").asLong() + existing.getBytes(),
                        node.get("states").asLong() + existing.getStates());
            } else {
                state = new RulesStatesDto.RuleState(
                        ruleId,
                        node.get("evaluations").asLong(),
                        node.get("packets").asLong(),
                        node.get("bytes").asLong(),
                        node.get("states").asLong());
            }
            states.put(ruleId, state);
        }

        return states;
    }

    private boolean noCacheEntry(InternalRules cachedInternalRules) {
        return cachedInternalRules == null;
    }

    private void clearCacheIfNeeded() {
        if (nextCacheClearing.isBefore(Instant.now())) {
            // The deadline moves forward before the device query, so clearing runs at most once
            // per two-hour window, and only when getLatestInternalRules is called.
            nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);
            // The projection loads only device ids. retainAll on the key-set view then removes
            // cache entries whose device id is missing from the datastore.
            Set<UUID> allDeviceKeys = Streams.stream(
                    datastore.find(Device.class).iterator(new FindOptions().projection().include("id"))
            ).map(Device::getId).collect(Collectors.toSet());
            internalRulesCache.keySet().retainAll(allDeviceKeys);
        }
    }

    private void ensureDeviceExists(Device device) {
        if (device == null) {
            // A null device means the id lookup found nothing.
            throw new EntityNotFoundException("no such device");
        }
    }
}
