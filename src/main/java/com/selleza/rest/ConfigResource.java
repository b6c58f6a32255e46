/*
 * Exposes REST endpoints under configs for listing, fetching by id, searching and reading restore
 * status of device configurations, all delegated to ConfigService. It also offers a download that
 * streams every latest config as one ZIP archive. The archive is written lazily: the
 * StreamingOutput runs while the response body is being written, and it adds one XML entry per raw
 * BSON document from getAllLatestConfigs. A one-element boolean array, shared by the lambda and
 * the helpers, records whether any entry was written, so an empty result still yields a ZIP that
 * holds an explanatory text file.
 */
package com.selleza.rest;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;

import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("configs")
@Produces(MediaType.APPLICATION_JSON)
public class ConfigResource {

    private static final Logger logger = LoggerFactory.getLogger(ConfigResource.class);

    /**
     * ISO_INSTANT with a fixed GMT zone renders instants in UTC ISO form ending in Z. It is used
     * for the entry names and for the download file name.
     */
    private final DateTimeFormatter fileNameDateTimeFormatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.of("GMT"));
    private final ConfigService configService;

    @Inject
    public ConfigResource(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Builds the name as hostname.domain-address:port-timestamp.xml from the nested device and
     * connectionAddress sub-documents. A document without either sub-document fails with a
     * NullPointerException, and a missing string or port field appears as "null" in the name.
     */
    private static String createFileName(Document doc, DateTimeFormatter fileNameDateTimeFormatter) {
        Document device = doc.get("device", Document.class);
        Document addr = device.get("connectionAddress", Document.class);
        return device.getString("hostname") + "." + device.getString("domain") + "-" + addr.getString("address") + ":" + addr.getInteger("port") +
                "-" + fileNameDateTimeFormatter.format(doc.getDate("createdAt").toInstant()) + ".xml";
    }

    @GET
    @RequiresPermissions("configs:read")
    public List<Config> all() {
        return configService.getAll();
    }

    @POST
    @Path("list")
    @RequiresPermissions("configs:read")
    public List<Config> get(@NotNull List<UUID> configIds) {
        return configService.getByIds(configIds);
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("configs:read")
    public Config get(@PathParam("id") UUID id) {
        return configService.getById(id);
    }

    @POST
    @Path("search")
    @RequiresPermissions("configs:search")
    public List<Config> search(@Valid ConfigsSearchDto dto) {
        return configService.search(dto);
    }

    @GET
    @Path("latest")
    @Produces("application/zip")
    @RequiresPermissions("configs:read")
    public Response latestZipped() {

        StreamingOutput output = strOut -> {
            logger.debug("Starting latest configs ZIP generation.");
            try (ZipOutputStream zout = new ZipOutputStream(strOut)) {
                // A captured local must be effectively final, so a one-element array lets the
                // forEach lambda and the helpers set a shared flag.
                final boolean[] anyFilesAdded = {false};
                // forEach cannot throw checked exceptions, so the helper wraps IOException in
                // RuntimeException. Such a failure stops the archive partway, and the
                // try-with-resources still closes the stream.
                configService.getAllLatestConfigs().forEach(doc -> addNextConfigToZipStream(zout, anyFilesAdded, doc));
                addExplanationFile(zout, anyFilesAdded);
            }
            logger.debug("Finished latest configs ZIP generation.");
        };
        // This returns before any config is read. Generation, and any error it raises, happens
        // later, while the body is being written.
        return Response.ok(output)
                .header("Content-Disposition", String.format("attachment; filename=\"latestConfigs-%s.zip\"", fileNameDateTimeFormatter.format(Instant.now())))
                .build();
    }

    @GET
    @Path("restore/{restoreId}")
    @RequiresPermissions("config_restores:read")
    public Response getConfigRestore(@PathParam("restoreId") UUID restoreId) {
        ConfigRestore configRestore = configService.getConfigRestore(restoreId);
        // A missing restore record gives 204 rather than an error.
        return configRestore != null ? Response.ok(configRestore).build() : Response.status(Response.Status.NO_CONTENT).build();
    }

    private void addNextConfigToZipStream(final ZipOutputStream zout, final boolean[] anyFilesAdded, final Document doc) {
        try {
            anyFilesAdded[0] = true;
            // The entry's creation time and last-modified time both come from the document's
            // createdAt, so archive tools show when each config was captured.
            final ZipEntry zipEntry = new ZipEntry(createFileName(doc, fileNameDateTimeFormatter));
            final FileTime fileTime = FileTime.from(doc.getDate("createdAt").toInstant());
            zipEntry.setCreationTime(fileTime);
            zipEntry.setLastModifiedTime(fileTime);
            zout.putNextEntry(zipEntry);
            // getBytes without an argument encodes the content in the platform default charset.
            zout.write(doc.getString("content").getBytes());
            zout.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void addExplanationFile(final ZipOutputStream zout, final boolean[] anyFilesAdded) throws IOException {
        // The explanation entry is written only when no config entry was added, so the archive is
        // never empty.
        if (!anyFilesAdded[0]) {
            zout.putNextEntry(new ZipEntry("no-configs-detected.txt"));
            zout.write("There were no configs detected. Please check if you have access to any device.".getBytes());
        }
    }
}
