/*
 * Stores device RRD files in MongoDB through an rrd4j backend factory and keeps one RrdDatasource
 * record per device and file, holding its step, datasource names and archive time boundaries.
 * getDumpCommands builds shell commands for a device: either a full rrdtool dump, or, when the
 * stored data is recent, rrdtool lastupdate followed by one marked rrdtool fetch per archive.
 * importRrd takes that output. A first import copies the dump into a Mongo-backed database sized
 * by the latest settings. Later imports either merge a full dump with the stored data, or splice
 * the fetched rows into the stored XML export and reimport it. Any import failure deletes the
 * stored RRD and its datasource record. getRrd and fetchRrd read through the same factory, and the
 * delete methods remove both the Rrd documents, matched by device-and-file path, and the
 * datasource records.
 */
package com.selleza.services;

import com.selleza.exceptions.MalformedRrdImportException;
import com.selleza.exceptions.NoRowsForStepsDefinedException;
import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.RrdFetchRequest;
import com.selleza.services.rrd.RrdNewMongoDBBackendFactory;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Rrd;
import com.selleza.storage.entities.RrdDatasource;
import com.selleza.storage.entities.RrdDefinition;
import com.selleza.tasks.TaskFactory;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.mongodb.client.MongoCollection;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.Archive;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton scope gives one shared instance, so the backend factory built in the constructor
 * serves every call.
 */
@Singleton
public class RrdServiceImpl implements RrdService {

    private static final Logger logger = LoggerFactory.getLogger(RrdServiceImpl.class);
    /**
     * Prefix echoed before each per-archive rrdtool fetch in getDumpCommands; parseFetchResult
     * splits the returned text on the same four equals signs.
     */
    static final String FETCH_MARKER = "====";

    private final SettingsService settingsService;
    private final DeviceTaskService deviceTaskService;
    private final DeviceGroupService deviceGroupService;
    private final TaskFactory taskFactory;
    private final Datastore datastore;
    /**
     * Backend factory through which every stored RRD is opened or created, with locations produced
     * by factory.getUri.
     */
    private final RrdNewMongoDBBackendFactory factory;

    @Inject
    public RrdServiceImpl(
            SettingsService settingsService,
            DeviceTaskService deviceTaskService,
            DeviceGroupService deviceGroupService,
            TaskFactory taskFactory,
            Datastore datastore,
            @Named("mongoClientUri") String mongoClientUri
    ) {
        this.settingsService = settingsService;
        this.deviceTaskService = deviceTaskService;
        this.deviceGroupService = deviceGroupService;
        this.taskFactory = taskFactory;
        this.datastore = datastore;
        // The factory is bound to the "rrd" collection of the datastore's database, typed as Rrd
        // documents.
        MongoCollection<Rrd> collection = datastore.getDatabase()
                .getCollection("rrd", Rrd.class);
        factory = new RrdNewMongoDBBackendFactory(mongoClientUri, collection);
    }

    // Returns the index just past the (n+1)-th occurrence of the needle, searching from the given index.
    private static int getIndexAfterNthOccurrenceOfNeedle(StringBuilder sb, String needle, int n, int index) {
        // With sb "a<r>b<r>c", needle "<r>", n 1 and index 0, the first pass finds position 1 and
        // moves to 4, and the second finds 5 and moves to 8, so 8 is returned. With n of -1 the
        // loop never runs and index comes back unchanged, which importExistingRrdFromFetch relies
        // on when an archive gets no new rows.
        int needleLength = needle.length();
        int i = 0;
        while (i <= n && index >= 0) {
            int indexOf = sb.indexOf(needle, index);
            if (indexOf == -1) {
                // A missing occurrence aborts with this exception instead of returning -1, so the
                // XML splicing callers never use an invalid position; importRrd catches it as a
                // failed import.
                throw new IndexOutOfBoundsException("Nth [" + i + "] occurrence of needle [" + needle + "] not found");
            }
            index = indexOf + needleLength;
            i++;
        }
        return index;
    }

    public static String pathForDeviceIdAndFile(UUID deviceId, String file) {
        return "/" + deviceId + "/" + file;
    }

    protected static String getSubstringBetweenNthOccurrenceOfTags(StringBuilder sb, int n, String startTag, String endTag, int fromIndex) {
        // Returns the text between the n-th (zero-based) startTag found from fromIndex and the
        // next endTag. For "<cf>AVERAGE</cf><cf>MAX</cf>" with n 1 this yields "MAX". A missing
        // endTag makes indexOf return -1, and substring then throws.
        int indexBeforeValue = getIndexAfterNthOccurrenceOfNeedle(sb, startTag, n, fromIndex);
        int indexAfterValue = sb.indexOf(endTag, indexBeforeValue);
        return sb.substring(indexBeforeValue, indexAfterValue);
    }

    public static long getFirstNonEmpty(RrdDb newDb, Archive archive) throws IOException {
        // Fetches the archive's whole stored time span with its own consolidation function and
        // returns the timestamp of the first row that holds a value. A result of 0 means every row
        // was NaN. The loop condition stops the scan as soon as a timestamp has been set.
        FetchRequest request = newDb.createFetchRequest(
                archive.getConsolFun(),
                archive.getStartTime(),
                archive.getEndTime()
        );
        FetchData data = request.fetchData();
        long firstNonEmpty = 0;
        for (int d = 0; d < data.getRowCount() && firstNonEmpty == 0; d++) {
            // Only datasource 0 is inspected, so a row that has data only in other datasources
            // counts as empty.
            double v = data.getValues(0)[d];
            if (!Double.isNaN(v)) {
                firstNonEmpty = data.getTimestamps()[d];
            }
        }
        return firstNonEmpty;
    }

