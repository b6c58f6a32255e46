/*
 * Ordered Mongock migrations that move an existing MongoDB schema forward one step at a time. They
 * seed default settings, a role and a device group, replace DBRefs and login names with plain ids,
 * move fields between collections, encode secrets, and build or rebuild the aggregation views the
 * application reads. The runner hands each annotated method the MongoDatabase and runs the methods
 * in the order given by their order attribute. Later steps depend on the document shapes that
 * earlier steps leave behind. The two static fields are shared with the instance methods and must
 * be set through the static setters before the runner starts; only the RRD changeset (order 013)
 * reads the configuration. A view is changed by dropping it and recreating it under the same name,
 * so the latest definition in the file is the one in force.
 */
package com.selleza.dbchangelog;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.services.RrdServiceImpl;
import com.selleza.services.rrd.RrdNewMongoDBBackendFactory;
import com.selleza.storage.converters.PlainTextSecretCodec;
import com.selleza.storage.entities.Rrd;
import com.selleza.storage.entities.Secret;
import com.github.cloudyrock.mongock.ChangeLog;
import com.github.cloudyrock.mongock.ChangeSet;
import com.google.common.collect.ImmutableMap;
import com.mongodb.DBRef;
import com.mongodb.MongoNamespace;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.rrd4j.core.Archive;
import org.rrd4j.core.RrdDb;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Order values here and on the changesets are strings, so they are zero-padded to three digits to
 * keep text order equal to numeric order ("010" after "009").
 */
@ChangeLog(order = "001")
public class DbChangelog {
    private static final Logger logger = LoggerFactory.getLogger(DbChangelog.class);
    /**
     * Holds the application configuration. Changeset 013 reads the Mongo client URI from it, so it
     * must be set before that changeset runs or the step fails with a NullPointerException.
     */
    private static MainConfiguration configuration;
    private static MongoClient client;

    /**
     * Static, so the value stored here is seen by whichever instance of this class the migration
     * runner creates.
     */
    public static void setConfiguration(MainConfiguration configuration) {
        DbChangelog.configuration = configuration;
    }

    /**
     * Stores the client statically, for the same reason as setConfiguration.
     */
    public static void setClient(MongoClient client) {
        DbChangelog.client = client;
    }

    /**
     * Inserts one settings document only when the collection is empty, so rerunning against
     * populated data adds nothing. Every switch under "disabled" starts as false. Intervals are
     * stored as seconds/nanos pairs built by createInterval, and rrdDefinition holds four fixed
     * row counts.
     */
    @ChangeSet(order = "001", id = "createDefaultSettings", author = "developer-a")
    public void createDefaultSettings(MongoDatabase db) {
        MongoCollection<Document> sCollection = db.getCollection("settings");
        if (sCollection.countDocuments() == 0) {
            Document settingsDoc = new Document();
            settingsDoc.append("_id", UUID.randomUUID());
            settingsDoc.append("createdAt", new Date());
            settingsDoc.append("disabled", new Document(ImmutableMap.of("configUpdates", false, "rrdUpdates", false, "versionAndUpdateChecks", false, "systemUpdates", false)));
            // createInterval turns 10 minutes into seconds 600, 30 minutes into 1800 and 24 hours
            // into 86400, each with nanos 0.
            settingsDoc.append("intervals", new Document(ImmutableMap.of("configUpdate", createInterval(Duration.ofMinutes(10)), "rrdUpdate", createInterval(Duration.ofMinutes(30)), "updatesCheck", createInterval(Duration.ofHours(24)))));
            settingsDoc.append("rrdDefinition", new Document(ImmutableMap.of("oneMinute", 1200, "fiveMinutes", 720, "oneHour", 1860, "oneDay", 2284)));
            sCollection.insertOne(settingsDoc);
            logger.info("Creating default settings.");
        }
    }

    /**
     * Splits a Duration into whole seconds (a long) and the nano adjustment (an int). Later
     * changesets write the same two-field shape by hand, for example statusCheck {seconds: 300,
     * nanos: 0}. For the whole-minute and whole-hour durations passed here, nanos is always 0.
     */
    private ImmutableMap<String, ? extends Number> createInterval(Duration d) {
        return ImmutableMap.of("seconds", d.getSeconds(), "nanos", d.getNano());
    }

    /**
     * Only a role is written here. When roles is empty it inserts an "admin" role at version 1
     * whose single permission is the wildcard "*"; no user document is created.
     */
    @ChangeSet(order = "002", id = "createDefaultUser", author = "developer-a")
    public void createDefaultUser(MongoDatabase db) {
        MongoCollection<Document> roles = db.getCollection("roles");
        if (roles.countDocuments() == 0) {
            //create default role
            Document role = new Document();
            UUID roleId = UUID.randomUUID();
            role.append("_id", roleId);
            role.append("createdAt", new Date());
            role.append("version", 1L);
            role.append("name", "admin");
            role.append("permissions", Collections.singletonList("*"));
            roles.insertOne(role);
        }
    }

