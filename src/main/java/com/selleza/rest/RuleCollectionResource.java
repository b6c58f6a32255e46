/*
 * Serves the "ruleCollections" endpoints, which read, create, rename or replace, and delete named
 * rule collections stored through the Morphia datastore, and push a collection's rules to devices.
 * Synchronizing first builds a map from device id to an optional interface name. It then checks
 * every listed device's distro, and then checks the rules against each device's latest config.
 * Only when both checks pass does it create one RulesUpdate per existing device, all grouped under
 * a single RulesUpdateRequest, so a failed check leaves nothing saved. Each update is rejected by
 * the global or device firewall-update switch, or else saved and queued as a device task; the
 * interface bindings of accepted devices are then written back to the collection.
 */
package com.selleza.rest;

import com.selleza.aliases.ConfigContextFullXml;
import com.selleza.exceptions.AlreadyExistsException;
import com.selleza.exceptions.DeviceDistroMismatchException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.FieldError;
import com.selleza.exceptions.IncorrectValueException;
import com.selleza.exceptions.RuleValidationException;
import com.selleza.rules.PresentInBoth;
import com.selleza.rules.PresentInCollectionOnly;
import com.selleza.rules.PresentInDeviceOnly;
import com.selleza.rules.Rule;
import com.selleza.rules.RuleCollectionSynchronizationOptions;
import com.selleza.rules.RuleCollectionTargets$;
import com.selleza.rules.RuleCollectionWithConfigContext;
import com.selleza.rules.RulePlacement;
import com.selleza.services.ConfigService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.SettingsService;
import com.selleza.services.UserService;
import com.selleza.services.dto.NamedRuleCollectionRequest;
import com.selleza.services.dto.RuleCollectionSyncRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.NamedRuleCollection;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.RulesUpdateRequest;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

import scala.collection.immutable.Vector;
import scala.jdk.CollectionConverters;

@Path("ruleCollections")
@Produces({MediaType.APPLICATION_JSON})
public class RuleCollectionResource extends RestResource {

  // Used whenever a sync request carries no options: rules only in the collection are added, rules
  // only on the device are skipped, rules in both are replaced, and new rules are appended.
  private static final RuleCollectionSynchronizationOptions DEFAULT_SYNC_OPTIONS =
      RuleCollectionSynchronizationOptions.apply(
          PresentInCollectionOnly.apply("AddRule"),
          PresentInDeviceOnly.apply("SkipRule"),
          PresentInBoth.apply("ReplaceRule"),
          RulePlacement.apply("Append"));

  private final UserService userService;
  private final Datastore datastore;
  private final SettingsService settingsService;
  private final DeviceTaskService deviceTaskService;
  private final TaskFactory taskFactory;
  private final ConfigService configService;

  @Inject
  public RuleCollectionResource(
      UserService userService,
      Datastore datastore,
      SettingsService settingsService,
      DeviceTaskService deviceTaskService,
      TaskFactory taskFactory,
      ConfigService configService) {
    this.userService = userService;
    this.datastore = datastore;
    this.settingsService = settingsService;
    this.deviceTaskService = deviceTaskService;
    this.taskFactory = taskFactory;
    this.configService = configService;
  }

  @GET
  @Path("{id}")
  @RequiresPermissions("rule_collections:read")
  public Response get(@PathParam("id") UUID id) {
    var ruleCollection = findOrNull(id);
    if (ruleCollection == null) {
      // A missing collection answers 204 with no body here and in update, while delete and
      // synchronize throw EntityNotFoundException instead.
      return Response.status(Response.Status.NO_CONTENT).build();
    }
    return Response.ok(ruleCollection).build();
  }

  @POST
  @RequiresPermissions("rule_collections:create")
  public Response create(@Valid @NotNull NamedRuleCollectionRequest request) {
    // The distro check runs before the name check, so a request that fails both reports the distro
    // error.
    validateDistro(request.getTargetDistro());
    // A null excludeId means any stored collection with the same name, ignoring case, counts as a
    // conflict.
    assertNameIsUnique(request.getName(), null);
    // The owner is the current user, and a null rules list is stored as an empty list.
    var ruleCollection =
        new NamedRuleCollection(
            userService.getCurrentUser(),
            request.getRules() != null ? request.getRules() : new ArrayList<>(),
            request.getName(),
            request.getTargetDistro());
    datastore.save(ruleCollection);
    return createCreatedResponse(ruleCollection.getId());
  }