    public static Map<Integer, Integer> getNumberOfRowsInRrdArchives(RrdDb db) throws IOException {
        // Maps archive index to row count; importRrd compares these maps before and after an
        // update to detect a changed archive layout.
        ImmutableMap.Builder<Integer, Integer> builder = ImmutableMap.builder();
        for (int i = 0; i < db.getArcCount(); i++) {
            builder.put(i, db.getArchive(i).getRows());
        }
        return builder.build();
    }

    @Override
    public boolean importRrd(Device device, String file, String dumpContent) {
        // Archive sizes from the latest settings are applied only on a first import, in
        // importNewRrd.
        RrdDefinition rrdDefinition = settingsService.getLatest().getRrdDefinition();
        File rrdImportFile = null;
        File rrdImportDumpFile = null;
        RrdDb importedDb = null;
        try {
            // Whether an Rrd is already stored at this path decides between a first import and an
            // update of stored data.
            boolean exists = datastore.find(Rrd.class)
                    .filter(Filters.eq("path", pathForDeviceIdAndFile(device.getId(), file)))
                    .first() != null;
            // Pruning runs before the branch, so a dump with leading text still starts with
            // "<rrd>" when it is checked below.
            dumpContent = pruneHeaderFromDumpContent(dumpContent);
            if (!exists) {
                // File.createTempFile uses the file name as its prefix, so names shorter than
                // three characters throw here and end in the failure path. The suffixes have no
                // leading dot.
                rrdImportFile = File.createTempFile(file, "rrd");
                rrdImportDumpFile = File.createTempFile(file, "dmp");
                Files.asCharSink(rrdImportDumpFile, Charsets.UTF_8).write(dumpContent);
                // A local temporary RrdDb is built from the written dump file; importNewRrd then
                // copies it into a Mongo-backed database.
                importedDb = RrdDb.getBuilder()
                        .setPath(rrdImportFile.getPath())
                        .setExternalPath(rrdImportDumpFile.getPath())
                        .build();
                importNewRrd(device, file, rrdDefinition, importedDb);
            } else {
                rrdImportDumpFile = File.createTempFile(file, "dmp");
                // The stored database is opened read-only to capture its row counts and XML export
                // before anything is rewritten; both feed the layout check and the exception
                // below.
                RrdDb existingDb = RrdDb.getBuilder()
                        .setBackendFactory(factory)
                        .setPath(factory.getUri(pathForDeviceIdAndFile(device.getId(), file)))
                        .setReadOnly(true)
                        .build();
                Map<Integer, Integer> oldRowsInArchives = getNumberOfRowsInRrdArchives(existingDb);
                String existingXml = existingDb.exportXml();
                try {
                    Map<Integer, Integer> rowsInArchives = null;
                    // A dump starting with "<rrd>" is treated as a full XML dump; any other
                    // content is treated as lastupdate-plus-fetch output from the commands built
                    // in getDumpCommands.
                    if (dumpContent.startsWith("<rrd>")) {
                        rrdImportFile = File.createTempFile(file, "rrd");
                        Files.asCharSink(rrdImportDumpFile, Charsets.UTF_8).write(dumpContent);
                        importedDb = new RrdDb(rrdImportFile.getPath(), rrdImportDumpFile.getPath());
                        // Both update paths rewrite the stored database from a merged XML dump and
                        // return its new row counts.
                        rowsInArchives = importExistingRrdFromDump(existingDb, device, file, dumpContent, rrdImportDumpFile, importedDb);
                    } else {
                        rowsInArchives = importExistingRrdFromFetch(existingDb, device, file, dumpContent, rrdImportDumpFile);
                    }
                    // A differing row count in any archive means the rewrite changed the layout.
                    // The exception carries the new and previous exports and, through the catch
                    // below, leads to deletion of the stored RRD, so the next import of this file
                    // takes the first-import branch.
                    if (!oldRowsInArchives.equals(rowsInArchives)) {
                        RrdDb newDb = RrdDb.getBuilder()
                                .setBackendFactory(factory)
                                .setPath(factory.getUri(pathForDeviceIdAndFile(device.getId(), file)))
                                .setReadOnly(true)
                                .build();
                        String newExport = newDb.exportXml();
                        newDb.close();
                        throw new MalformedRrdImportException(newExport, existingXml);
                    }
                } finally {
                    // importExistingRrdFromFetch closes existingDb itself, so this check avoids
                    // closing it twice.
                    if (!existingDb.isClosed()) {
                        existingDb.close();
                    }
                }
            }
        } catch (Exception ioe) {
            // Every exception ends here, including one from a first import: the stored RRD and its
            // datasource record are deleted and false is returned.
            logger.error("Cannot import RRD [{}] from device [{}].", file, device.getId(), ioe);
            logger.debug("Dump content for device {} and file {}:\n{}", device.getId(), file, dumpContent);
            // The extra export is built only at debug level because it opens and serialises the
            // stored database; failures while doing so are logged and ignored.
            if (logger.isDebugEnabled()) {
                try (
                        RrdDb existingDb = RrdDb.getBuilder()
                                .setBackendFactory(factory)
                                .setPath(factory.getUri(pathForDeviceIdAndFile(device.getId(), file)))
                                .build()
                ) {
                    logger.debug("DB content for device {} and file {}:\n{}", device.getId(), file, existingDb.exportXml());
                } catch (Exception debugException) {
                    logger.debug("Cannot create DB content for device {} and file {}", device.getId(), file, debugException);
                }
            }
            deleteMalformedRrd(device, file);
            return false;
        } finally {
            // Temporary files and the local imported database are released on success and failure
            // alike. A close error is only logged, so it cannot change the method's result.
            deleteFilesIfCreated(rrdImportFile, rrdImportDumpFile);
            if (importedDb != null) {
                try {
                    importedDb.close();
                } catch (IOException e) {
                    logger.debug("Could not close imported DB.");
                }
            }
        }
        return true;
    }

