/*
 * Rrd4j backend that keeps the whole file in an in-memory byte array, loaded from and written back
 * to MongoDB through a wrapper keyed by path.
 */
package com.selleza.services.rrd;

import com.selleza.storage.entities.Rrd;

import java.io.IOException;

import org.rrd4j.core.RrdByteArrayBackend;

public class RrdNewMongoDBBackend extends RrdByteArrayBackend {
    private final RrdNewMongoDBBackendFactory.MongoWrapper wrapper;

    public RrdNewMongoDBBackend(String path, RrdNewMongoDBBackendFactory.MongoWrapper wrapper) {
        super(path);
        this.wrapper = wrapper;
        Rrd rrdObject = wrapper.get(path);
        // If nothing is stored for the path, the buffer keeps the base class's initial state.
        if (rrdObject != null) {
            setBuffer(rrdObject.getRrd());
        }
    }

    @Override
    protected void close() throws IOException {
        // Only modified buffers are saved back.
        if (isDirty()) {
            wrapper.save(getPath(), getBuffer());
        }
    }
}
