/*
 * Command-line recovery that gives a user, matched by login or email, the ALL device group and the
 * admin role. It first loads the configuration, connects to MongoDB and runs the migrations. run
 * prints the target, requires a typed yes, looks up both ids by name through getDocumentId and
 * writes them in one update. A missing user argument, a refusal or a failed lookup ends through
 * GeneralActions.logErrorAndExit.
 */
package com.selleza.cli;

import com.selleza.app.MongoDriverProvider;
import com.selleza.app.configuration.MainConfiguration;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.UpdateResult;

import java.io.Console;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@Command(name = "resetPrivileges", description = "Allows resetting privileges of a user specified by username or email account to grant the user all possible settings in the system")
public class ResetPrivilegesCommand implements Runnable {

    private static final String USER_PARAM = "--user";

    @Option(name = USER_PARAM, description = "Username or e-mail of the account who should be granted all privileges.")
    private String user;

    @Option(name = { "--config", "-c" }, description = "Optional: path to custom config file (instead of the default one).")
    private String configFilePath;

    public ResetPrivilegesCommand() {
        // No file logging for this command
        System.setProperty("LOG_SKIPFILE", "true");
    }

    @Override
    public void run() {
        try {
            // Blank includes null, so the database is never touched without a target user.
            if (StringUtils.isBlank(user)) {
                GeneralActions.logErrorAndExit("Please provide " + USER_PARAM + " with username or e-mail of the account who should be granted all privileges.", null);
            } else {
                MainConfiguration mainConfiguration = GeneralActions.readConfiguration(configFilePath, false, null);
                MongoClient client = MongoDriverProvider.getInstance(mainConfiguration);

                // Migrations run with a null logger, so they log nothing before the prompt.
                MongoActions.handleMigrations(mainConfiguration, client, null);

                MongoDatabase database = client.getDatabase(mainConfiguration.getMongoDatabase());
                MongoCollection<Document> usersCollection = database.getCollection("users");

                System.out.println(String.format("Going to grant ALL possible privileges on ALL attached devices for user [%s] in database [%s] hosted on [%s]",
                        user,
                        mainConfiguration.getMongoDatabase(),
                        mainConfiguration.getMongoClientUri()));

                // getConfirmation either returns true or exits, so this branch is the only way
                // forward.
                if (getConfirmation()) {

                    getAllGroupId(database);

                    // $set replaces both arrays with single-element lists, so earlier group limits
                    // and roles are dropped, not merged; only the first matching user is changed.
                    UpdateResult updateResult = usersCollection.updateOne(
                            Filters.or(Filters.eq("login", user), Filters.eq("email", user)),
                            new Document("$set", new Document(ImmutableMap.of(
                                    "limitedToDeviceGroups", Collections.singletonList(getAllGroupId(database)),
                                    "roles", Collections.singletonList(getAdminRoleId(database)))
                            )));

                    // A zero modified count means no user matched, or the user already had exactly
                    // these two lists.
                    if (updateResult != null && updateResult.getModifiedCount() > 0L) {
                        System.out.println("Privileges have been updated.");
                    } else {
                        System.out.println("Privileges have NOT been updated.");
                    }
                }
            }
        } catch (Exception e) {
            GeneralActions.logErrorAndExit("Cannot update privileges. " + e.getMessage(), null);
        }
    }

    private UUID getAllGroupId(MongoDatabase database) {
        return getDocumentId(database, "device_groups", "ALL", "Cannot find %s group");
    }

    private UUID getAdminRoleId(MongoDatabase database) {
        return getDocumentId(database, "roles", "admin", "Cannot find %s role");
    }

    /**
     * Returns the _id, read as a UUID, of the first document whose name equals the given value. A
     * missing document or id leads to an error exit with the message filled in, e.g. Cannot find
     * admin role. A non-UUID _id makes get throw ClassCastException, which run's catch reports.
     */
    private UUID getDocumentId(MongoDatabase database, String collectionName, String name, String logMessage) {
        MongoCollection<Document> collection = database.getCollection(collectionName);
        Document document = collection.find(new Document("name", name)).first();
        UUID id = null;
        if (document != null) {
            id = document.get("_id", UUID.class);
        }
        if (id != null) {
            return id;
        } else {
            GeneralActions.logErrorAndExit(String.format(logMessage, name), null);
            return null;
        }
    }

    /**
     * A null console means no interactive terminal is attached. Only yes in any letter case goes
     * on, e.g. YES; anything else, including null at end of input, exits without changing
     * privileges.
     */
    private boolean getConfirmation() {
        Console console = System.console();
        if (console == null) {
            GeneralActions.logErrorAndExit("Cannot read password from the console.", null);
        }
        String confirmation = console.readLine("Are you sure? [yes/no]: ");
        if (!StringUtils.equalsIgnoreCase("yes", confirmation)) {
            GeneralActions.logErrorAndExit("No confirmation. Privileges not changed.", null);
        }
        return true;
    }
}