    private void deleteMalformedRrd(Device device, String file) {
        // multi(true) removes every matching document, not just the first, for both the Rrd data
        // and the RrdDatasource record.
        datastore.find(Rrd.class)
                .filter(Filters.eq("path", pathForDeviceIdAndFile(device.getId(), file)))
                .delete(new DeleteOptions().multi(true));
        datastore.find(RrdDatasource.class)
                .filter(
                        Filters.eq("file", file),
                        Filters.eq("device", device)
                )
                .delete(new DeleteOptions().multi(true));
        logger.debug("Deleted malformed RRD");
    }

    private String pruneHeaderFromDumpContent(String dumpContent) {
        // Text before "<rrd>", such as a header printed ahead of the XML, is cut off. When "<rrd>"
        // is absent or already first, the content is left as it is.
        int indexOfRrd = dumpContent.indexOf("<rrd>");
        if (indexOfRrd > 0) {
            dumpContent = dumpContent.substring(indexOfRrd);
        }
        // Empty last_ds elements are given the value NaN, so every last_ds element in the XML
        // holds a value.
        if (dumpContent.contains("<last_ds></last_ds>")) {
            dumpContent = dumpContent.replace("<last_ds></last_ds>", "<last_ds>NaN</last_ds>");
        }
        return dumpContent;
    }

    // Splits the "rrdtool lastupdate" + "rrdtool fetch" output into the last update time and the rows per archive.
    private Pair<String, TreeMap<Pair<Integer, String>, String[][]>> parseFetchResult(String dumpContent) {
        // Element 0 of the split is the lastupdate output; each later element is one archive's
        // echoed key line followed by its fetch output.
        String[] split = dumpContent.split("====");
        // The third line of the lastupdate output carries "timestamp: values"; the text before the
        // colon is kept, as a string, as the last update time.
        String lastUpdate = split[0].split("\n")[2].split(":")[0];
        String[] fetchPerArchive = ArrayUtils.remove(split, 0);
        TreeMap<Pair<Integer, String>, String[][]> parsedFetches = new TreeMap<>();
        for (String arch : fetchPerArchive) {
            String[] lines = arch.split("\\n");
            // The echoed line has the form "<seconds> <CF>", e.g. "3600 AVERAGE", which matches
            // the key looked up in importExistingRrdFromFetch.
            String[] firstLine = lines[0].split(" ");
            int lastBeforeLastUpdate;
            // Scans upward from the last line for the newest row whose timestamp is not after
            // lastUpdate. It compares strings, which matches numeric order for timestamps of equal
            // length. With lastUpdate "1000" and rows 900, 950, 1000 and 1050, row 1000 is the
            // last one kept. If no row qualifies, the index stops at 0 and the subarray below is
            // empty.
            for (lastBeforeLastUpdate = lines.length - 1; lastBeforeLastUpdate > 0; lastBeforeLastUpdate--) {
                if (lines[lastBeforeLastUpdate].split(":")[0].compareTo(lastUpdate) <= 0) {
                    break;
                }
            }
            // The first three lines, the echoed key and the fetch output's header lines, are
            // dropped so that only timestamped rows remain.
            lines = ArrayUtils.subarray(lines, 3, lastBeforeLastUpdate + 1);
            String[][] vals = Stream.of(lines)
                    .map(l -> l.split("(:)? "))
                    .toArray(String[][]::new);
            int intervalSeconds = Integer.parseInt(firstLine[0]);
            String function = firstLine[1];
            parsedFetches.put(Pair.of(intervalSeconds, function), vals);
        }
        return Pair.of(lastUpdate, parsedFetches);
    }

    private Map<Integer, Integer> importExistingRrdFromDump(RrdDb existingDb, Device device, String file, String dumpContent, File rrdImportDumpFile, RrdDb importedDb) throws IOException {
        logger.debug("Starting RRD update from dump. Device: {}, file: {}.", device.getId(), file);
        // The merged dump keeps the imported data but resizes each archive to the stored row
        // count; it then replaces the stored database at this location through the factory.
        String mergedDump = getMergedContentOfExistingAndUpdatedRrds(existingDb, device, file, dumpContent, importedDb);
        Files.asCharSink(rrdImportDumpFile, Charsets.UTF_8).write(mergedDump);
        RrdDb newDb = new RrdDb(device.getId() + "/" + file, rrdImportDumpFile.getPath(), factory);
        logger.debug("Finished RRD update from dump. Device: {}, file: {}.", device.getId(), file);
        // Time boundaries are refreshed from the rewritten database before its row counts are
        // taken for importRrd's layout check.
        updateRrdDatasource(device, file, newDb);
        Map<Integer, Integer> rowsInRrdArchives = getNumberOfRowsInRrdArchives(newDb);
        newDb.close();
        return rowsInRrdArchives;
    }

