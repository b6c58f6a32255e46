/*
 * Stand-in for MongoDB, which can't be had here: an in-memory de.bwaldvogel mongo-java-server on 127.0.0.1.
 * That server has no views, and the program reads the views its migrations create (flat_devices, flat_configs, ...),
 * so this class keeps each view's definition and answers find, aggregate and count on a view by running the view's
 * pipeline on its source collection (a view over a view chains both pipelines).
 * Start: java -cp <class path> com.selleza.stubs.MongoStub [port]   (port 27017 if none is given)
 */
package com.selleza.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonRegularExpression;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStub extends MemoryBackend {

    /** "database.view" -> the view's create command (viewOn, pipeline). */
    private final Map<String, Document> views = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        final MongoServer server = new MongoServer(new MongoStub());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("Mongo stand-in listening on mongodb://127.0.0.1:" + port);
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document original) {
        final Document query = (Document) compatible(original);
        final Object target = query.get(command);
        final String key = database + "." + target;
        if (command.equals("create") && query.containsKey("viewOn")) {
            views.put(key, query);
            return new Document("ok", 1.0);
        }
        if (command.equals("createIndexes")) {
            // The server has no partial indexes; a partial filter of {field: {$exists: true}} is
            // answered as a sparse index, so documents without the indexed fields don't collide.
            asList(query.get("indexes")).forEach(i -> {
                if (((Document) i).containsKey("partialFilterExpression")) {
                    ((Document) i).put("sparse", true);
                }
            });
        }
        if (!views.containsKey(key)) {
            return super.handleCommand(channel, database, command, query);
        }
        switch (command) {
            case "drop":
                views.remove(key);
                return new Document("ns", key).append("ok", 1.0);
            case "aggregate":
                return aggregate(channel, database, key, asList(query.get("pipeline")), query);
            case "find": {
                final List<Object> stages = new ArrayList<>();
                addStage(stages, "$match", query.get("filter"));
                addStage(stages, "$sort", query.get("sort"));
                addStage(stages, "$skip", query.get("skip"));
                addStage(stages, "$limit", query.get("limit"));
                addStage(stages, "$project", query.get("projection"));
                final Document cursor = new Document();
                if (query.containsKey("batchSize")) {
                    cursor.put("batchSize", query.get("batchSize"));
                }
                return aggregate(channel, database, key, stages, new Document("cursor", cursor));
            }
            case "count": {
                final List<Object> stages = new ArrayList<>();
                addStage(stages, "$match", query.get("query"));
                addStage(stages, "$skip", query.get("skip"));
                addStage(stages, "$limit", query.get("limit"));
                stages.add(new Document("$count", "n"));
                final Document result = aggregate(channel, database, key, stages, new Document("cursor", new Document()));
                final List<Object> batch = asList(((Document) result.get("cursor")).get("firstBatch"));
                final Object n = batch.isEmpty() ? 0 : ((Document) batch.get(0)).get("n");
                return new Document("n", n).append("ok", 1.0);
            }
            default:
                return super.handleCommand(channel, database, command, query);
        }
    }

    /** Runs the view's pipeline (and those of the views it stands on) on the source collection, then the given stages. */
    private Document aggregate(Channel channel, String database, String viewKey, List<Object> stages, Document options) {
        String source = viewKey;
        final List<Object> pipeline = new ArrayList<>(stages);
        while (views.containsKey(source)) {
            final Document view = views.get(source);
            pipeline.addAll(0, asList(view.get("pipeline")));
            source = database + "." + view.get("viewOn");
        }
        final Document command = new Document("aggregate", source.substring(database.length() + 1));
        command.append("pipeline", pipeline);
        command.append("cursor", options.getOrDefault("cursor", new Document()));
        return super.handleCommand(channel, database, "aggregate", command);
    }

    /**
     * What the server does not read, in the form it reads: $switch becomes nested $cond expressions (the default
     * innermost), and {$regex: /pattern/, $options: "i"} (a regular expression value, as Morphia writes it) becomes
     * {$regex: "pattern", $options: "i"}.
     */
    @SuppressWarnings("unchecked")
    private static Object compatible(Object value) {
        if (value instanceof List) {
            final List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(compatible(v)));
            return list;
        }
        if (!(value instanceof Document)) {
            return value;
        }
        final Document doc = (Document) value;
        if (doc.get("$regex") instanceof BsonRegularExpression) {
            final BsonRegularExpression regex = (BsonRegularExpression) doc.get("$regex");
            final Document copy = new Document(doc);
            copy.put("$regex", regex.getPattern());
            copy.put("$options", regex.getOptions() + doc.getOrDefault("$options", ""));
            return copy;
        }
        if (doc.containsKey("$switch")) {
            final Document spec = (Document) doc.get("$switch");
            final List<Object> branches = asList(spec.get("branches"));
            Object result = compatible(spec.get("default"));
            for (int i = branches.size() - 1; i >= 0; i--) {
                final Document branch = (Document) branches.get(i);
                result = new Document("$cond", List.of(compatible(branch.get("case")), compatible(branch.get("then")), result));
            }
            return result;
        }
        final Document copy = new Document();
        doc.forEach((k, v) -> copy.put(k, compatible(v)));
        return copy;
    }

    private static void addStage(List<Object> stages, String name, Object value) {
        if (value != null && !(value instanceof Document && ((Document) value).isEmpty())) {
            stages.add(new Document(name, value));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }
}
