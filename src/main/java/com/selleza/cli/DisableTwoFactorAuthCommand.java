/*
 * Disables two-factor authentication for one account in the users collection of the configured
 * MongoDB database. run checks that --user is given, loads configuration, connects, applies
 * migrations, prints the target and asks for a typed "yes" on the console before updating. The
 * update sets twoFactorAuthStatus to DISABLED and clears twoFactorAuthSecret on a document whose
 * login or email equals the given value, and the modified count decides which result message is
 * printed. Errors are reported through GeneralActions.logErrorAndExit.
 */
package com.selleza.cli;

import com.selleza.app.MongoDriverProvider;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.UpdateResult;

import java.io.Console;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@Command(name = "disable2FA", description = "Allows disabling two factor authentication for a user specified by username or email.")
public class DisableTwoFactorAuthCommand implements Runnable {

    private static final String USER_PARAM = "--user";
    
    @Option(
        name = USER_PARAM,
        description = "Username or e-mail of the account to disable two factor auth for."
    )
    private String user;

    @Option(
            name = {"--config", "-c"},
            description = "Optional: path to custom config file (instead of the default one).")
    private String configFilePath;

    public DisableTwoFactorAuthCommand() {
        System.setProperty("LOG_SKIPFILE", "true");
    }

    @Override
    public void run() {
        try {
            // Blank covers null, empty and whitespace-only values, so the database is never opened
            // without a user.
            if (StringUtils.isBlank(user)) {
                GeneralActions.logErrorAndExit("Please provide --user with username or e-mail of the account to disable two factor auth for.", null);
            } else {            
                var mainConfiguration = GeneralActions.readConfiguration(configFilePath, false, null);        
                var client = MongoDriverProvider.getInstance(mainConfiguration);
                MongoActions.handleMigrations(mainConfiguration, client, null);

                MongoDatabase database = client.getDatabase(mainConfiguration.getMongoDatabase());
                MongoCollection<Document> usersCollection = database.getCollection("users");
                // Printed before confirmation so the user sees which account, database and URI
                // will be affected.
                System.out.println(String.format("Going to disable two factor authentication for user [%s] in database [%s] hosted on [%s]",
                        user,
                        mainConfiguration.getMongoDatabase(),
                        mainConfiguration.getMongoClientUri()));
                if (getConfirmation()) {
                    // updateOne changes at most one document, the first that matches either login
                    // or email.
                    UpdateResult updateResult = usersCollection.updateOne(Filters.or(Filters.eq("login", user), Filters.eq("email", user)),
                        new Document("$set", new Document(ImmutableMap.of(
                        "twoFactorAuthStatus", "DISABLED",
                        "twoFactorAuthSecret", ""
                    ))));
                    // modifiedCount is 0 when no account matched, and also when the matched
                    // account already held exactly these values.
                    if (updateResult != null && updateResult.getModifiedCount() > 0) {
                        System.out.println("Two factor authentication has been disabled.");
                    } else {
                         System.out.println("Two factor authentication has NOT been disabled.");
                    }
                }
            }
        } catch (Exception e) {
            GeneralActions.logErrorAndExit("Cannot disable two factor auth. " + e.getMessage(), null);
        }
    }

    /**
     * Only a case-insensitive "yes" passes; any other answer, including null at end of input, goes
     * to logErrorAndExit. Needs an interactive console.
     */
    private boolean getConfirmation() {
        Console console = System.console();
        if (console == null) {
            GeneralActions.logErrorAndExit("Cannot read from the console.", null);
        }
        var confirmation = console.readLine("Are you sure? [yes/no]: ");
        if (!StringUtils.equalsIgnoreCase("yes", confirmation)) {
            GeneralActions.logErrorAndExit("No confirmation. Two factor authentication not changed.", null);
        }
        return true;
    }    
}