    private void updateRrdDatasource(Device device, String file, RrdDb newDb) throws IOException {
        // Requires an RrdDatasource for this device and file, which importNewRrd saves on the
        // first import; only its time boundaries are replaced.
        RrdDatasource rrdDatasource = datastore.find(RrdDatasource.class)
                .filter(
                        Filters.eq("file", file),
                        Filters.eq("device", device)
                )
                .first();
        // One boundary per archive records steps, start, end, the first non-NaN timestamp and the
        // consolidation function name.
        Set<RrdDatasource.TimeBoundary> newTimeBoundaries = new HashSet<>();
        for (int i=0; i<newDb.getArcCount();i++) {
            Archive archive = newDb.getArchive(i);
            newTimeBoundaries.add(new RrdDatasource.TimeBoundary(
                    archive.getSteps(),
                    archive.getStartTime(),
                    archive.getEndTime(),
                    getFirstNonEmpty(newDb, archive),
                    archive.getConsolFun().name()
            ));
        }
        rrdDatasource.setTimeBoundaries(newTimeBoundaries);
        datastore.save(rrdDatasource);
    }

    private Map<Integer, Integer> importExistingRrdFromFetch(RrdDb existingDb, Device device, String file, String dumpContent, File rrdImportDumpFile) throws IOException {
        logger.debug("Starting RRD update from fetch. Device: {}, file: {}.", device.getId(), file);
        Pair<String, TreeMap<Pair<Integer, String>, String[][]>> fetchResult = parseFetchResult(dumpContent);
        String lastUpdate = fetchResult.getLeft();
        TreeMap<Pair<Integer, String>, String[][]> parsed = fetchResult.getRight();
        // The base step times each archive's pdp_per_row gives the resolution used as the key into
        // the parsed fetch map; step 300 and 12 steps per row give (3600, "AVERAGE").
        int step = (int) existingDb.getRrdDef().getStep();
        String exportXml = existingDb.exportXml();
        // The stored database's XML export is edited in place: for each archive the oldest rows
        // are removed and the fetched rows appended, and the result is then reimported.
        StringBuilder sb = new StringBuilder(exportXml);
        for (int a = 0; a < existingDb.getArcCount(); a++) {
            // The a-th cf and pdp_per_row elements in the export are taken as archive a's
            // settings.
            String consolFun = getSubstringBetweenNthOccurrenceOfTags(sb, a, "<cf>", "</cf>", 0);
            int steps = Integer.parseInt(getSubstringBetweenNthOccurrenceOfTags(sb, a,"<pdp_per_row>","</pdp_per_row>",0));
            String[][] valsWithCheck = parsed.get(Pair.of(steps * step, consolFun));
            if (valsWithCheck == null) {
                // An archive with no fetch section in the device output aborts the import.
                throw new IllegalArgumentException("no vals!");
            }
            // indexOfFirstRow points just past this archive's <database> tag, where its oldest row
            // starts.
            int indexOfFirstRow = getIndexAfterNthOccurrenceOfNeedle(sb, "<database>", a, 0);
            // Row 0 of each fetch is treated as the overlap with the stored data: it must match
            // the archive's last stored row and is then dropped, leaving only new rows.
            checkArchiveMatching(sb, valsWithCheck[0], existingDb, steps, consolFun, indexOfFirstRow);
            String[][] newVals = ArrayUtils.remove(valsWithCheck , 0);

            // As many of the oldest rows are removed as there are new rows, so the row count stays
            // the same. For an archive holding r1 to r4 and fetched rows [r4, n1, n2], r1 and r2
            // are removed and n1 and n2 are appended, giving r3, r4, n1, n2. With no new rows n is
            // -1 and nothing is deleted.
            int indexAfterRowsToDelete = getIndexAfterNthOccurrenceOfNeedle(sb, "</row>", newVals.length - 1, indexOfFirstRow);
            sb.delete(indexOfFirstRow, indexAfterRowsToDelete);
            int indexAfterLastRow = sb.indexOf("</database>", indexOfFirstRow);

            // Each new row drops its timestamp and becomes a <row> of <v> elements, in the order
            // the fetch printed the datasources.
            String newRows = Stream.of(newVals)
                    .map(row -> {
                        String[] values = ArrayUtils.subarray(row, 1, row.length);
                        StringJoiner joiner = new StringJoiner("\n", "<row>\n", "</row>");
                        for(String v : values) {
                            String s = "<v>"+ v + "</v>";
                            joiner.add(s);
                        }
                        return joiner.toString();
                    })
                    .collect(Collectors.joining("\n"));
            sb.insert(indexAfterLastRow, newRows);
        }
        // The lastupdate element is set to the timestamp from the lastupdate output, so the
        // reimported database carries the device's last update time.
        int indexAfterLastUpdate = getIndexAfterNthOccurrenceOfNeedle(sb, "<lastupdate>", 0, 0);
        sb.delete(indexAfterLastUpdate, sb.indexOf("</lastupdate>"));
        sb.insert(indexAfterLastUpdate, lastUpdate);
        String mergedDump = sb.toString();
        Files.asCharSink(rrdImportDumpFile, Charsets.UTF_8).write(mergedDump);
        RrdDb newDb = new RrdDb(device.getId() + "/" + file, rrdImportDumpFile.getPath(), factory);
        logger.debug("Finished RRD update from fetch. Device: {}, file: {}.", device.getId(), file);
        updateRrdDatasource(device, file, newDb);
        Map<Integer, Integer> rowsInRrdArchives = getNumberOfRowsInRrdArchives(newDb);
        newDb.close();
        existingDb.close();
        return rowsInRrdArchives;
    }