    /**
     * First drops the devices indexes named "Unique FQDN" and "Unique IP", if they exist. Then,
     * for each device that has ipAddress but no connectionAddress, it converts the stored raw
     * address bytes to text and replaces ipAddress with connectionAddress.
     */
    @ChangeSet(order = "003", id = "createConnectionAddress", author = "developer-a")
    public void createConnectionAddress(MongoDatabase db) {
        MongoCollection<Document> c = db.getCollection("devices");
        // Indexes are matched by name, so an index with the same keys under a different name stays
        // in place.
        c.listIndexes().forEach(document -> {
            String indexName = document.get("name", String.class);
            if ("Unique FQDN".equals(indexName) || "Unique IP".equals(indexName)) {
                c.dropIndex(indexName);
                logger.debug("Dropped index {}.", indexName);
            }
        });
        // The $exists pair skips devices that are already converted, so a partially applied run
        // can be repeated without touching finished documents.
        FindIterable<Document> docs = c.find(new Document("$and", Arrays.asList(new Document("connectionAddress", new Document("$exists", false)), new Document("ipAddress", new Document("$exists", true)))));
        docs.forEach(document -> {
            try {
                InetAddress ipAddress = InetAddress.getByAddress(((Binary) document.get("ipAddress")).getData());
                // $set and $unset go in a single update, so each device gains connectionAddress
                // and loses ipAddress in the same write.
                c.updateOne(new Document("_id", document.get("_id")), new Document(ImmutableMap.of("$set", new Document("connectionAddress", ipAddress.getHostAddress()), "$unset", new Document("ipAddress", ""))));
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Merges the separate user and admin SSH data into one account. For each device it keeps the
     * later of latest.userSsh and latest.adminSsh as latest.ssh and unsets both old fields. It
     * rebuilds sshConfig from the admin credentials plus the shared port. A second pass does the
     * same for settings documents that still have sshConfig, taking username, secret and authType
     * from the admin entry.
     */
    @ChangeSet(order = "004", id = "oneSshAccount", author = "developer-a")
    public void oneSshAccount(MongoDatabase db) {
        //map legacy latest
        MongoCollection<Document> c = db.getCollection("devices");
        FindIterable<Document> allDocs = c.find();
        allDocs.forEach(d -> {
            // Every device must have a latest subdocument; without one, l is null and the next
            // line fails the changeset.
            Document l = d.get("latest", Document.class);
            Date latestUser = l.get("userSsh", Date.class);
            Date latestAdmin = l.get("adminSsh", Date.class);
            Date latest = null;
            // Keeps the newer of the two dates. With userSsh at 10:00 and adminSsh at 11:00 the
            // result is 11:00. With only one present, that one is used; with neither, latest stays
            // null and no latest.ssh is written.
            if (latestUser != null || latestAdmin != null) {
                if (latestUser == null) {
                    latest = latestAdmin;
                } else if (latestAdmin == null) {
                    latest = latestUser;
                } else if (latestUser.before(latestAdmin)) {
                    latest = latestAdmin;
                } else {
                    latest = latestUser;
                }
            }
            ImmutableMap.Builder<String, Object> set = ImmutableMap.builder();
            ImmutableMap.Builder<String, Object> unset = ImmutableMap.builder();
            if (latest != null) {
                set.put("latest.ssh", latest);
            }
            // The two old fields are unset whether or not a date was found.
            unset.put("latest.userSsh", "");
            unset.put("latest.adminSsh", "");
            Document ssh = d.get("sshConfig", Document.class);
            if (ssh != null) {
                Document adminSshConfig = ssh.get("admin", Document.class);
                // Replaces the whole sshConfig, so the user sub-account and any other keys are
                // dropped, and port moves from the top of sshConfig into the new flat document. A
                // device whose sshConfig lacks an admin entry makes adminSshConfig null and fails
                // here.
                set.put("sshConfig", new Document(ImmutableMap.of("username", adminSshConfig.getString("username"), "authType", adminSshConfig.getString("authType"), "secret", adminSshConfig.getString("secret"), "port", ssh.getInteger("port"))));
            }
            c.updateOne(new Document("_id", d.get("_id")), new Document(ImmutableMap.of("$set", set.build(), "$unset", unset.build())));
        });

        MongoCollection<Document> s = db.getCollection("settings");
        // Settings use dotted $set paths, so sibling keys such as port stay in place while the
        // admin and user subdocuments are removed.
        s.find(Document.parse("{'sshConfig' :{$exists: true}}")).forEach(sett -> {
            Document adminSsh = sett.get("sshConfig", Document.class).get("admin", Document.class);
            s.updateOne(new Document("_id", sett.get("_id")), new Document(ImmutableMap.of("$set", ImmutableMap.of("sshConfig.username", adminSsh.getString("username"),
                                                                                                                  "sshConfig.secret", adminSsh.getString("secret"),
                                                                                                                  "sshConfig.authType", adminSsh.getString("authType")),
                                                                                                    "$unset", Document.parse("{'sshConfig.admin': '', 'sshConfig.user': ''}"))));
        });
    }


    /**
     * Adds statusChecks=false under disabled and a five-minute statusCheck interval (300 seconds,
     * 0 nanos) to every settings document, since the empty filter matches all of them. NumberLong
     * stores seconds as a 64-bit value, the same as createInterval's long.
     */
    @ChangeSet(order = "005", id = "statusCheckInterval", author = "developer-a")
    public void addStatusCheckInterval(MongoDatabase db) {
        MongoCollection<Document> sCollection = db.getCollection("settings");
        sCollection.updateMany(new Document(), new Document(ImmutableMap.of("$set",
                Document.parse("{'disabled.statusChecks': false, 'intervals.statusCheck': {'seconds' : NumberLong(300), 'nanos' : 0 }}"))
                                                                          ));
    }

    /**
     * Moves each device's embedded latest subdocument into its own latest_checks document, which
     * gets a new UUID and a device field holding the device _id. Afterwards latest is removed from
     * all devices. The copy runs before the unset, so the data exists in latest_checks before it
     * leaves the devices. If the run stops between the two phases and repeats, the devices that
     * still have latest are copied again.
     */
    @ChangeSet(order = "006", id = "separateLatest", author = "developer-a")
    public void separateLatest(MongoDatabase db) {
        MongoCollection<Document> devices = db.getCollection("devices");
        MongoCollection<Document> latest = db.getCollection("latest_checks");
        devices.find(Document.parse("{'latest' :{$exists: true}}")).forEach(d -> {
            // Copying into a new Document leaves the fetched device untouched and gives a map that
            // _id and device can be appended to.
            Document l = new Document(d.get("latest", Document.class));
            l.append("_id", UUID.randomUUID());
            l.append("device", d.get("_id"));
            latest.insertOne(l);
        });
        devices.updateMany(Document.parse("{'latest' :{$exists: true}}"), Document.parse("{$unset: {'latest':''}}"));
    }

    /**
     * Replaces DBRef values with the bare referenced id: device refs in seven collections,
     * createdBy refs in three, and the roles array of users. Before that it drops every index
     * except _id_ on rrd_datasources, latest_checks and statuses. It also renames the _id_device
     * field of latest_checks to device.
     */
    @ChangeSet(order = "007", id = "removeDbRefs", author = "developer-a")
    public void removeDbRefs(MongoDatabase db) {
        MongoCollection<Document> configs = db.getCollection("configs");
        MongoCollection<Document> contacts = db.getCollection("contacts");
        MongoCollection<Document> deviceUpdates = db.getCollection("device_updates");
        MongoCollection<Document> deviceUpdateChecks = db.getCollection("device_update_checks");
        MongoCollection<Document> notes = db.getCollection("notes");
        MongoCollection<Document> rrdDatasources = db.getCollection("rrd_datasources");
        MongoCollection<Document> latest = db.getCollection("latest_checks");
        MongoCollection<Document> statuses = db.getCollection("statuses");
        MongoCollection<Document> users = db.getCollection("users");

        // Every index except the built-in _id_ is dropped on these three collections.
        for (MongoCollection<Document> coll: Arrays.asList(rrdDatasources, latest, statuses)) {
            coll.listIndexes().forEach(document -> {
                String indexName = document.get("name", String.class);
                if (!"_id_".equals(indexName)) {
                    coll.dropIndex(indexName);
                    System.out.println("dropped index " + indexName);
                }
            });
        }

        for (MongoCollection<Document> coll: Arrays.asList(configs, contacts, deviceUpdates, deviceUpdateChecks, notes, rrdDatasources, statuses)) {
            // The device.$ref filter selects only documents that still hold a DBRef, so documents
            // already converted are skipped and the cast below meets only DBRef values.
            coll.find(Document.parse("{'device.$ref': 'devices' }")).forEach(d -> {
                Object id = ((DBRef)d.get("device")).getId();
                coll.updateOne(new Document("_id", d.get("_id")), new Document("$set", new Document("device", id)));
            });
        }

        for (MongoCollection<Document> coll: Arrays.asList(contacts, deviceUpdates, notes)) {
            // Same conversion for createdBy references that point at users.
            coll.find(Document.parse("{'createdBy.$ref': 'users' }")).forEach(d -> {
                Object id = ((DBRef)d.get("createdBy")).getId();
                coll.updateOne(new Document("_id", d.get("_id")), new Document("$set", new Document("createdBy", id)));
            });
        }

        // Only latest_checks documents that still carry _id_device are touched; the others keep
        // their existing device field.
        latest.updateMany(Document.parse("{_id_device: {$exists: true}}"), Document.parse("{$rename: {'_id_device': 'device'}}"));

        // roles.0.$ref matches users whose first role is a DBRef, and then the whole array is
        // mapped: [DBRef(roles, A), DBRef(roles, B)] becomes [A, B]. A plain id anywhere else in
        // such an array fails DBRef::getId with a ClassCastException.
        users.find(Document.parse("{'roles.0.$ref': 'roles'}")).forEach(d -> {
            List<DBRef> rolesRefs = (List<DBRef>) d.get("roles");
            List<Object> rolesIds = rolesRefs.stream().map(DBRef::getId).collect(Collectors.toList());
            users.updateOne(new Document("_id", d.get("_id")), new Document("$set", new Document("roles", rolesIds)));
        });
    }

    /**
     * Removes className from every document in eight collections. The empty filter matches
     * everything, and documents without the field are left as they are.
     */
    @ChangeSet(order = "008", id = "removeClassNames", author = "developer-a")
    public void removeClassNames(MongoDatabase db) {
        Stream.of("configs", "devices", "device_update_checks", "device_updates", "email_messages", "roles", "settings", "users")
              .map(db::getCollection)
              .forEach(col -> col.updateMany(new Document(), Document.parse("{$unset: {'className':''}}")));
    }

    /**
     * Creates the flat_devices view over devices. It joins latest_checks and statuses on the
     * device id, unwinds both, and adds emergency (true when latest.failedSsh is greater than
     * latest.ssh) and fqdn. The plain $unwind on latest hides devices that have no latest_checks
     * document, while status is kept even when missing. With hostname "gw" and domain
     * "example.org", fqdn is "gw.example.org"; a missing part makes fqdn null.
     */
    @ChangeSet(order = "009", id = "addFlatDeviceView", author = "developer-a")
    public void addFlatDeviceView(MongoDatabase db) {
        db.createView("flat_devices", "devices", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'latest'}}", "latest_checks", "device")),
                                                               Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'status'}}", "statuses", "device")),
                                                               Document.parse("{ $unwind: '$latest'}"),
                                                               Document.parse("{ $unwind: {path: '$status', preserveNullAndEmptyArrays: true}}"),
                                                               Document.parse(String.format("{ $addFields: {'emergency': { $gt: [ '$latest.%s', '$latest.%s' ] }, 'fqdn': {$concat: ['$hostname', '.', '$domain']}}}", "failedSsh", "ssh"))));
    }

    /**
     * Creates flat_configs: each config is joined with its device, the device's connectionAddress
     * is copied onto the config, and the joined document is hidden. The unwind has no preserve
     * option, so configs whose device does not exist are left out of the view.
     */
    @ChangeSet(order = "010", id = "addFlatConfigView", author = "developer-a")
    public void addFlatConfigView(MongoDatabase db) {
        db.createView("flat_configs", "configs", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                                                               Document.parse("{ $unwind: '$deviceFull'}"),
                                                               Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                                                               Document.parse("{ $project: {'deviceFull': false}}")));
    }

    /**
     * Creates flat_device_updates: each update is joined with its device and its creating user,
     * exposing connectionAddress and causedBy (the user's login). Both unwinds are strict, so an
     * update whose device or user is missing is left out of the view.
     */
    @ChangeSet(order = "011", id = "addDeviceUpdateView", author = "developer-a")
    public void addDeviceUpdateView(MongoDatabase db) {
        db.createView("flat_device_updates", "device_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                                                                             Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                                                                             Document.parse("{ $unwind: '$deviceFull'}"),
                                                                             Document.parse("{ $unwind: '$user'}"),
                                                                             Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                                                                             Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                                                                             Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * For each user with localizationSettings or uiSettings, builds one ui-settings document: a
     * copy of uiSettings (empty if absent) plus localizationSettings (null if absent), a new UUID
     * and the user id. Both fields are then unset on users matching the same $or filter, so the
     * users cleaned are the ones just copied.
     */
    @ChangeSet(order = "012", id = "separateUiSettings", author = "developer-a")
    public void separateUiSettings(MongoDatabase db) {
        MongoCollection<Document> users = db.getCollection("users");
        MongoCollection<Document> settings = db.getCollection("ui-settings");
        users.find(Document.parse("{ $or: [ {'localizationSettings' :{$exists: true}}, {'uiSettings': {$exists: true}} ]}")).forEach(u -> {
            // The two-argument get returns the empty Document when uiSettings is missing, so the
            // copy constructor is never given null.
            Document s = new Document(u.get("uiSettings", new Document()));
            s.append("localizationSettings", u.get("localizationSettings"));
            s.append("_id", UUID.randomUUID());
            s.append("user", u.get("_id"));
            settings.insertOne(s);
        });
        users.updateMany(Document.parse("{ $or: [ {'localizationSettings' :{$exists: true}}, {'uiSettings': {$exists: true}} ]}"), Document.parse("{$unset: {'localizationSettings':'', 'uiSettings':''}}"));
    }

    /**
     * Opens each data source's round-robin database read-only through the Mongo-backed rrd4j
     * backend. For each archive it stores steps, start and end time, first non-empty time and
     * consolidation function in timeBoundaries. The static configuration must already be set,
     * because the Mongo URI comes from it. A failure opening or reading any one database aborts
     * the whole changeset as a RuntimeException.
     */
    @ChangeSet(order = "013", id = "fixRrdDatasources", author = "developer-a")
    public void fixRrdDatasources(MongoDatabase db) {
        MongoCollection<Document> datasources = db.getCollection("rrd_datasources");
        db.getCollection("rrd");
        // The backend factory reads rrd data from the "rrd" collection, mapped as Rrd entities.
        RrdNewMongoDBBackendFactory factory = new RrdNewMongoDBBackendFactory(configuration.getMongoClientUri(), db.getCollection("rrd", Rrd.class));
        datasources.find(new Document()).forEach(ds -> {
            UUID deviceId = ds.get("device", UUID.class);
            String file = ds.get("file", String.class);
            try {
                // The path comes from RrdServiceImpl.pathForDeviceIdAndFile and is turned into a
                // backend URI by the factory. Read-only mode leaves the stored data unchanged, and
                // try-with-resources closes each RrdDb before the next data source.
                try (RrdDb rrdDb = RrdDb.getBuilder().setBackendFactory(factory).setPath(factory.getUri(RrdServiceImpl.pathForDeviceIdAndFile(deviceId, file))).setReadOnly(true).build()) {
                    // A Set stores archives whose boundary documents are equal field by field only
                    // once, and it does not keep archive order.
                    Set<Document> boundaries = new HashSet<>();
                    for (int i = 0; i < rrdDb.getArcCount(); i++) {
                        Archive archive = rrdDb.getArchive(i);
                        boundaries.add(new Document(ImmutableMap.of("steps", archive.getSteps(), "start", archive.getStartTime(), "end", archive.getEndTime(), "firstNonEmpty", RrdServiceImpl.getFirstNonEmpty(rrdDb, archive), "consolFun", archive.getConsolFun().name())));
                    }
                    datasources.updateOne(new Document("_id", ds.get("_id")), new Document("$set", new Document("timeBoundaries", boundaries)));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Inserts one system_settings document unconditionally, with license renewal downloads and
     * online maps enabled. Unlike changeset 001, there is no check for an empty collection.
     */
    @ChangeSet(order = "014", id = "addSystemSettings", author = "developer-a")
    public void addSystemSettings(MongoDatabase db) {
        MongoCollection<Document> settingsCollection = db.getCollection("system_settings");
        UUID id = UUID.randomUUID();
        settingsCollection.insertOne(new Document(ImmutableMap.of("_id", id, "createdAt", new Date(), "downloadLicenseRenewals", true, "useOnlineMaps", true)));
    }

    /**
     * Copies notificationsDefinition from the newest settings document onto the newest
     * system_settings document, then removes the field from every settings document. If either
     * collection is empty, or the newest settings has no definition, nothing is copied, but the
     * unset still runs and the value is lost from settings.
     */
    @ChangeSet(order = "015", id = "moveEmailNotificationsToSystemSettings", author = "developer-a")
    public void moveEmailNotificationsToSystemSettings(MongoDatabase db) {
        MongoCollection<Document> devSettColl = db.getCollection("settings");
        MongoCollection<Document> sysSettColl = db.getCollection("system_settings");

        // Sorting on createdAt descending with limit 1 selects the single newest document, so the
        // forEach runs at most once.
        devSettColl.find().sort(new Document("createdAt", -1)).limit(1).forEach(ds -> {
            Object notificationsDefinition = ds.get("notificationsDefinition");
            if (notificationsDefinition != null) {
                sysSettColl.find().sort(new Document("createdAt", -1)).limit(1).forEach(ss -> {
                    sysSettColl.updateOne(new Document("_id", ss.get("_id")),
                                          new Document(ImmutableMap.of("$set", ImmutableMap.of("notificationsDefinition", notificationsDefinition))));
                });
            }
        });
        devSettColl.updateMany(new Document(), Document.parse("{$unset: {'notificationsDefinition':''}}"));
    }

    /**
     * Rewrites plain string secrets as binary produced by PlainTextSecretCodec in three places:
     * devices sshConfig.secret, settings sshConfig.secret and system_settings
     * mailConfiguration.password.
     */
    @ChangeSet(order = "016", id = "convertSecrets", author = "developer-a")
    public void convertSecrets(MongoDatabase db) {
        PlainTextSecretCodec plainConverter = new PlainTextSecretCodec();

        MongoCollection<Document> deviceCol = db.getCollection("devices");
        convertNestedSecrets(plainConverter, deviceCol, "sshConfig", "secret");

        MongoCollection<Document> settColl = db.getCollection("settings");
        convertNestedSecrets(plainConverter, settColl, "sshConfig", "secret");

        MongoCollection<Document> sysSettColl = db.getCollection("system_settings");
        convertNestedSecrets(plainConverter, sysSettColl, "mailConfiguration", "password");
    }

    /**
     * Finds documents whose envelope.secret field is still a BSON string. The text is wrapped in a
     * Secret, encoded by the codec, and the bytes are stored as Binary at the same dotted path.
     * The $type filter makes repeated runs skip values already converted. With envelope
     * "sshConfig" and secret "secret", both the filter and the update path are "sshConfig.secret".
     */
    private void convertNestedSecrets(PlainTextSecretCodec plainConverter, MongoCollection<Document> col, String envelopeFieldName, String secretFieldName) {
        col.find(Document.parse(String.format("{'%s.%s' :{$type: 'string'}}", envelopeFieldName, secretFieldName))).forEach(d -> {
            Document envelope = d.get(envelopeFieldName, Document.class);
            String stringSecret = envelope.get(secretFieldName, String.class);
            byte[] plainSecret = plainConverter.encode(new Secret(stringSecret));
            col.findOneAndUpdate(
                    new Document(ImmutableMap.of("_id", d.get("_id"))), 
                    new Document(ImmutableMap.of("$set", ImmutableMap.of(String.format("%s.%s", envelopeFieldName, secretFieldName), new Binary(plainSecret)))));
        });
    }

    /**
     * Deletes log entries carrying either of the two anti-lockout codes and removes antiLockout
     * from every latest_checks document that has it.
     */
    @ChangeSet(order = "017", id = "adaptAntiLockout", author = "developer-a")
    public void adaptAntiLockout(MongoDatabase db) {
        MongoCollection<Document> logsCol = db.getCollection("log");
        logsCol.deleteMany(Document.parse("{ 'code': { $in: ['DEVICE_ANTI_LOCKOUT_ACTIVATED', 'ANTI_LOCKOUT_WARNING'] } }"));

        MongoCollection<Document> latestCol = db.getCollection("latest_checks");
        latestCol.updateMany(Document.parse("{'antiLockout' :{$exists: true}}"), Document.parse("{$unset: {'antiLockout':''}}"));
    }

    /**
     * Replaces flat_devices with the same pipeline minus the emergency field. The view is dropped
     * first because createView fails when the name already exists.
     */
    @ChangeSet(order = "018", id = "alterFlatDeviceView", author = "developer-a")
    public void alterFlatDeviceView(MongoDatabase db) {
        db.getCollection("flat_devices").drop();
        db.createView("flat_devices", "devices", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'latest'}}", "latest_checks", "device")),
                                                               Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'status'}}", "statuses", "device")),
                                                               Document.parse("{ $unwind: '$latest'}"),
                                                               Document.parse("{ $unwind: {path: '$status', preserveNullAndEmptyArrays: true}}"),
                                                               Document.parse("{ $addFields: {'fqdn': {$concat: ['$hostname', '.', '$domain']}}}")));

    }

    /**
     * Creates flat_alias_updates: each alias update is joined with its device and given the
     * device's connectionAddress. The unwind is strict, so updates of missing devices are left
     * out.
     */
    @ChangeSet(order = "019", id = "addDeviceAliasView", author = "developer-b")
    public void addDeviceAliasView(MongoDatabase db) {
        db.createView("flat_alias_updates", "alias_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse("{ $unwind: '$deviceFull'}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $project: {'deviceFull': false}}")));
    }

    /**
     * Drops the devices index named "Unique connection address" if it exists; otherwise nothing
     * happens.
     */
    @ChangeSet(order = "020", id = "dropUniqueConnectionAddressIndex", author = "developer-a")
    public void dropUniqueConnectionAddressIndex(MongoDatabase db) {
        MongoCollection<Document> c = db.getCollection("devices");
        c.listIndexes().forEach(document -> {
            String indexName = document.get("name", String.class);
            if ("Unique connection address".equals(indexName)) {
                c.dropIndex(indexName);
                logger.debug("Dropped index {}.", indexName);
            }
        });
    }

    /**
     * Gives every device_updates document its own random request UUID. Each existing update
     * therefore forms a request of one item in the grouping view created by changeset 023.
     */
    @ChangeSet(order = "021", id = "addRequestProperty", author = "developer-b")
    public void addRequestProperty(MongoDatabase db) {
        MongoCollection<Document> col = db.getCollection("device_updates");
        col.find().forEach(d -> col.findOneAndUpdate(
                new Document(ImmutableMap.of("_id", d.get("_id"))),
                new Document(ImmutableMap.of("$set", ImmutableMap.of("request", UUID.randomUUID()))))
        );
    }

    /**
     * Rebuilds flat_device_updates. Both unwinds now preserve missing joins, so updates of deleted
     * devices or users stay in the view with null fields, and fqdn is added. The one-element
     * $concat around connectionAddress yields null when the device is missing.
     */
    @ChangeSet(order = "022", id = "addFqdnToFlatDeviceUpdateView", author = "developer-b")
    public void addFqdnToFlatDeviceUpdateView(MongoDatabase db) {
        db.getCollection("flat_device_updates").drop();
        db.createView("flat_device_updates", "device_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': { $concat: ['$deviceFull.connectionAddress'] }}}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups flat_device_updates by request into one row per request. Each row has address and
     * fqdn arrays, the earliest start, the latest finish, and counts of total items, finished
     * items (finishedAt set), failed items (status not SUCCESSFUL or UP_TO_DATE) and started
     * items. The status is REQUEST_WAITING when nothing has started and not all items are
     * finished, REQUEST_FINISHED or REQUEST_FINISHED_ERRORS once all are finished (depending on
     * the failed count), and otherwise REQUEST_IN_PROGRESS. Example: 3 items, 2 finished, 1
     * started gives REQUEST_IN_PROGRESS.
     */
    @ChangeSet(order = "023", id = "addDeviceUpdateRequestsView", author = "developer-b")
    public void addDeviceUpdateRequestsView(MongoDatabase db) {
        db.createView("device_update_requests", "flat_device_updates", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, majorAllowed: { $max: '$majorAllowed' }, major: { $max: '$major' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 },finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $not: { $in: [ '$status', [ 'SUCCESSFUL', 'UP_TO_DATE' ] ] } }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }

    /**
     * For each scheduled action with startedAction, looks up that device update by _id and copies
     * its request UUID into startedRequest. Actions whose update no longer exists are left
     * unchanged, and startedAction itself is kept.
     */
    @ChangeSet(order = "024", id = "replaceScheduledActionStartedActionWithStartedRequest", author = "developer-b")
    public void replaceScheduledActionStartedActionWithStartedRequest(MongoDatabase db) {
        MongoCollection<Document> scheduledActions = db.getCollection("scheduled_actions");
        MongoCollection<Document> deviceUpdates = db.getCollection("device_updates");
        scheduledActions.find(Document.parse("{'startedAction':{$exists: true}}")).forEach(d -> {
            Document deviceUpdate = deviceUpdates.find(new Document(ImmutableMap.of("_id",d.get("startedAction")))).first();
            if (deviceUpdate != null) {
                scheduledActions.findOneAndUpdate(
                        new Document(ImmutableMap.of("_id", d.get("_id"))),
                        new Document(ImmutableMap.of("$set", ImmutableMap.of("startedRequest", deviceUpdate.get("request"))))
                );
            }
        });
    }

    /**
     * Wraps each scheduled action's single device in a one-element devices array, so device D
     * becomes devices [D]. The device field stays until changeset 026 removes it.
     */
    @ChangeSet(order = "025", id = "replaceScheduledActionDeviceWithList", author = "developer-b")
    public void replaceScheduledActionDeviceWithList(MongoDatabase db) {
        MongoCollection<Document> scheduledActions = db.getCollection("scheduled_actions");
        scheduledActions.find(Document.parse("{'device':{$exists: true}}")).forEach(d ->
                scheduledActions.findOneAndUpdate(
                        new Document(ImmutableMap.of("_id", d.get("_id"))),
                        new Document(ImmutableMap.of("$set", ImmutableMap.of("devices", Arrays.asList(d.get("device")))))
                )
        );
    }

    /**
     * Unsets device on every scheduled action that still has it. This runs after 025, so the value
     * has already been copied into devices.
     */
    @ChangeSet(order = "026", id = "removeSingleDeviceFieldFromScheduledAction", author = "developer-b")
    public void removeSingleDeviceFieldFromScheduledAction(MongoDatabase db) {
        MongoCollection<Document> scheduledActions = db.getCollection("scheduled_actions");
        scheduledActions.find(Document.parse("{'device':{$exists: true}}")).forEach(d ->
                scheduledActions.findOneAndUpdate(
                        new Document(ImmutableMap.of("_id", d.get("_id"))),
                        new Document(ImmutableMap.of("$unset", ImmutableMap.of("device", "")))
                )
        );
    }

    /**
     * flat_scheduled_actions emits one row per element of devices, with that element exposed as
     * device. An action whose devices array is empty or missing produces no rows.
     */
    @ChangeSet(order = "027", id = "addFlatSchedulesActionsView", author = "developer-b")
    public void addFlatSchedulesActionsView(MongoDatabase db) {
        db.createView("flat_scheduled_actions", "scheduled_actions", Arrays.asList(
                Document.parse("{ $unwind: '$devices' }"),
                Document.parse("{ $addFields: { 'device': '$devices' } }"),
                Document.parse("{ $project: { 'devices': false } }")
        ));
    }

    /**
     * Gives every alias update its own random request UUID, as changeset 021 does for device
     * updates.
     */
    @ChangeSet(order = "028", id = "addRequestPropertyToAliasUpdates", author = "developer-b")
    public void addRequestPropertyToAliasUpdates(MongoDatabase db) {
        MongoCollection<Document> col = db.getCollection("alias_updates");
        col.find().forEach(d -> col.findOneAndUpdate(
                new Document(ImmutableMap.of("_id", d.get("_id"))),
                new Document(ImmutableMap.of("$set", ImmutableMap.of("request", UUID.randomUUID()))))
        );
    }

    /**
     * Rebuilds flat_alias_updates with preserved joins, fqdn and causedBy, following the same
     * shape as the changeset 022 rebuild of flat_device_updates.
     */
    @ChangeSet(order = "029", id = "addFqdnAndUserToFlatAliasUpdateView", author = "developer-b")
    public void addFqdnAndUserToFlatAliasUpdateView(MongoDatabase db) {
        db.getCollection("flat_alias_updates").drop();
        db.createView("flat_alias_updates", "alias_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),        Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': { $concat: ['$deviceFull.connectionAddress'] }}}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups alias updates by request and applies the same status rules as device_update_requests,
     * but without the major flags. Here an item counts as failed whenever its status is not
     * SUCCESSFUL, including items that have not finished yet. Those only affect the status once
     * every item is finished.
     */
    @ChangeSet(order = "030", id = "addAliasUpdateRequestsView", author = "developer-b")
    public void addAliasUpdateRequestsView(MongoDatabase db) {
        db.createView("alias_update_requests", "flat_alias_updates", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 }, finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $ne: [ '$status', 'SUCCESSFUL' ] }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Deletes documents whose device no longer exists. In eight collections, a $lookup on device
     * that returns an empty array marks the orphans. Scheduled actions are checked through the
     * flat_scheduled_actions view, and rrd documents by parsing a device id out of path. The view
     * has one row per device, so an action is deleted when any one of its devices is missing.
     */
    @ChangeSet(order = "031", id = "cleanOrphanedDeviceRelatedEntries", author = "developer-b")
    public void cleanOrphanedDeviceRelatedEntries(MongoDatabase db) {
        // $size 0 keeps only documents with no matching device. A document without a device field
        // also joins nothing and is deleted.
        Stream.of("alias_updates", "configs", "contacts", "device_update_checks", "device_updates", "latest_checks", "rrd_datasources", "statuses")
                .map(db::getCollection)
                .forEach(collection -> collection.aggregate(Arrays.asList(Document.parse("{ $lookup: { from: 'devices', localField: 'device', foreignField: '_id', as: 'deviceFull' } }"),
                        Document.parse("{ $match: { 'deviceFull': { $size: 0 } } }")))
                        .forEach(d ->
                                collection.findOneAndDelete(new Document(ImmutableMap.of("_id",d.get("_id"))))
                        )
                );

        MongoCollection<Document> scheduledActions = db.getCollection("scheduled_actions");
        MongoCollection<Document> flatScheduledActions = db.getCollection("flat_scheduled_actions");
        // The view is queried because it has one device per row, but the deletion targets the base
        // collection by the shared _id.
        flatScheduledActions.aggregate(Arrays.asList(Document.parse("{ $lookup: { from: 'devices', localField: 'device', foreignField: '_id', as: 'deviceFull' } }"),
                                                    Document.parse("{ $match: { 'deviceFull': { $size: 0 } } }")))
                            .forEach(d ->
                                    scheduledActions.findOneAndDelete(new Document(ImmutableMap.of("_id",d.get("_id"))))
                            );

        MongoCollection<Document> rrds = db.getCollection("rrd");
        MongoCollection<Document> devices = db.getCollection("devices");
        // Splits path on "/" and takes element 1, the second segment. For a path such as
        // "x/<uuid>/file" that is the UUID text. If that segment is not a UUID, UUID.fromString
        // throws; if the path has no "/", deviceId is missing and toString fails.
        rrds.aggregate(Collections.singletonList(Document.parse("{ $addFields: { deviceId: { $arrayElemAt: [ { $split: [ '$path', '/' ] }, 1 ] } } }")))
            .forEach(d -> {
                if (devices.countDocuments(new Document(ImmutableMap.of("_id", UUID.fromString(d.get("deviceId").toString())))) == 0L)
                    rrds.findOneAndDelete(new Document(ImmutableMap.of("_id", d.get("_id"))));
            });
    }

    /**
     * Adds proxySettings with proxyEnabled true and permitMissingOrigin false to the newest
     * system_settings document, only when it has none. An existing value is left untouched.
     */
    @ChangeSet(order = "032", id = "addProxySettingsToSystemSettings", author = "developer-a")
    public void addProxySettingsToSystemSettings(MongoDatabase db) {
        MongoCollection<Document> sysSettColl = db.getCollection("system_settings");

        sysSettColl.find().sort(new Document("createdAt", -1)).limit(1).forEach(systemSettings -> {
            Object proxySettings = systemSettings.get("proxySettings");
            if (proxySettings == null) {
                proxySettings = Document.parse("{'proxyEnabled': true, 'permitMissingOrigin': false}");
                sysSettColl.updateOne(new Document("_id", systemSettings.get("_id")),
                                      new Document(ImmutableMap.of("$set", ImmutableMap.of("proxySettings", proxySettings))));
            }
        });
    }

    @ChangeSet(order = "033", id = "prunedConnectionAddresses", author = "developer-a")
    public void prunedConnectionAddresses(MongoDatabase db) {
        MongoCollection<Document> devices = db.getCollection("devices");
        devices.find().forEach(device -> {
            String connectionAddress = device.getString("connectionAddress");
            if (!connectionAddress.trim().equals(connectionAddress)) {
                devices.updateOne(new Document("_id", device.get("_id")),
                        new Document(ImmutableMap.of("$set", ImmutableMap.of("connectionAddress", connectionAddress.trim())))
                );
            }
        });
    }

    /**
     * Creates a root device group "ALL" (version 1, parent null) with a new UUID, assigns every
     * device to it, and limits every user to it. There is no existence check, so each run inserts
     * a new group.
     */
    @ChangeSet(order = "034", id = "addDefaultDeviceGroup", author = "developer-a")
    public void addDefaultDeviceGroup(MongoDatabase db) {
        MongoCollection<Document> groups = db.getCollection("device_groups");
        UUID allGroupId = UUID.randomUUID();
        Document defaultGroup = new Document(ImmutableMap.of("_id", allGroupId, "createdAt", new Date(), "name", "ALL", "version", 1L));
        // Set with put because ImmutableMap rejects null values; this stores parent explicitly as
        // null.
        defaultGroup.put("parent", null);
        groups.insertOne(defaultGroup);
        MongoCollection<Document> devices = db.getCollection("devices");
        devices.find().forEach(device ->
                devices.updateOne(new Document("_id", device.get("_id")),
                                  new Document(ImmutableMap.of("$set", ImmutableMap.of("deviceGroup", allGroupId))))
        );
        // A single update document is reused for every user because it carries no per-user data.
        final Document ldg = new Document("$set", ImmutableMap.of("limitedToDeviceGroups", Collections.singletonList(allGroupId)));
        MongoCollection<Document> users = db.getCollection("users");
        users.find().forEach(user ->
                users.updateOne(new Document("_id", user.get("_id")), ldg)
        );
    }

    /**
     * Splits each multi-device scheduled action into one action per device. Each new action has a
     * new _id, the single device, and request set to the old action's _id. The old action's log
     * entries (params.actionId equal to the old id) are copied once per device with deviceId and
     * the new actionId, and the originals are deleted. Example: action A with devices [D1, D2] and
     * two log entries becomes two actions and four log entries, all grouped under request A.
     */
    @ChangeSet(order = "035", id = "normalizeScheduledActions", author = "developer-a")
    public void normalizeScheduledActions(MongoDatabase db) {
        String oldName = "scheduledActionsOld";
        MongoCollection<Document> oldCollection = db.getCollection("scheduled_actions");
        // With no actions there is nothing to split, so the rename and everything after it are
        // skipped.
        if (oldCollection.countDocuments() == 0) {
            return;
        }
        // The rename frees the name, so the inserts below go into a new, initially empty
        // scheduled_actions while the old documents are read from scheduledActionsOld.
        oldCollection.renameCollection(new MongoNamespace(db.getName(), oldName));
        MongoCollection<Document> oldActions = db.getCollection(oldName);
        MongoCollection<Document> newActions = db.getCollection("scheduled_actions");
        MongoCollection<Document> logs = db.getCollection("log");
        oldActions.find().forEach(oldAction -> {
            UUID oldActionId = oldAction.get("_id", UUID.class);
            // actionId is matched as text, so the UUID's string form is used. The iterable is lazy
            // and runs its query again each time it is iterated.
            FindIterable<Document> oldLogEntries = logs.find(Document.parse(String.format("{'params.actionId': {$eq: '%s'}}", oldActionId)));

            oldAction.get("devices", List.class).forEach(device -> {
                UUID newActionId = UUID.randomUUID();
                // A shallow copy of the old action keeps every other field unchanged before _id,
                // devices, device and request are adjusted.
                Map<String, Object> newAction = new HashMap<>(oldAction);
                newAction.put("_id", newActionId);
                newAction.remove("devices");
                newAction.put("device", device);
                newAction.put("request", oldAction.get("_id"));
                newActions.insertOne(new Document(newAction));

                // The log query runs again for each device, so every device gets its own copy of
                // each original entry.
                Spliterator<Document> spliterator = oldLogEntries.spliterator();
                List<Document> newLogEntries = StreamSupport.stream(spliterator, false)
                        .map(oldEntry -> {
                            // Each new entry edits the params map of a freshly fetched document,
                            // so the changes for one device do not carry over to the next.
                            Map<String, Object> newEntry = new HashMap<>(oldEntry);
                            newEntry.put("_id", UUID.randomUUID());
                            Map<String, Object> params = (Map<String, Object>)newEntry.get("params");
                            params.remove("deviceIds");
                            // deviceId is stored as text, while the action's device field keeps
                            // the value's original type.
                            params.put("deviceId", device.toString());
                            params.put("actionId", newActionId.toString());
                            return new Document(newEntry);
                        }).collect(Collectors.toList());
                // The driver rejects an empty list passed to insertMany, so actions without log
                // entries skip the insert.
                if (!newLogEntries.isEmpty()) {
                    logs.insertMany(newLogEntries);
                }
            });

            // The originals are deleted only after every device is processed, because each
            // device's query still has to find them.
            oldLogEntries.forEach(d -> logs.deleteOne(new Document("_id", d.get("_id"))));
        });

        // The renamed copy is dropped once all of its actions have been migrated.
        oldActions.drop();
    }

    /**
     * Rebuilds flat_scheduled_actions for the one-device shape. It joins device and creating user
     * and adds connectionAddress, fqdn and causedBy. The strict unwinds leave out actions whose
     * device or user is missing.
     */
    @ChangeSet(order = "036", id = "redefineFlatScheduledActionsView", author = "developer-a")
    public void redefineFlatScheduledActionsView(MongoDatabase db) {
        db.getCollection("flat_scheduled_actions").drop();
        db.createView("flat_scheduled_actions", "scheduled_actions", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                                                                                   Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                                                                                   Document.parse("{ $unwind: '$deviceFull'}"),
                                                                                   Document.parse("{ $unwind: '$user'}"),
                                                                                   Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}, 'causedBy': '$user.login'}}"),
                                                                                   Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups flat_scheduled_actions by request into one row with address and fqdn arrays, the
     * first and last processedAt, and counts of total actions, processed actions (processedAt set)
     * and failed actions (status MISSED or SKIPPED). A status is then derived from these counts.
     */
    @ChangeSet(order = "037", id = "addScheduledActionRequests", author = "developer-a")
    public void addScheduledActionRequests(MongoDatabase db) {
        db.createView("scheduled_action_requests", "flat_scheduled_actions", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddresses: { $push: '$connectionAddress' }, fqdns: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, startedAt: { $min: '$processedAt' }, finishedAt: { $max: '$processedAt' }, totalActionsCount: { $sum: 1 }, processedActionsCount: { $sum: { $cond: [ { $not: [ '$processedAt' ] }, 0, 1 ] } }, failedActionsCount: { $sum: { $cond: [ { $in: [ '$status', ['MISSED', 'SKIPPED'] ] }, 1, 0 ] } } } }"),
                                                                                           Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $eq: [ '$processedActionsCount', 0 ]} , then: 'SCHEDULED' }, { case: { $and: [{$eq: [ '$processedActionsCount', '$totalActionsCount' ]}, { $eq: ['$failedActionsCount', 0] }] }, then: 'PROCESSED' }{ case: { $and: [{$eq: [ '$processedActionsCount', '$totalActionsCount' ]}, {$ne: ['$failedActionsCount', 0]}] }, then: 'PROCESSED_WITH_ERRORS' }], default: 'PROCESSING' } } } }"),
                                                                                           Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Deletes proxy_credentials whose device matches no device document; a joined array equal to
     * [] marks the orphans.
     */
    @ChangeSet(order = "038", id = "cleanOrphanedProxyCredentials", author = "developer-a")
    public void cleanOrphanedProxyCredentials(MongoDatabase db) {
        MongoCollection<Document> credentials = db.getCollection("proxy_credentials");
        AggregateIterable<Document> orphanedProxyCredentials = credentials.aggregate(Arrays.asList(Document.parse(String.format("{$lookup:{ from: \"%s\", localField: \"%s\", foreignField: \"_id\", as: \"dev\" } }", "devices", "device")),
                                                                                                    Document.parse("{$match: {dev: {$eq: []}}}")));
        orphanedProxyCredentials.forEach(d -> credentials.deleteOne(new Document("_id", d.get("_id"))));
    }

    /**
     * Rebuilds flat_configs, adding hostname, domain and fqdn copied from the device alongside
     * connectionAddress.
     */
    @ChangeSet(order = "039", id = "updateFlatConfigView", author = "developer-b")
    public void updateFlatConfigView(MongoDatabase db) {
        db.getCollection("flat_configs").drop();
        db.createView("flat_configs", "configs", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse("{ $unwind: '$deviceFull'}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'hostname': '$deviceFull.hostname', 'domain': '$deviceFull.domain', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}}}"),
                Document.parse("{ $project: {'deviceFull': false}}")));
    }

    /**
     * Replaces login names with user UUIDs wherever they served as references: createdBy in
     * settings, system_settings and permissions, and createdBy and causedBy inside log params. It
     * removes username params from four user-related log codes and marks robot-caused entries as
     * scheduled. Finally it overwrites login, fullName and email of deleted users with random
     * letters. The login map is built before that last step, so the old logins of deleted users
     * are still resolved.
     */
    @ChangeSet(order = "040", id = "cleanLoginsFromLogs", author = "developer-a")
    public void cleanLoginsFromLogs(MongoDatabase db) {
        MongoCollection<Document> users = db.getCollection("users");
        Map<String, UUID> logins2Uuids = createLoginToUuidMap(users);

        MongoCollection<Document> settings = db.getCollection("settings");
        MongoCollection<Document> systemSettings = db.getCollection("system_settings");
        logins2Uuids.forEach((login, id) -> {
            settings.updateMany(new Document("createdBy", login), new Document("$set", new Document("createdBy", id)));
            systemSettings.updateMany(new Document("createdBy", login), new Document("$set", new Document("createdBy", id)));
        });

        MongoCollection<Document> logs = db.getCollection("log");

        // These four codes lose their username params outright instead of having them mapped to
        // ids.
        logs.updateMany(Document.parse("{'code': 'USER_CREATED'}"), Document.parse("{$unset: {'params.createdUsername': ''}}"));
        logs.updateMany(Document.parse("{'code': 'USER_DELETED'}"), Document.parse("{$unset: {'params.deletedUsername': ''}}"));
        logs.updateMany(Document.parse("{'code': 'USER_ADDED_TO_DEVICE_GROUP'}"), Document.parse("{$unset: {'params.username': ''}}"));
        logs.updateMany(Document.parse("{'code': 'USER_REMOVED_FROM_DEVICE_GROUP'}"), Document.parse("{$unset: {'params.username': ''}}"));

        logins2Uuids.forEach((login, id) -> {
            logs.updateMany(new Document("params.createdBy", login), new Document("$set", new Document("params.createdBy", id)));
        });

        // Entries caused by LOG_ROBOT get params.scheduled set to the string "true" and lose
        // params.causedBy. This happens before the per-login pass, so those entries no longer
        // match any login lookup.
        logs.updateMany(Document.parse("{'params.causedBy': 'LOG_ROBOT'}"), Document.parse("{$set: {'params.scheduled': 'true'}, $unset: {'params.causedBy': ''}}"));

        logins2Uuids.forEach((login, id) -> {
            // Each matching entry receives the user UUID as a top-level causedBy field, and
            // params.causedBy is removed in the same update.
            logs.updateMany(new Document("params.causedBy", login), new Document(ImmutableMap.of("$set", new Document("causedBy", id), "$unset", Document.parse("{'params.causedBy': ''}"))));
        });

        MongoCollection<Document> permissions = db.getCollection("permissions");
        logins2Uuids.forEach((login, id) -> {
            // permissions store the id in its string form, while the other collections receive the
            // UUID value itself.
            permissions.updateMany(new Document("createdBy", login), new Document("$set", new Document("createdBy", id.toString())));
        });

        users.find(Document.parse("{'deletedAt': {$exists: true}}")).forEach(document -> {
            // 17 random letters serve as both login and fullName. The email is that login, "@", 16
            // further random letters and "-deleted".
            String login = RandomStringUtils.randomAlphabetic(17);
            users.updateOne(new Document("_id", document.get("_id")), new Document(ImmutableMap.of("$set", new Document(ImmutableMap.of("login", login, "fullName", login, "email", login + "@" + RandomStringUtils.randomAlphabetic(16) + "-deleted")))));
        });
    }

    /**
     * Maps every user's login to its UUID _id, including deleted users. If two users share a
     * login, the one read later wins; a user without a login adds a null key.
     */
    private Map<String, UUID> createLoginToUuidMap(MongoCollection<Document> users) {
        Map<String, UUID> result = new HashMap<>();
        users.find().forEach(document ->
                result.put(document.getString("login"), document.get("_id", UUID.class))
        );
        return result;
    }

    /**
     * Rebuilds flat_configs, additionally copying the device's tags.
     */
    @ChangeSet(order = "041", id = "addTagsToFlatConfigView", author = "developer-b")
    public void addTagsToFlatConfigView(MongoDatabase db) {
        db.getCollection("flat_configs").drop();
        db.createView("flat_configs", "configs", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse("{ $unwind: '$deviceFull'}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'hostname': '$deviceFull.hostname', 'domain': '$deviceFull.domain', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}, 'tags': '$deviceFull.tags'}}"),
                Document.parse("{ $project: {'deviceFull': false}}")));
    }

    @ChangeSet(order = "042", id = "removeSshPortFromGlobalSettings", author = "developer-a")
    public void removeSshPortFromGlobalSettings(MongoDatabase db) {
        MongoCollection<Document> devicesCollection = db.getCollection("devices");
        // Every index except _id_ is dropped, since the indexed field changes type from string to
        // document.
        devicesCollection.listIndexes().forEach(document -> {
            String indexName = document.get("name", String.class);
            if (!indexName.equals("_id_")) {
                devicesCollection.dropIndex(indexName);
                logger.debug("Dropped index {}.", indexName);
            }
        });
        MongoCollection<Document> devSettColl = db.getCollection("settings");
        // first() returns null on an empty settings collection, so at least one settings document
        // must exist. A missing sshConfig or port falls back to 22.
        Integer defaultSshPort = Optional.ofNullable(devSettColl.find().sort(new Document("createdAt", -1)).limit(1).first().get("sshConfig", Document.class))
                .map(sshConfig -> sshConfig.getInteger("port", 22))
                .orElse(22);

        devicesCollection.find().forEach(doc -> {
            final Integer port = Optional.ofNullable(doc.get("sshConfig", Document.class)).map(sshConfig -> sshConfig.getInteger("port", defaultSshPort)).orElse(defaultSshPort);
            // ImmutableMap rejects null values, so a device without connectionAddress makes this
            // line throw.
            Document connAddr = new Document(ImmutableMap.of("address", doc.getString("connectionAddress"), "port", port));
            devicesCollection.updateOne(
                    new Document("_id", doc.get("_id")),
                    new Document(ImmutableMap.of(
                            "$set", new Document("connectionAddress", connAddr),
                            "$unset", new Document("sshConfig.port", "")
                    ))
            );
        });
    }

    /**
     * Rebuilds four views for the structured connectionAddress. The flat views copy the whole
     * subdocument without the $concat, since the value is no longer a string. The request views
     * push connectionAddress.address, so their arrays still hold plain address strings. Each flat
     * view is recreated before the request view defined on top of it.
     */
    @ChangeSet(order = "043", id = "updateConnectionAddressHandlingInViews", author = "developer-b")
    public void updateConnectionAddressHandlingInViews(MongoDatabase db) {
        db.getCollection("flat_device_updates").drop();
        db.createView("flat_device_updates", "device_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));

        db.getCollection("device_update_requests").drop();
        db.createView("device_update_requests", "flat_device_updates", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress.address' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, majorAllowed: { $max: '$majorAllowed' }, major: { $max: '$major' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 },finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $not: { $in: [ '$status', [ 'SUCCESSFUL', 'UP_TO_DATE' ] ] } }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));

        db.getCollection("flat_alias_updates").drop();
        db.createView("flat_alias_updates", "alias_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),        Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));

        db.getCollection("alias_update_requests").drop();
        db.createView("alias_update_requests", "flat_alias_updates", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress.address' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 }, finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $ne: [ '$status', 'SUCCESSFUL' ] }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Rebuilds flat_configs, additionally copying the device's remoteConfig.
     */
    @ChangeSet(order = "044", id = "addRemoteConfigToFlatConfigView", author = "developer-b")
    public void addRemoteConfigToFlatConfigView(MongoDatabase db) {
        db.getCollection("flat_configs").drop();
        db.createView("flat_configs", "configs", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse("{ $unwind: '$deviceFull'}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'hostname': '$deviceFull.hostname', 'domain': '$deviceFull.domain', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}, 'tags': '$deviceFull.tags', 'remoteConfig': '$deviceFull.remoteConfig'}}"),
                Document.parse("{ $project: {'deviceFull': false}}")));
    }

    /**
     * Rebuilds flat_scheduled_actions, additionally copying the device's remoteConfig.
     */
    @ChangeSet(order = "045", id = "addRemoteConfigToFlatScheduledActionsView", author = "developer-a")
    public void addRemoteConfigToFlatScheduledActionsView(MongoDatabase db) {
        db.getCollection("flat_scheduled_actions").drop();
        db.createView("flat_scheduled_actions", "scheduled_actions", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                                                                                   Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                                                                                   Document.parse("{ $unwind: '$deviceFull'}"),
                                                                                   Document.parse("{ $unwind: '$user'}"),
                                                                                   Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}, 'causedBy': '$user.login', 'remoteConfig': '$deviceFull.remoteConfig'}}"),
                                                                                   Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Rebuilds flat_device_updates, additionally copying remoteConfig. device_update_requests
     * reads this view by name and is not recreated here.
     */
    @ChangeSet(order = "046", id = "addRemoteConfigToFlatDeviceUpdateView", author = "developer-b")
    public void addRemoteConfigToFlatDeviceUpdateView(MongoDatabase db) {
        db.getCollection("flat_device_updates").drop();
        db.createView("flat_device_updates", "device_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress' }}"),
                Document.parse("{ $addFields: {'remoteConfig': '$deviceFull.remoteConfig' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Rebuilds flat_alias_updates, additionally copying the device's remoteConfig.
     */
    @ChangeSet(order = "047", id = "addRemoteConfigToFlatAliasUpdateView", author = "developer-b")
    public void addRemoteConfigToFlatAliasUpdateView(MongoDatabase db) {
        db.getCollection("flat_alias_updates").drop();
        db.createView("flat_alias_updates", "alias_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),        Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $addFields: {'remoteConfig': '$deviceFull.remoteConfig' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Sets the ALL group's version to 1 and renames proxySettings.permitMissingReferer to
     * permitMissingOrigin wherever it exists.
     */
    @ChangeSet(order = "048", id = "fixDGsAndDisabled", author = "developer-a")
    public void fixDGsAndDisabled(MongoDatabase db) {
        db.getCollection("device_groups").updateOne(Filters.eq("name", "ALL"), Updates.set("version", 1L));
        db.getCollection("system_settings")
                .updateMany(Filters.exists("proxySettings.permitMissingReferer") , Updates.rename("proxySettings.permitMissingReferer", "proxySettings.permitMissingOrigin"));
    }

    /**
     * Removes deletedBy from the users that have it.
     */
    @ChangeSet(order = "048", id = "removedDeletedByFromUsers", author = "developer-a")
    public void removedDeletedByFromUsers(MongoDatabase db) {
        db.getCollection("users").updateMany(Filters.exists("deletedBy") , Updates.unset("deletedBy"));
    }

    /**
     * Replaces each "%46" in every allowedOrigins entry with "." ("a%46b" becomes "a.b") and
     * writes the whole list back. The pattern contains no regex metacharacters, so replaceAll
     * matches it literally.
     */
    @ChangeSet(order = "049", id = "changeFormatOfAllowedOrigins", author = "developer-a")
    public void changeFormatOfAllowedOrigins(MongoDatabase db) {
        db.getCollection("system_settings").find(Filters.exists("proxySettings.allowedOrigins")).forEach(ss -> {
            List<String> origins = (List<String>) ss.get("proxySettings", Document.class).get("allowedOrigins", ArrayList.class);

            for (int i = 0; i < origins.size(); i++) {
                origins.set(i, origins.get(i).replaceAll("%46", "."));
            }

            db.getCollection("system_settings").updateOne(
                    Filters.eq("_id", ss.get("_id")),
                    Updates.set("proxySettings.allowedOrigins", origins)
                    );
        });
    }

    /**
     * Sets major and majorAllowed to false on device updates that lack them, so every item
     * supplies a boolean to the $max aggregations in device_update_requests.
     */
    @ChangeSet(order = "050", id = "fixMajorsInDeviceUpdates", author = "developer-a")
    public void fixMajorsInDeviceUpdates(MongoDatabase db) {
        db.getCollection("device_updates").updateMany(Filters.not(Filters.exists("major")), Updates.set("major", false));
        db.getCollection("device_updates").updateMany(Filters.not(Filters.exists("majorAllowed")), Updates.set("majorAllowed", false));
    }

    /**
     * Adds a two-hour performanceCheck interval (7200 seconds) and default
     * performanceCheckSettings, including a three-day keepFor (259200 seconds), to the newest
     * settings document only. On an empty settings collection, first() returns null and latest.get
     * fails.
     */
    @ChangeSet(order = "051", id = "addPerformanceCheckSettings", author = "developer-a")
    public void addPerformanceCheckSettings(MongoDatabase db) {
        MongoCollection<Document> settings = db.getCollection("settings");
        Document latest = settings.find().sort(Document.parse("{'createdAt': -1}")).limit(1).first();
        settings.updateOne(
                new Document("_id", latest.get("_id")), 
                new Document(ImmutableMap.of("$set", Document.parse("{'intervals.performanceCheck': {seconds : NumberLong(7200), nanos : 0}, 'performanceCheckSettings' : {'downloadSize': 20971520, 'commandToCheck' : 'true', 'keepFor': {'seconds': NumberLong(259200), 'nanos':0} } }"))));
    }

    /**
     * Creates flat_performance_checks: each check is joined with its device and given
     * connectionAddress, hostname, domain, fqdn and tags. The strict unwind leaves out checks of
     * missing devices.
     */
    @ChangeSet(order = "052", id = "addFlatPerformanceChecks", author = "developer-a")
    public void addFlatPerformanceChecks(MongoDatabase db) {
        db.getCollection("flat_performance_checks").drop();
        db.createView("flat_performance_checks", "performance_checks", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse("{ $unwind: '$deviceFull'}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress', 'hostname': '$deviceFull.hostname', 'domain': '$deviceFull.domain', 'fqdn': {$concat: ['$deviceFull.hostname', '.', '$deviceFull.domain']}, 'tags': '$deviceFull.tags'}}"),
                Document.parse("{ $project: {'deviceFull': false}}")));
    }

    /**
     * Gives users that lack them a twoFactorAuthStatus of DISABLED and an empty
     * twoFactorAuthSecret. Users that already have a value are untouched.
     */
    @ChangeSet(order = "053", id = "setTwoFactorAuthenticationDefaults", author = "developer-c")
    public void setTwoFactorAuthenticationDefaults(MongoDatabase db) {
        db.getCollection("users").updateMany(Filters.not(Filters.exists("twoFactorAuthStatus")), Updates.set("twoFactorAuthStatus", "DISABLED"));
        db.getCollection("users").updateMany(Filters.not(Filters.exists("twoFactorAuthSecret")), Updates.set("twoFactorAuthSecret", ""));
    }

    /**
     * Rebuilds scheduled_action_requests so that its address array pushes
     * connectionAddress.address, matching the structured connectionAddress introduced in changeset
     * 042.
     */
    @ChangeSet(order = "054", id = "fixScheduledActionRequestView", author = "developer-c")
    public void fixScheduledActionRequestView(MongoDatabase db) {
        db.getCollection("scheduled_action_requests").drop();
        db.createView("scheduled_action_requests", "flat_scheduled_actions",
                Arrays.asList(
                        Document.parse("{ $group: { _id: '$request', connectionAddresses: { $push: '$connectionAddress.address' }, fqdns: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, startedAt: { $min: '$processedAt' }, finishedAt: { $max: '$processedAt' }, totalActionsCount: { $sum: 1 }, processedActionsCount: { $sum: { $cond: [ { $not: [ '$processedAt' ] }, 0, 1 ] } }, failedActionsCount: { $sum: { $cond: [ { $in: [ '$status', ['MISSED', 'SKIPPED'] ] }, 1, 0 ] } } } }"),
                        Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $eq: [ '$processedActionsCount', 0 ]} , then: 'SCHEDULED' }, { case: { $and: [{$eq: [ '$processedActionsCount', '$totalActionsCount' ]}, { $eq: ['$failedActionsCount', 0] }] }, then: 'PROCESSED' }{ case: { $and: [{$eq: [ '$processedActionsCount', '$totalActionsCount' ]}, {$ne: ['$failedActionsCount', 0]}] }, then: 'PROCESSED_WITH_ERRORS' }], default: 'PROCESSING' } } } }"),
                        Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Converts free and idle percentages into used percentages as 100 minus the stored value, so
     * cpuIdlePerc 85.5 becomes cpuUsedPerc 14.5, and removes the old fields. Only checks where all
     * three values are present are changed; a value of another BSON type fails the Decimal128
     * cast. A swapFreePerc of exactly zero is written as swapUsedPerc 0 rather than 100.
     */
    @ChangeSet(order = "055", id = "invertPerformanceCheckValues", author = "developer-c")
    public void invertPerformanceCheckValues(MongoDatabase db) {
        MongoCollection<Document> performanceChecksCollection = db.getCollection("performance_checks");
        performanceChecksCollection.find().forEach(pc -> {
            Decimal128 cpuIdle = pc.get("cpuIdlePerc", Decimal128.class);
            Decimal128 ramFree = pc.get("ramFreePerc", Decimal128.class);
            Decimal128 swapFree = pc.get("swapFreePerc", Decimal128.class);
            if (cpuIdle != null && ramFree != null && swapFree != null) {
                performanceChecksCollection.updateOne(
                        Filters.eq("_id", pc.get("_id")),
                        new Document(ImmutableMap.of("$set", new Document(ImmutableMap.of(
                                "cpuUsedPerc", BigDecimal.valueOf(100).subtract(cpuIdle.bigDecimalValue()),
                                "ramUsedPerc", BigDecimal.valueOf(100).subtract(ramFree.bigDecimalValue()),
                                "swapUsedPerc", swapFree.equals(Decimal128.POSITIVE_ZERO) ? BigDecimal.ZERO : BigDecimal.valueOf(100).subtract(swapFree.bigDecimalValue())
                        )), "$unset", new Document(ImmutableMap.of(
                                "cpuIdlePerc", "",
                                "ramFreePerc", "",
                                "swapFreePerc", ""
                        )))));
            }
        });
    }

    /**
     * Renames tokenDuration to sessionTimeout on the users that have it.
     */
    @ChangeSet(order = "056", id = "renameTokenDurationToSessionTimeout", author = "developer-c")
    public void renameTokenDurationToSessionTimeout(MongoDatabase db) {
        db.getCollection("users").updateMany(Filters.exists("tokenDuration"), Updates.rename("tokenDuration", "sessionTimeout"));
    }

    /**
     * Sets a 15-minute sessionTimeout on the newest system_settings document when it has none; an
     * existing value is left as it is.
     */
    @ChangeSet(order = "057", id = "addSessionTimeoutToSystemSettings", author = "developer-c")
    public void addSessionTimeoutToSystemSettings(MongoDatabase db) {
        MongoCollection<Document> systemSettingsCollection = db.getCollection("system_settings");
        systemSettingsCollection.find().sort(new Document("createdAt",-1)).limit(1).forEach(systemSettings -> {
            Object sessionTimeout = systemSettings.get("sessionTimeout");
            if (sessionTimeout == null) {
                sessionTimeout = Duration.ofMinutes(15);
                systemSettingsCollection.updateOne(new Document("_id", systemSettings.get("_id")),
                                      new Document(ImmutableMap.of("$set", ImmutableMap.of("sessionTimeout", sessionTimeout))));
            }
        });
    }

    /**
     * Creates flat_config_restores with the same joins and added fields as flat_device_updates,
     * including remoteConfig. Missing devices or users are kept with null fields.
     */
    @ChangeSet(order = "058", id = "addConfigRestoreView", author = "developer-c")
    public void addConfigRestoreView(MongoDatabase db) {
        db.getCollection("flat_config_restores").drop();
        db.createView("flat_config_restores", "config_restores", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $addFields: {'remoteConfig': '$deviceFull.remoteConfig' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups config restores by request, using the same counts and status rules as
     * alias_update_requests. An item whose status is not SUCCESSFUL counts as failed.
     */
    @ChangeSet(order = "059", id = "addConfigRestoreRequestView", author = "developer-c")
    public void addConfigRestoreRequestView(MongoDatabase db) {
        db.getCollection("config_restore_requests").drop();
        db.createView("config_restore_requests", "flat_config_restores", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress.address' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 },finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $ne: [ '$status', 'SUCCESSFUL' ] }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Records the OS version each config was taken under. The device's successful updates are
     * scanned in startedAt order, and the first one started after the config was created supplies
     * versionBeforeUpdate. If there is none, the device's current osVersion is used, or "ver.
     * unknown" when the device is gone. Example: a config from day 5, with updates started on day
     * 1 and day 10, gets the day-10 update's versionBeforeUpdate.
     */
    @ChangeSet(order = "060", id = "addDeviceOsVersionToConfigs", author = "developer-c")
    public void addDeviceOsVersionToConfigs(MongoDatabase db) {
        MongoCollection<Document> configs = db.getCollection("configs");
        MongoCollection<Document> devices = db.getCollection("devices");
        MongoCollection<Document> deviceUpdates = db.getCollection("device_updates");
        configs.find().forEach(config -> {
            UUID configId = config.get("_id", UUID.class);
            UUID deviceId = config.get("device", UUID.class);
            Date configCreatedAt = config.get("createdAt", Date.class);
            FindIterable<Document> updates = deviceUpdates.find(Filters.and(Filters.eq("device", deviceId), Filters.eq("status", "SUCCESSFUL"))).sort(new Document("startedAt", 1));

            String version = null;
            // try-with-resources closes the cursor even when the loop ends early through break.
            try (MongoCursor<Document> cursor = updates.iterator()) {
                while (cursor.hasNext()) {
                    Document update = cursor.next();
                    final Date updateStartedAt = update.get("startedAt", Date.class);

                    // The config's createdAt must be present; a null there throws. An update
                    // without startedAt also makes before() throw.
                    if (configCreatedAt.before(updateStartedAt)) {
                        version = update.getString("versionBeforeUpdate");
                        break;
                    }
                }
            }

            if (version == null) {
                Document device = devices.find(Filters.eq("_id", deviceId)).limit(1).first();
                version = device != null ? device.getString("osVersion") : "ver. unknown";
            }

            configs.updateOne(new Document("_id", configId), new Document("$set", new Document("osVersion", version)));
        });
    }

    /**
     * Rebuilds flat_devices with a join to device_groups that exposes deviceGroupName. The strict
     * unwind on deviceGroupFull leaves out devices without a matching group, as the latest unwind
     * does for devices without a latest check.
     */
    @ChangeSet(order = "061", id = "addDeviceGroupNameToFlatDeviceView", author = "developer-c")
    public void addDeviceGroupNameToFlatDeviceView(MongoDatabase db) {
        db.getCollection("flat_devices").drop();
        db.createView("flat_devices", "devices", Arrays.asList(
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'latest'}}", "latest_checks", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '_id', foreignField: '%s', as: 'status'}}", "statuses", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: 'deviceGroup', foreignField: '_id', as: 'deviceGroupFull'}}", "device_groups")),
                Document.parse("{ $unwind: '$latest'}"),
                Document.parse("{ $unwind: {path: '$status', preserveNullAndEmptyArrays: true}}"),
                Document.parse("{ $unwind: '$deviceGroupFull'}"),
                Document.parse("{ $addFields: {'fqdn': {$concat: ['$hostname', '.', '$domain']}}}"),
                Document.parse("{ $addFields: {'deviceGroupName': '$deviceGroupFull.name'}}"),
                Document.parse("{ $project: {'deviceGroupFull': false}}")));
    }

    /**
     * Creates flat_device_reboots with the same joins and added fields as flat_config_restores.
     */
    @ChangeSet(order = "062", id = "addDeviceRebootView", author = "developer-c")
    public void addDeviceRebootView(MongoDatabase db) {
        db.getCollection("flat_device_reboots").drop();
        db.createView("flat_device_reboots", "device_reboots", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $addFields: {'remoteConfig': '$deviceFull.remoteConfig' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups device reboots by request, with the same status rules as the other request views but
     * using reboot counts. A reboot whose status is not SUCCESSFUL counts as failed.
     */
    @ChangeSet(order = "063", id = "addDeviceRebootRequestView", author = "developer-c")
    public void addDeviceRebootRequestView(MongoDatabase db) {
        db.getCollection("device_reboot_requests").drop();
        db.createView("device_reboot_requests", "flat_device_reboots", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress.address' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalRebootsCount: { $sum: 1 },finishedRebootsCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedRebootsCount: { $sum: { $cond: [ { $ne: [ '$status', 'SUCCESSFUL' ] }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedRebootsCount', '$totalRebootsCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedRebootsCount', '$totalRebootsCount' ] }, { $eq: [ '$failedRebootsCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedRebootsCount', '$totalRebootsCount' ] }, { $ne: [ '$failedRebootsCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }

    /**
     * Drops the internal_rules collection and removes internalRulesCheck from every latest_checks
     * document that has it.
     */
    @ChangeSet(order = "064", id = "dropInternalRules", author = "developer-c")
    public void dropInternalRules(MongoDatabase db) {
        db.getCollection("internal_rules").drop();
        db.getCollection("latest_checks").updateMany(Filters.exists("internalRulesCheck"), Updates.unset("internalRulesCheck"));
    }

    /**
     * Marks users that have no accountType as LOCAL.
     */
    @ChangeSet(order = "065", id = "setUserAccountType", author = "developer-c")
    public void setUserAccountType(MongoDatabase db) {
        db.getCollection("users").updateMany(Filters.not(Filters.exists("accountType")), Updates.set("accountType", "LOCAL"));
    }

    /**
     * Creates flat_rules_updates with the same joins and added fields as flat_device_reboots.
     */
    @ChangeSet(order = "066", id = "addRulesUpdateView", author = "developer-c")
    public void addRulesUpdateView(MongoDatabase db) {
        db.getCollection("flat_rules_updates").drop();
        db.createView("flat_rules_updates", "rules_updates", Arrays.asList(Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'deviceFull'}}", "devices", "device")),
                Document.parse(String.format("{ $lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'user'}}", "users", "createdBy")),
                Document.parse("{ $unwind: { 'path': '$deviceFull', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $unwind: { 'path': '$user', 'preserveNullAndEmptyArrays': true }}"),
                Document.parse("{ $addFields: {'connectionAddress': '$deviceFull.connectionAddress'}}"),
                Document.parse("{ $addFields: {'remoteConfig': '$deviceFull.remoteConfig' }}"),
                Document.parse("{ $addFields: {'fqdn': { $concat: [ '$deviceFull.hostname', '.', '$deviceFull.domain' ]}}}"),
                Document.parse("{ $addFields: {'causedBy': '$user.login'}}"),
                Document.parse("{ $project: {'deviceFull': false, 'user': false}}")));
    }

    /**
     * Groups rules updates by request with the same counts and status rules as
     * config_restore_requests.
     */
    @ChangeSet(order = "067", id = "addRulesUpdateRequestView", author = "developer-c")
    public void addRulesUpdateRequestView(MongoDatabase db) {
        db.getCollection("rules_update_requests").drop();
        db.createView("rules_update_requests", "flat_rules_updates", Arrays.asList(Document.parse("{ $group: { _id: '$request', connectionAddress: { $push: '$connectionAddress.address' }, fqdn: { $push: '$fqdn' }, createdAt: { $first: '$createdAt' }, createdBy: { $first: '$createdBy' }, causedBy: { $first: '$causedBy' }, startedAt: { $min: '$startedAt' }, finishedAt: { $max: '$finishedAt' }, totalUpdatesCount: { $sum: 1 },finishedUpdatesCount: { $sum: { $cond: [ { $not: [ '$finishedAt' ] }, 0, 1 ] } }, failedUpdatesCount: { $sum: { $cond: [ { $ne: [ '$status', 'SUCCESSFUL' ] }, 1, 0 ] } }, started: { $sum: { $cond: [ { $not: [ '$startedAt' ] }, 0, 1 ] } } } }"),
                Document.parse("{ $addFields: { status: { $switch: { branches: [ { case: { $and: [ { $eq: [ '$started', 0 ] }, { $ne: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] } ] }, then: 'REQUEST_WAITING' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $eq: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED' }, { case: { $and: [ { $eq: [ '$finishedUpdatesCount', '$totalUpdatesCount' ] }, { $ne: [ '$failedUpdatesCount', 0 ] } ] }, then: 'REQUEST_FINISHED_ERRORS' } ], default: 'REQUEST_IN_PROGRESS' } } } }"),
                Document.parse("{ $project: { started: false } }")));
    }
}
