package com.selleza.cli;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.dbchangelog.DbChangelog;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.DeleteResult;

import io.mongock.api.config.LegacyMigration;
import io.mongock.driver.mongodb.sync.v4.driver.MongoSync4Driver;
import io.mongock.runner.core.executor.MongockRunner;
import io.mongock.runner.standalone.MongockStandalone;

import java.util.Date;

import org.slf4j.Logger;

/**
 * A list of useful operations on MongoDB from command line
 */
public interface MongoActions {

    /**
     * Runs Mongock migrations from the given scan package against the configured database. Any
     * failure, including a lock still held, ends the process with exit code 22.
     */
    static void handleMigrations(MainConfiguration mainConfiguration, MongoClient client, Logger logger) throws IllegalStateException {

        final String changeLogsScanPackage = "com.selleza.dbchangelog";

        try {
            if (logger != null) {
                // Do NOT break the process! If you do, the lock will have to expire to be run again
                logger.info("Going to run migrations. DO NOT STOP THE PROCESS!");
            }

            // Required by the change logs
            DbChangelog.setConfiguration(mainConfiguration);
            DbChangelog.setClient(client);

            // The default lock lives in the mongockLock collection, which
            // checkMigrationLockReleased inspects.
            MongoSync4Driver driver = MongoSync4Driver.withDefaultLock(client, mainConfiguration.getMongoDatabase());
            // Transactions are disabled
            driver.disableTransaction();

            // Importing the old "dbchangelog" collection and entries
            LegacyMigration legacyMigration = new LegacyMigration();
            // Existing entries from the old dbchangelog collection are imported so that changes
            // already applied are not run again.
            legacyMigration.setOrigin("dbchangelog");

            MongockRunner runner = MongockStandalone.builder()
                    .setDriver(driver)
                    .addMigrationScanPackage(changeLogsScanPackage)
                    .setLegacyMigration(legacyMigration)
                    .buildRunner();

            // Checked both before and after the run: before, to clear a stale expired lock; after,
            // to confirm the runner released its own lock.
            checkMigrationLockReleased(client.getDatabase(mainConfiguration.getMongoDatabase()), logger);

            runner.execute();

            checkMigrationLockReleased(client.getDatabase(mainConfiguration.getMongoDatabase()), logger);

            if (logger != null) {
                logger.info("Migrations finished.");
            }

        } catch (Exception e) {
            GeneralActions.exitWithError(22, "Unable to perform DB migration. Exiting.", e, logger);
        }
    }

    /**
     * Clears expired migration locks, if present.
     * Exits with an error if a lock that has not expired remains.
     */
    static void checkMigrationLockReleased(MongoDatabase mongoDatabase, Logger logger) {
        // Check if any lock exists, which could indicate incomplete migration
        var noOfLockDocuments = mongoDatabase.getCollection("mongockLock").countDocuments();

        // Zero lock documents means no migration is holding the database, so nothing needs to be
        // done.
        if (noOfLockDocuments != 0L) {
            // Remove only an EXPIRED lock!
            DeleteResult deleteResult = mongoDatabase.getCollection("mongockLock").deleteMany(
                    Filters.lt("expiresAt", new Date())
            );

            // Check if ALL locks found were EXPIRED and deleted
            if (deleteResult.wasAcknowledged() && noOfLockDocuments == deleteResult.getDeletedCount()) {
                if (logger != null) {
                    logger.info("Found and deleted an expired migration lock.");
                }
            } else {
                GeneralActions.exitWithError(23, "Cannot start SelleZa® Manager, DB indicates migration in progress. Exiting.", null, logger);
            }
        }
    }

}
