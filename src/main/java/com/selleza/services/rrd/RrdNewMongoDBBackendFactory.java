package com.selleza.services.rrd;

import com.selleza.storage.entities.Rrd;
import com.mongodb.ConnectionString;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.net.URI;
import java.net.URISyntaxException;

import org.rrd4j.core.RrdBackend;
import org.rrd4j.core.RrdBackendAnnotation;
import org.rrd4j.core.RrdBackendFactory;

/**
 * rrd4j backend factory keeping each RRD as one document of the "rrd" collection: its path (e.g.
 * "/deviceId/file") and its bytes. URIs look like mongodb://host:port/database/collection/path.
 */
@RrdBackendAnnotation(name = "NEWMONGODB", scheme = "mongodb", shouldValidateHeader = false)
public class RrdNewMongoDBBackendFactory extends RrdBackendFactory {

    static final String PATH_FIELD = "path";
    static final String RRD_FIELD = "rrd";

    private final URI rootUri;
    private final MongoWrapper wrapper;

    public RrdNewMongoDBBackendFactory(String mongoClientUri, MongoCollection<Rrd> collection) {
        this.wrapper = new MongoWrapper(collection);
        this.rootUri = buildRootUri(new ConnectionString(mongoClientUri), collection.getNamespace());
    }

    private static URI buildRootUri(ConnectionString connectionString, MongoNamespace namespace) {
        try {
            return new URI("mongodb", String.join(",", connectionString.getHosts()),
                    "/" + namespace.getDatabaseName() + "/" + namespace.getCollectionName() + "/", null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    protected URI getRootUri() {
        return rootUri;
    }

    /**
     * rrd4j opens a URI through this factory only when it is one of its own (under the root URI).
     */
    @Override
    public boolean canStore(URI uri) {
        return resolve(rootUri, uri, false) != null;
    }

    @Override
    protected RrdBackend open(String path, boolean readOnly) {
        return new RrdNewMongoDBBackend(path, wrapper);
    }

    @Override
    protected boolean exists(String path) {
        return wrapper.exists(path);
    }

    /**
     * Reads and writes the RRD documents by path.
     */
    public static class MongoWrapper {
        private final MongoCollection<Rrd> collection;

        MongoWrapper(MongoCollection<Rrd> collection) {
            this.collection = collection;
        }

        boolean exists(String path) {
            return collection.countDocuments(Filters.eq(PATH_FIELD, path)) > 0;
        }

        /**
         * Null when nothing is stored under the path.
         */
        public Rrd get(String path) {
            return collection.find(Filters.eq(PATH_FIELD, path)).first();
        }

        /**
         * Replaces the bytes of the document with this path, or adds one (the server gives it an id).
         */
        public void save(String path, byte[] rrd) {
            collection.updateOne(Filters.eq(PATH_FIELD, path),
                    Updates.set(RRD_FIELD, rrd),
                    new UpdateOptions().upsert(true));
        }
    }
}