  @POST
  @Path("{id}")
  @RequiresPermissions("rule_collections:write")
  public Response update(
      @PathParam("id") UUID id, @Valid @NotNull NamedRuleCollectionRequest request) {
    var ruleCollection = findOrNull(id);
    if (ruleCollection == null) {
      return Response.status(Response.Status.NO_CONTENT).build();
    }
    // Excluding this collection's own id lets it keep its name or change only the case, for
    // example renaming "Web" to "web".
    assertNameIsUnique(request.getName(), id);
    ruleCollection.setName(request.getName());
    // A null rules list leaves the stored rules alone, while an empty list clears them.
    if (request.getRules() != null) {
      // if the name-only update does not contain a rules list, do not overwrite
      ruleCollection.setRules(request.getRules());
    }
    datastore.save(ruleCollection);
    return Response.ok().build();
  }

  @DELETE
  @Path("{id}")
  @RequiresPermissions("rule_collections:delete")
  public Response delete(@PathParam("id") UUID id) {
    var ruleCollection = findOrNull(id);
    if (ruleCollection == null) {
      throw new EntityNotFoundException("Rule collection does not exist");
    }
    // Deletion filters on the id again instead of passing the loaded entity.
    datastore.find(NamedRuleCollection.class).filter(Filters.eq("id", id)).delete();
    return Response.ok().build();
  }

