/*
 * Stand-in for MongoDB, which can't be had here: an in-memory de.bwaldvogel mongo-java-server on 127.0.0.1.
 * That server has no views, and the program reads the views its migrations create (flat_devices, flat_configs, ...),
 * so this class keeps each view's definition and answers find, aggregate and count on a view by running the view's
 * pipeline on its source collection (a view over a view chains both pipelines). The server has no $stdDevPop group
 * operator either: a $group using it collects the values with $push and a following $addFields computes their
 * population standard deviation (a double, null without values) in their place.
 * Start: java -cp <class path> com.selleza.stubs.MongoStub [port]   (port 27017 if none is given)
 */
package com.selleza.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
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
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equals("aggregate") && query.get("pipeline") != null) {
            query.put("pipeline", withStdDevPop(asList(query.get("pipeline"))));
        }
        final Object target = query.get(command);
        final String key = database + "." + target;
        if (command.equals("create") && query.containsKey("viewOn")) {
            views.put(key, query);
            return new Document("ok", 1.0);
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

    /** Replaces each $group's {$stdDevPop: x} by {$push: x} followed by an $addFields computing the deviation. */
    private static List<Object> withStdDevPop(List<Object> pipeline) {
        final List<Object> result = new ArrayList<>();
        for (Object stage : pipeline) {
            result.add(stage);
            final Object group = stage instanceof Document ? ((Document) stage).get("$group") : null;
            if (!(group instanceof Document)) {
                continue;
            }
            final Document deviations = new Document();
            for (Map.Entry<String, Object> field : ((Document) group).entrySet()) {
                if (field.getValue() instanceof Document && ((Document) field.getValue()).containsKey("$stdDevPop")) {
                    field.setValue(new Document("$push", ((Document) field.getValue()).get("$stdDevPop")));
                    final String values = "$" + field.getKey();
                    final Document deviation = new Document("$subtract", List.of(toDouble("$$v"), toDouble(new Document("$avg", values))));
                    final Document squares = new Document("$map", new Document("input", values).append("as", "v")
                            .append("in", new Document("$pow", List.of(deviation, 2))));
                    deviations.put(field.getKey(), new Document("$sqrt", new Document("$avg", squares)));
                }
            }
            if (!deviations.isEmpty()) {
                result.add(new Document("$addFields", deviations));
            }
        }
        return result;
    }

    private static Document toDouble(Object value) {
        return new Document("$convert", new Document("input", value).append("to", "double"));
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