    // Verifies that the first fetched row matches the last row stored in the existing archive.
    private void checkArchiveMatching(StringBuilder sb, String[] valsWithCheck, RrdDb existingDb, int steps, String consolFun, int indexOfFirstRow) throws IOException {
        // The archive is found by consolidation function and steps; its row count locates the last
        // stored row by counting <row> tags from indexOfFirstRow.
        Archive archive = existingDb.getArchive(ConsolFun.valueOf(consolFun), steps);
        archive.getRows();
        StringBuilder values = new StringBuilder(getSubstringBetweenNthOccurrenceOfTags(sb, archive.getRows() - 1,"<row>","</row>", indexOfFirstRow));

        // Index 0 of the fetched row is the timestamp, so fetched value i lines up with stored <v>
        // number i - 1. Pairs where both sides are NaN are accepted.
        for (int i = 1; i < valsWithCheck.length; i++) {
            String lastExisting = getSubstringBetweenNthOccurrenceOfTags(values, i - 1, "<v>", "</v>", 0);
            if (("nan".equalsIgnoreCase(lastExisting) && "nan".equalsIgnoreCase(valsWithCheck[i])) == false) {
                String firstFetched = valsWithCheck[i];
                // Fetched values are rewritten toward the stored string form before comparing:
                // "1.2345678900e+02" becomes "+1.2345678900E02".
                firstFetched = firstFetched.replace("e+", "E");
                firstFetched = firstFetched.toUpperCase();
                if (!firstFetched.startsWith("-")) {
                    firstFetched = "+" + firstFetched;
                }
                if (!lastExisting.equals(firstFetched)) {
                    String[] firstFetchedSplit = firstFetched.split("E");
                    String[] lastExistingSplit = lastExisting.split("E");
                    // When the strings differ, the values still match if the exponents are equal
                    // and the first 11 characters of the mantissas, sign included, agree; for
                    // "+1.2345678900" that is "+1.23456789". Any exception thrown here propagates
                    // to importRrd as a failed import.
                    if (!(firstFetchedSplit[1].equals(lastExistingSplit[1]) && firstFetchedSplit[0].substring(0, 11).equals(lastExistingSplit[0].substring(0, 11)))) {
                        throw new IllegalArgumentException("Fetch result not aligned with existing DB [" + existingDb.getPath() + "]. ConsolFun [" + consolFun + "], steps [" + steps + "], fetched [" + firstFetched + "], lastExisting [" + lastExisting + "]");
                    }
                }
            }
        }
    }

    @Override
    public List<RrdDatasource> getAvailableDefinitions(List<UUID> devicesIds, List<String> files) {
        // Explicit device ids take precedence. Otherwise a user limited to some devices sees only
        // those, and a user with access to all devices gets no device filter.
        Query<RrdDatasource> query = datastore
                .find(RrdDatasource.class);
        if(CollectionUtils.isNotEmpty(devicesIds)) {
            query.filter(Filters.in("device", devicesIds));
        } else {
            AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
            if(allowedDevices.cannotAccessAll()) {
                query.filter(Filters.in("device", allowedDevices.getDevices()));
            }
        }
        if(CollectionUtils.isNotEmpty(files)) {
            // File names are trimmed before matching; a null or empty list applies no file filter.
            files = files.stream()
                    .map(String::trim)
                    .collect(Collectors.toList());
            query.filter(Filters.in("file", files));
        }
        return query.iterator().toList();
    }