  @POST
  @Path("{id}/synchronize")
  @RequiresPermissions({"rule_collections:sync", "rules:write", "rules:read_restricted"})
  public Response synchronize(
      @PathParam("id") UUID id, @Valid @NotNull RuleCollectionSyncRequest request) {
    var ruleCollection = findOrNull(id);
    if (ruleCollection == null) {
      throw new EntityNotFoundException("Rule collection does not exist");
    }
    Map<UUID, String> interfaceByDevice = request.getInterfaceByDevice();
    // An explicit interface map takes priority; deviceIds are read only when that map is null or
    // empty.
    if (interfaceByDevice == null || interfaceByDevice.isEmpty()) {
      // Fall back to deviceIds without interface bindings.
      interfaceByDevice = new LinkedHashMap<>();
      if (request.getDeviceIds() != null) {
        for (var deviceId : request.getDeviceIds()) {
          // A null interface means this device gets the collection's rules unchanged.
          interfaceByDevice.put(deviceId, null);
        }
      }
    }
    // Returns 400 when neither interfaceByDevice nor deviceIds names a device, before any
    // validation or lookup.
    if (interfaceByDevice.isEmpty()) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Each validator throws on its first failing pass over all devices, so the whole request fails
    // if even one device mismatches.
    validateDeviceDistrosOrThrow(ruleCollection, interfaceByDevice);
    validateSyncRulesOrThrow(ruleCollection, interfaceByDevice);

    // The global switch is read once, so every device in this request is judged against the same
    // value.
    var areFirewallUpdatesDisabled =
        settingsService.getLatest().getDisabled().isFirewallUpdates();
    var user = userService.getCurrentUser();
    // One request object is shared by all per-device updates, and its id is returned to the caller
    // as "requestId".
    var updateRequest = new RulesUpdateRequest(user);
    var accepted = new LinkedHashMap<UUID, UUID>();
    var rejected = new LinkedHashMap<UUID, UUID>();
    for (var entry : interfaceByDevice.entrySet()) {
      var deviceId = entry.getKey();
      var iface = entry.getValue();
      var device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
      // Unknown device ids are skipped silently and appear in neither the accepted nor the
      // rejected map.
      if (device == null) {
        continue;
      }
      var rules = ruleCollection.getRules();
      if (iface != null && !iface.isEmpty()) {
        // A new list with the interface field set on each rule is used for this device only, and
        // the collection's own list stays as it is.
        rules = injectInterface(rules, iface);
      }
      RuleCollectionSynchronizationOptions baseOpts =
          request.getSynchronizationOptions() != null
              ? request.getSynchronizationOptions()
              : DEFAULT_SYNC_OPTIONS;
      // A per-device placement, when given, replaces only the placement of the chosen options.
      var syncOptions = applyPlacementOverride(baseOpts, request.getPlacementByDevice(), deviceId);
      var rulesUpdate =
          new RulesUpdate(
              user,
              device,
              updateRequest,
              rules,
              syncOptions,
              ruleCollection.getId(),
              ruleCollection.getName());
      // A device with no disabled block is treated as allowing updates.
      var isDeviceUpdateDisabled =
          device.getDisabled() != null && device.getDisabled().isFirewallUpdates();
      // The global switch is checked first, so a device that is disabled both globally and locally
      // is rejected with the global reason.
      if (areFirewallUpdatesDisabled) {
        rulesUpdate.markRejected(
            RulesUpdate.RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_GLOBALLY);
        // Rejected updates are still saved so their reason is recorded, and they are listed under
        // "rejected".
        datastore.save(rulesUpdate);
        rejected.put(deviceId, rulesUpdate.getId());
        continue;
      }
      if (isDeviceUpdateDisabled) {
        rulesUpdate.markRejected(
            RulesUpdate.RulesUpdateRejectionReason.FIREWALL_UPDATES_DISABLED_FOR_DEVICE);
        datastore.save(rulesUpdate);
        rejected.put(deviceId, rulesUpdate.getId());
        continue;
      }
      // The update is saved before its task is created, and it is saved again if queueing fails.
      datastore.save(rulesUpdate);
      // If the task is not queued, the update is finished as DEVICE_NOT_REACHABLE but is still
      // reported under "accepted".
      if (!deviceTaskService.putTaskIfNotAlreadyQueued(
          taskFactory.createUpdateRulesTask(rulesUpdate))) {
        rulesUpdate.markFinishedWithStatus(RulesUpdate.RulesUpdateStatus.DEVICE_NOT_REACHABLE);
        datastore.save(rulesUpdate);
      }
      accepted.put(deviceId, rulesUpdate.getId());
    }
    // Remember which interface each accepted device's rules were synced to.
    if (!accepted.isEmpty()) {
      Map<UUID, String> bindings = new LinkedHashMap<>();
      for (var acceptedId : accepted.keySet()) {
        var iface = interfaceByDevice.get(acceptedId);
        if (iface != null && !iface.isEmpty()) {
          bindings.put(acceptedId, iface);
        }
      }
      ruleCollection.setDeviceInterfaceBindings(bindings);
      datastore.save(ruleCollection);
    }

    // Insertion order keeps the JSON keys as requestId, accepted, rejected; the two maps send
    // device id to RulesUpdate id.
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("requestId", updateRequest.getId());
    response.put("accepted", accepted);
    response.put("rejected", rejected);
    return Response.ok(response).build();
  }

  // Returns the base options unchanged when there is no map or no non-empty entry for this device;
  // otherwise it copies the three presence actions and replaces only the placement.
  private static RuleCollectionSynchronizationOptions applyPlacementOverride(
      RuleCollectionSynchronizationOptions base,
      Map<UUID, String> placementByDevice,
      UUID deviceId) {
    if (placementByDevice == null) return base;
    String override = placementByDevice.get(deviceId);
    if (override == null || override.isEmpty()) return base;
    return RuleCollectionSynchronizationOptions.apply(
        base.presentInCollectionOnly(),
        base.presentInDeviceOnly(),
        base.presentInBoth(),
        RulePlacement.apply(override));
  }

  private List<Rule> injectInterface(List<Rule> rules, String iface) {
    // A null or empty list is returned as it is; any other list yields a new list in the same
    // order, with the interface field set on each rule.
    if (rules == null || rules.isEmpty()) return rules;
    var modified = new ArrayList<Rule>(rules.size());
    for (var r : rules) {
      modified.add(r.modifyField("interface", iface));
    }
    return modified;
  }

