/*
 * Command-line password reset that loads the configuration, connects to MongoDB and brings the
 * database up to date through the migrations. It then stores a BCrypt hash of the new password on
 * a user matched by login or email. run drives the whole sequence, and getPassword supplies the
 * plain password from the --password option or from two console prompts. Input, connection and
 * database errors go through GeneralActions.logErrorAndExit, while a user that is not found only
 * gets a printed message.
 */
package com.selleza.cli;

import com.selleza.app.MongoDriverProvider;
import com.selleza.app.configuration.MainConfiguration;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.UpdateResult;

import java.io.Console;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Updates password hash in MongoDB for the username OR email specified.
 * Finds the FIRST user with the given username or email and updates its password hash.
 * Password may be taken as a parameter OR retrieved from the console,
 * when the user is asked for it in interactive session.
 */
@Command(name = "resetPassword", description = "Allows resetting password of a user specified by username or email account")
public class ResetPasswordCommand implements Runnable {

    private static final String USER_PARAM = "--user";

    @Option(name = USER_PARAM, description = "Username or e-mail of the account who's password should be reset.")
    private String user;

    @Option(name = { "--config", "-c" }, description = "Optional: path to custom config file (instead of the default one).")
    private String configFilePath;

    /**
     * A blank value counts as absent and falls back to the console prompt; a non-blank one is used
     * as given, without the blank and repeat checks applied to console input.
     */
    @Option(name = { "--password", "-p" }, description = "Optional: new password to be set for the user. If provided, will not ask for the new password in interactive mode.")
    private String newPassword;

    public ResetPasswordCommand() {
        // No file logging for this command
        System.setProperty("LOG_SKIPFILE", "true");
    }

    @Override
    public void run() {
        try {
            // Blank includes null, so the configuration is never read without a target user.
            if (StringUtils.isBlank(user)) {
                GeneralActions.logErrorAndExit("Please provide " + USER_PARAM + " with username or e-mail of the account who's password should be reset.", null);
            } else {
                MainConfiguration mainConfiguration = GeneralActions.readConfiguration(configFilePath, false, null);
                MongoClient client = MongoDriverProvider.getInstance(mainConfiguration);

                // Migrations run before the update with a null logger, so they log nothing; a
                // failure exits through exitWithError inside handleMigrations.
                MongoActions.handleMigrations(mainConfiguration, client, null);

                MongoDatabase database = client.getDatabase(mainConfiguration.getMongoDatabase());
                MongoCollection<Document> usersCollection = database.getCollection("users");

                System.out.println(String.format("Going to change password for user [%s] in database [%s] hosted on [%s]",
                        user,
                        mainConfiguration.getMongoDatabase(),
                        mainConfiguration.getMongoClientUri()));

                String password = getPassword();

                // gensalt takes the configured cost as the base-2 log of hashing rounds, so each
                // step up doubles the work, and the fresh salt makes every hash differ even for
                // the same password.
                String passwordHash = BCrypt.hashpw(password, BCrypt.gensalt(mainConfiguration.getBcryptCost()));

                // updateOne changes at most one document, the first one whose login or email
                // equals the argument.
                UpdateResult updateResult = usersCollection.updateOne(
                        Filters.or(Filters.eq("login", user), Filters.eq("email", user)),
                        new Document("$set", new Document("passwordHash", passwordHash)));

                // Because the new hash always differs from the stored one, a zero modified count
                // means no user matched.
                if (updateResult != null && updateResult.getModifiedCount() > 0L) {
                    System.out.println("Password has been updated.");
                } else {
                    System.out.println("Password has NOT been updated.");
                }
            }
        } catch (Exception e) {
            // Any exception, including a driver error, ends in one error exit carrying its
            // message.
            GeneralActions.logErrorAndExit("Cannot update password. " + e.getMessage(), null);
        }
    }

    /**
     * System.console is null when no interactive terminal is attached, e.g. with redirected input.
     * Console input is read twice and rejected when blank or when the two entries differ.
     */
    private String getPassword() {
        if(!StringUtils.isBlank(newPassword)) {
            return newPassword;
        }
        Console console = System.console();
        if (console == null) {
            GeneralActions.logErrorAndExit("Cannot read password from the console.", null);
        }
        // readPassword does not echo the typed characters.
        String password = new String(console.readPassword("New password: "));
        String passwordRepeat = new String(console.readPassword("New password (repeat): "));
        if(StringUtils.isBlank(password)) {
            GeneralActions.logErrorAndExit("Password cannot be blank.", null);
        } else if (!password.contentEquals(passwordRepeat)) {
            GeneralActions.logErrorAndExit("Passwords do not match.", null);
        }
        return password;
    }
}