    @Override
    public String getRrd(UUID deviceId, String file, Long start, Long end, Long resolution) {
        String path = pathForDeviceIdAndFile(deviceId, file);
        // A missing stored RRD yields null before any database is opened.
        if (datastore.find(Rrd.class).filter(Filters.eq("path", path)).count() == 0) {
            return null;
        }
        try (RrdDb db = RrdDb.getBuilder()
                .setBackendFactory(factory)
                .setPath(factory.getUri(path))
                .build()) {
            if (end == null) {
                // Without an end, the fetch runs to the last archive update but never ends before
                // start.
                end = Math.max(db.getLastArchiveUpdateTime(), start);
            }
            if (resolution == null) {
                // A resolution of 1 second is the finest that can be requested; only AVERAGE
                // values are fetched.
                resolution = 1L;
            }
            FetchRequest fetchRequest = db.createFetchRequest(
                    ConsolFun.AVERAGE,
                    start,
                    end,
                    resolution
            );
            FetchData fetchData = fetchRequest.fetchData();
            return fetchData.exportXml();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getDumpCommands(Device device, List<String> files) {
        // All datasource records of the device are loaded once and matched against each file
        // below.
        List<RrdDatasource> rrdDatasources = datastore.find(RrdDatasource.class)
                .filter(Filters.eq("device", device))
                .iterator()
                .toList();
        return files.stream()
                .map(f -> {
                    try {
                        Optional<RrdDatasource> optionalDatasource = rrdDatasources.stream()
                                .filter(d -> d.getFile().equals(f))
                                .findAny();
                        if (optionalDatasource.isPresent()) {
                            RrdDatasource datasource = optionalDatasource.get();
                            // Boundaries are sorted by TimeBoundary's natural ordering, and the
                            // first one's end is taken as the update time. An empty set throws,
                            // and the catch then falls back to a full dump.
                            TreeSet<RrdDatasource.TimeBoundary> timeBoundaries = new TreeSet<>(datasource.getTimeBoundaries());
                            long updateTime = timeBoundaries.first().getEnd();
                            long between = ChronoUnit.HOURS.between(Instant.ofEpochSecond(updateTime), Instant.now());
                            // HOURS.between counts whole hours, so data that is 20 or more hours
                            // old gets a full rrdtool dump instead of incremental fetches.
                            if (between > 19) {
                                return createDumpCommand(f);
                            }
                            // The file name is single-quoted for the shell, and the quoted form is
                            // escaped once more wherever it sits inside the outer sh -c '...'
                            // string. For "x.rrd" the path inside that string reads '\''x.rrd'\'',
                            // which the inner shell sees as 'x.rrd'.
                            String quotedFile = shellQuote(f);
                            String fp = "/tmp/" + quotedFile;
                            // Each archive contributes "echo ====<seconds> <CF>" and an rrdtool
                            // fetch starting one second before its end, at its own resolution.
                            // Step 300 and 12 steps give "====3600 AVERAGE" and -r 3600.
                            // parseFetchResult keys the rows by that pair, and
                            // importExistingRrdFromFetch treats the first fetched row as the
                            // overlap.
                            String fetchCommands = timeBoundaries.stream()
                                    .map(tb ->
                                            String.format(
                                                    "echo %5$s%4$d %2$s ; nice rrdtool fetch %1$s %2$s -s %3$d -r %4$d ;",
                                                    fp,
                                                    tb.getConsolFun(),
                                                    tb.getEnd() - 1,
                                                    tb.getSteps() * datasource.getStep(),
                                                    FETCH_MARKER
                                            ))
                                    .collect(Collectors.joining());
                            // The command waits until fuser prints nothing for the live file,
                            // copies it to /tmp, prints lastupdate and the fetches from the copy,
                            // then removes the copy.
                            return String.format(
                                    "/bin/sh -c 'while [ $(fuser /var/db/rrd/%2$s 2> /dev/null | wc -c) -ne 0 ]; do sleep 1; done;'; cp /var/db/rrd/%1$s /tmp/%1$s; rrdtool lastupdate /tmp/%1$s; %3$srm /tmp/%1$s; ",
                                    quotedFile,
                                    escapeWithinSingleQuotes(quotedFile),
                                    fetchCommands);
                        }
                        return createDumpCommand(f);
                    } catch (Exception ioe) {
                        // Any failure while building the incremental command falls back to a full
                        // dump.
                        return createDumpCommand(f);
                    }
                })
                .toArray(String[]::new);
    }

    /**
     * Runs the same wait-and-copy sequence as the incremental command but prints a full rrdtool
     * dump, which importRrd handles as an XML dump.
     */
    private String createDumpCommand(String file) {
        String quotedFile = shellQuote(file);
        return String.format("/bin/sh -c 'while [ $(fuser /var/db/rrd/%2$s 2> /dev/null | wc -c) -ne 0 ]; do sleep 1; done; ';cp /var/db/rrd/%1$s /tmp/%1$s; nice rrdtool dump /tmp/%1$s; rm /tmp/%1$s;",
                quotedFile, escapeWithinSingleQuotes(quotedFile));
    }

    private static String shellQuote(String value) {
        return "'" + escapeWithinSingleQuotes(value) + "'";
    }

    private static String escapeWithinSingleQuotes(String value) {
        // Replaces each ' with '\'', which closes the quote, adds an escaped quote and reopens it;
        // "a'b" becomes a'\''b.
        return value.replace("'", "'\\''");
    }

    @Override
    public boolean requestRrdUpdateForDevice(UUID id) {
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createRrdUpdateTask(id));
    }

    @Override
    public Object[][] fetchRrd(RrdFetchRequest fetchRequest) {
        List<Object[]> result = new ArrayList<>();
        // A missing end defaults to the current time in epoch seconds, and a missing resolution
        // defaults to 1.
        Long end = fetchRequest.getEnd() != null ?
                fetchRequest.getEnd() :
                System.currentTimeMillis() / 1000L;
        Long resolution = fetchRequest.getResolution() != null ?
                fetchRequest.getResolution() :
                1L;
        // A one-element array lets the lambdas below set the shared reference timestamps, which a
        // plain local variable could not.
        long[][] masterTimestamps = new long[][]{null};
        fetchRequest.getDevices()
                .forEach(d -> d.getFiles()
                        .forEach(f -> {
                            String path = pathForDeviceIdAndFile(d.getId(), f.getFilename());
                            try (RrdDb db = RrdDb.getBuilder()
                                    .setBackendFactory(factory)
                                    .setPath(factory.getUri(path))
                                    .setReadOnly(true)
                                    .build()) {
                                FetchData data = db.createFetchRequest(
                                        f.getFunction(),
                                        fetchRequest.getStart(),
                                        end,
                                        resolution
                                )
                                        .fetchData();
                                // Requested datasource names are intersected with those in the
                                // file; when none are requested, all of the file's datasources are
                                // returned.
                                Set<String> common = new HashSet<>();
                                if (CollectionUtils.isEmpty(f.getDatasources())) {
                                    common.addAll(Arrays.asList(data.getDsNames()));
                                } else {
                                    common.addAll(f.getDatasources());
                                    common.retainAll(Arrays.asList(data.getDsNames()));
                                }
                                long[] timestamps = data.getTimestamps();
                                // The first successful fetch defines the timestamps row, labelled
                                // "timestamps". Every later fetch must return identical
                                // timestamps, or the whole request fails with
                                // IllegalStateException, which the IOException catch does not
                                // handle.
                                if (masterTimestamps[0] == null) {
                                    masterTimestamps[0] = timestamps;
                                    Object[] timeRow = new Object[timestamps.length + 1];
                                    timeRow[0] = "timestamps";
                                    System.arraycopy(ArrayUtils.toObject(timestamps), 0, timeRow, 1, timestamps.length);
                                    result.add(timeRow);
                                } else {
                                    if (!Objects.deepEquals(masterTimestamps[0], timestamps)) {
                                        logger.warn("Timestamp sets differ between datasources.");
                                        throw new IllegalStateException("Timestamp sets differ between datasources.");
                                    }
                                }
                                common.forEach(ds -> {
                                    double[] values = data.getValues(ds);
                                    Object[] valsRow = new Object[values.length + 1];
                                    valsRow[0] = d.getId() + "/" + f.getFilename() + "/" + ds + "/v";
                                    for(int i = 0; i < values.length; i++) {
                                        valsRow[i + 1] = values[i];
                                    }
                                    result.add(valsRow);
                                });
                            } catch (IOException e) {
                                // Unreadable files are logged and skipped, so the result may hold
                                // rows for only some files, or be empty.
                                logger.debug("Cannot get RRD for path {}.", path, e);
                            }
                        }));
        return result.toArray(new Object[0][]);
    }

    @Override
    public void deleteOutdatedFiles(Device device, List<String> importedFiles) {
        // Datasource records of the device are outdated unless their file is in importedFiles; a
        // null or empty list marks every file of the device as outdated.
        Query<RrdDatasource> query = datastore.find(RrdDatasource.class)
                .filter(Filters.eq("device", device));
        if (CollectionUtils.isNotEmpty(importedFiles)) {
            query = query.filter(Filters.nin("file", importedFiles));
        }
        List<RrdDatasource> outdatedRrds = query
                .iterator()
                .toList();
        outdatedRrds.forEach(ds -> {
            logger.trace("Going to delete outdated RRD {} for device {}.", ds.getFile(), ds.getDevice().getId());
            // The stored data is removed by its path before the datasource record itself is
            // deleted.
            datastore.find(Rrd.class)
                    .filter(Filters.eq("path", pathForDeviceIdAndFile(ds.getDevice().getId(), ds.getFile())))
                    .delete();
            datastore.delete(ds);
            logger.debug("Deleted outdated RRD {} for device {}.", ds.getFile(), ds.getDevice().getId());
        });
    }

    @Override
    public boolean requestRrdDeletionOfDevice(UUID deviceId) {
        // A deletion task is queued only when the device has at least one datasource record;
        // otherwise nothing is queued and false is returned.
        boolean rrdExists = datastore.find(RrdDatasource.class)
                .filter(Filters.eq("device", deviceId))
                .count() > 0L;
        if (rrdExists) {
            return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createDeleteRrdTask(deviceId));
        }
        return false;
    }

