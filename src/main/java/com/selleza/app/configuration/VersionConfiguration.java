package com.selleza.app.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and commit of the build, read from the class path resource {@value #RESOURCE} that the
 * build fills in. Values the build did not fill in read as "unknown".
 */
public final class VersionConfiguration {

    public static final String RESOURCE = "/version.properties";
    private static final String UNKNOWN = "unknown";

    private static volatile VersionConfiguration instance;

    private final String version;
    private final String commit;

    private VersionConfiguration(String version, String commit) {
        this.version = version;
        this.commit = commit;
    }

    /**
     * The version of the running build; the resource is read once.
     */
    public static VersionConfiguration get() {
        if (instance == null) {
            synchronized (VersionConfiguration.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    private static VersionConfiguration load() {
        final Properties properties = new Properties();
        try (InputStream is = VersionConfiguration.class.getResourceAsStream(RESOURCE)) {
            if (is != null) {
                properties.load(is);
            }
        } catch (IOException e) {
            // no resource: the values stay unknown
        }
        return new VersionConfiguration(filled(properties.getProperty("version")), filled(properties.getProperty("commit")));
    }

    /**
     * An unfiltered placeholder such as "${project.version}" counts as missing.
     */
    private static String filled(String value) {
        if (value == null || value.isBlank() || value.contains("${")) {
            return UNKNOWN;
        }
        return value.trim();
    }

    public String getVersion() {
        return version;
    }

    public String getCommit() {
        return commit;
    }

    @Override
    public String toString() {
        return "Version " + version + " (commit " + commit + ")";
    }
}