  // Does nothing when the collection has no target distro and skips ids with no stored device.
  // Every mismatch, including a device with no known OS, is gathered under its device id before
  // one DeviceDistroMismatchException is thrown.
  private void validateDeviceDistrosOrThrow(NamedRuleCollection ruleCollection, Map<UUID, String> interfaceByDevice) {
    var target = ruleCollection.getTargetDistro();
    if (target == null) return;
    var mismatches = new LinkedHashMap<String, String>();
    for (var deviceId : interfaceByDevice.keySet()) {
      var device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
      if (device == null) continue;
      var os = device.getOs();
      // The target must equal the OS's name() exactly, so a difference in case counts as a
      // mismatch.
      if (os == null || !target.equals(os.name())) {
        var actual = os == null ? "unknown" : os.name();
        mismatches.put(
            deviceId.toString(),
            "Device runs " + actual + " but the rule collection targets " + target + ".");
      }
    }
    if (!mismatches.isEmpty()) {
      throw new DeviceDistroMismatchException(
          "Cannot synchronize: the rule collection's target distro (" + target
                  + ") is incompatible with one or more selected devices.",
          mismatches);
    }
  }

  // Checks each existing device that has a stored config, with the same interface injection that
  // the sync loop applies later. Devices without a config are skipped, so their rules go out
  // unchecked.
  private void validateSyncRulesOrThrow(NamedRuleCollection ruleCollection, Map<UUID, String> interfaceByDevice) {
    var violations = new LinkedHashMap<String, String>();
    for (var entry : interfaceByDevice.entrySet()) {
      var deviceId = entry.getKey();
      var iface = entry.getValue();
      var device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
      if (device == null) continue;
      var config = configService.getLatestForDevice(deviceId);
      if (config == null) continue;
      var rules = ruleCollection.getRules();
      if (iface != null && !iface.isEmpty()) {
        rules = injectInterface(rules, iface);
      }
      // The context is parsed from the config content and the device's OS version and then reduced
      // to its thin form, which is what the check runs against.
      var configContext = ConfigContextFullXml.apply(config.getContent(), device.getOsVersion());
      var thinContext = configContext.exportThinContext();
      // The Java rule list is wrapped as a Scala iterable and copied into a Scala Vector, as the
      // Scala apply expects.
      var scalaRules =
          Vector.from(
              CollectionConverters.IterableHasAsScala(rules).asScala());
      var collection =
          RuleCollectionWithConfigContext.apply(thinContext, scalaRules);
      var errors = CollectionConverters.MapHasAsJava(collection.check()).asJava();
      for (var err : errors.entrySet()) {
        // The key combines the device and the error key, and the messages are joined with commas;
        // device d with key r1 and messages a and b gives "d/r1" to "a,b".
        violations.put(deviceId + "/" + err.getKey(), err.getValue().mkString(","));
      }
    }
    if (!violations.isEmpty()) {
      throw new RuleValidationException(violations);
    }
  }

  private NamedRuleCollection findOrNull(UUID id) {
    return datastore.find(NamedRuleCollection.class).filter(Filters.eq("id", id)).first();
  }

  private static void validateDistro(String value) {
    // RuleCollectionTargets$.MODULE$ is the Scala singleton of that object, reached from Java.
    if (!RuleCollectionTargets$.MODULE$.isValidName(value)) {
      throw new IncorrectValueException(
          "targetDistro must be one of: " + RuleCollectionTargets$.MODULE$.namesAsString());
    }
  }

  // Does nothing for a null name. Otherwise it looks for a stored name equal to this one, ignoring
  // case, and throws AlreadyExistsException with a field error on "name" if it finds one.
  private void assertNameIsUnique(String name, UUID excludeId) {
    if (name == null) {
      return;
    }
    var query = datastore.find(NamedRuleCollection.class);
    var pattern = Pattern.quote(name);
    // Pattern.quote and the anchors make this an exact whole-name match, so "a.b" matches "A.B"
    // but not "axb" or "xa.by".
    query.filter(Filters.regex("name").pattern("^" + pattern + "$").caseInsensitive());
    if (excludeId != null) {
      query.filter(Filters.ne("id", excludeId));
    }
    if (query.first() != null) {
      throw new AlreadyExistsException(
          "A rule collection with this name already exists.",
          Collections.singletonList(
              new FieldError(
                  ErrorEntity.ErrorCode.ALREADY_EXISTS, "name", name)));
    }
  }
}