    @Override
    public void deleteRrds(UUID deviceId) {
        datastore.find(RrdDatasource.class)
                .filter(Filters.eq("device", deviceId))
                .delete(new DeleteOptions().multi(true));
        // The anchored regex matches every path built by pathForDeviceIdAndFile for this device,
        // since those paths start with "/" and the id.
        datastore.find(Rrd.class)
                .filter(Filters.regex("path").pattern("^/"+ deviceId))
                .delete(new DeleteOptions().multi(true));
    }

    private void deleteFilesIfCreated(File... files) {
        // Null entries, for files that were never created, are skipped; the result of delete is
        // not checked.
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }
    }

    private String getMergedContentOfExistingAndUpdatedRrds(RrdDb existingDB, Device device, String file, String dumpContent, RrdDb importedDb) throws IOException {
        // The imported dump is the base text. Each archive is resized to the stored archive's row
        // count, and archives are paired by index.
        StringBuilder sb = new StringBuilder(dumpContent);
        long step = existingDB.getRrdDef().getStep();
        for (int i = 0; i < existingDB.getArcCount(); i++) {
            Archive ea = existingDB.getArchive(i);
            Archive ia = importedDb.getArchive(i);
            // When the stored archive is larger, the rows missing before the imported range are
            // fetched from the stored database and placed ahead of the imported rows.
            if (ea.getRows() > ia.getRows()) {
                logger.debug("Extending archive with {} steps by {} rows (Device: {}, file: {}).",
                        ea.getSteps(),
                        ea.getRows() - ia.getRows(),
                        device.getId(),
                        file
                );
                long importStart = ia.getStartTime();
                long importEnd = ia.getEndTime();
                // Each row spans ea steps times the base step. With step 300, 1 step per row, 10
                // stored rows, 6 imported rows, importStart 10800 and importEnd 12300: fetchStart
                // = 12300 - 9*300 = 9600 and fetchEnd = 10800 - 300 = 10500. That spans 9600 to
                // 10500, four rows at 300 seconds, exactly the number missing.
                long fetchStart = importEnd - (ea.getRows() - 1) * ea.getSteps() * step;
                long fetchEnd = importStart - ea.getSteps() * step;
                FetchRequest fetchRequest = existingDB.createFetchRequest(ea.getConsolFun(), fetchStart, fetchEnd, ea.getSteps() * step);
                String exportXml = fetchRequest.fetchData().exportXml();
                // Only the <data> body of the fetch export is kept. The timestamp lines through
                // each <values> tag and each </values> tag are removed, leaving the row and v
                // elements to insert.
                exportXml = exportXml.substring(exportXml.indexOf("<data>") + "<data>".length(), exportXml.indexOf("</data>"))
                        .replaceAll("<timestamp>.*\n.*<values>", "")
                        .replaceAll("</values>", "");
                int dbIndex = getIndexAfterNthOccurrenceOfNeedle(sb, "<database>", i, 0);
                // The rows are inserted right after the archive's <database> tag, so the fetched
                // rows become the oldest rows.
                sb.insert(dbIndex, exportXml);
            } else if (ea.getRows() < ia.getRows()) {
                logger.debug("Shrinking archive with {} steps by {} rows (Device: {}, file: {}).",
                        ea.getSteps(),
                        ia.getRows() - ea.getRows(),
                        device.getId(),
                        file
                );
                // When the imported archive is larger, its oldest rows are cut from the start of
                // the database section; 10 imported and 6 stored rows removes the first 4.
                int rowsToRemove = ia.getRows() - ea.getRows();
                int dbIndex = getIndexAfterNthOccurrenceOfNeedle(sb, "<database>", i, 0);
                int lastRowToRemoveIndex = getIndexAfterNthOccurrenceOfNeedle(sb, "</row>", rowsToRemove - 1, dbIndex);
                sb.replace(dbIndex, lastRowToRemoveIndex, "");
            }
        }
        return sb.toString();
    }

    private void importNewRrd(Device device, String file, RrdDefinition rrdDefinition, RrdDb importedDb) throws IOException {
        logger.debug("Starting initial RRD import. Device: {}, file: {}.", device.getId(), file);
        // The new definition keeps the dump's step and datasources but is stored at a factory
        // location under the device id and file.
        RrdDef rrdDef = importedDb.getRrdDef();

        final DsDef[] dsDefs = rrdDef.getDsDefs();
        final ArcDef[] arcDefs = rrdDef.getArcDefs();
        RrdDef newDef = new RrdDef(factory.getUri(device.getId() + "/" + file), rrdDef.getStep());
        newDef.addDatasource(dsDefs);
        for (int i = 0; i < importedDb.getArcCount(); i++) {
            ArcDef arcDef = arcDefs[i];
            int rows;
            try {
                // Row counts come from the settings' definition for this steps value; when it
                // defines none, the dump's own row count is kept.
                rows = rrdDefinition.rowsForSteps(arcDef.getSteps());
            } catch (NoRowsForStepsDefinedException e) {
                rows = importedDb.getArchive(i).getRows();
            }
            newDef.addArchive(arcDef.getConsolFun(), arcDef.getXff(), arcDef.getSteps(), rows);
        }
        RrdDb newDb = RrdDb.getBuilder()
                .setBackendFactory(factory)
                .setRrdDef(newDef)
                .build();
        // copyStateTo moves the dump's datasource and archive state into the Mongo-backed
        // database.
        importedDb.copyStateTo(newDb);
        // The datasource record saved here is the one that updateRrdDatasource later refreshes and
        // that getDumpCommands reads to choose incremental fetches.
        RrdDatasource.RrdDatasourceBuilder builder = RrdDatasource.builder()
                .device(device)
                .file(file);
        builder.step(rrdDef.getStep());
        for (DsDef dsDef : dsDefs) {
            builder.datasource(dsDef.getDsName());
        }
        for (int i = 0; i < newDb.getArcCount(); i++) {
            Archive archive = newDb.getArchive(i);
            long firstNonEmpty = getFirstNonEmpty(newDb, archive);
            builder.timeBoundary(new RrdDatasource.TimeBoundary(
                    archive.getSteps(),
                    archive.getStartTime(),
                    archive.getEndTime(),
                    firstNonEmpty,
                    archive.getConsolFun().name()
            ));
        }
        datastore.save(builder.build());
        newDb.close();
        logger.debug("Finished initial RRD import. Device: {}, file: {}.", device.getId(), file);
    }
}
