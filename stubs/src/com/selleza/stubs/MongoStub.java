/*
 * Stand-in for MongoDB, which can't be had here: an in-memory de.bwaldvogel mongo-java-server on 127.0.0.1.
 * That server has no views, and the program reads the views its migrations create (flat_devices, flat_configs, ...),
 * so this class keeps each view's definition and answers find, aggregate and count on a view by running the view's
 * pipeline on its source collection (a view over a view chains both pipelines). A {$regex: /re/, $options: "i"} condition
 * (the form Morphia writes) is handed on as {$regex: "re", $options: "i"}, the form that server reads. Partial indexes
 * are kept as sparse ones, and aggregation stages the server lacks ($switch, $$CURRENT, nested $project inclusions,
 * $stdDevPop and decimal $avg in a final $group) are given to it in forms it has.
 * Start: java -cp <class path> com.selleza.stubs.MongoStub [port]   (port 27017 if none is given)
 */
package com.selleza.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonRegularExpression;
import de.bwaldvogel.mongo.bson.Decimal128;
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
        regexValues(query);
        final Object target = query.get(command);
        final String key = database + "." + target;
        if (command.equals("create") && query.containsKey("viewOn")) {
            asList(query.get("pipeline")).forEach(MongoStub::rewriteStage);
            views.put(key, query);
            return new Document("ok", 1.0);
        }
        if (command.equals("createIndexes")) {
            // The server has no partial indexes: a partial {$exists: true} index is kept as a sparse one, so that
            // documents without the indexed field don't collide in a unique index.
            for (Object index : asList(query.get("indexes"))) {
                if (((Document) index).remove("partialFilterExpression") != null) {
                    ((Document) index).put("sparse", true);
                }
            }
        }
        if (command.equals("aggregate")) {
            asList(query.get("pipeline")).forEach(MongoStub::rewriteStage);
        }
        if (!views.containsKey(key)) {
            final Map<String, String> accumulated = command.equals("aggregate") ? accumulatorsToPush(asList(query.get("pipeline"))) : Map.of();
            final Document result = super.handleCommand(channel, database, command, query);
            if (!accumulated.isEmpty() && result.get("cursor") instanceof Document) {
                asList(((Document) result.get("cursor")).get("firstBatch")).forEach(doc -> accumulated.forEach((field, op) ->
                        ((Document) doc).put(field, accumulate(op, asList(((Document) doc).get(field))))));
            }
            return result;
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
     * The server has no $stdDevPop, and its $avg of decimals gives a double where MongoDB gives a decimal: in a $group
     * that ends the pipeline each {$stdDevPop: e} and {$avg: e} is asked as {$push: e}, and the pushed values are
     * replaced by what the accumulator gives (see accumulate) in the answer. Returns the fields and their operators.
     */
    private static Map<String, String> accumulatorsToPush(List<Object> pipeline) {
        final Map<String, String> fields = new java.util.HashMap<>();
        final Object last = pipeline.isEmpty() ? null : pipeline.get(pipeline.size() - 1);
        if (last instanceof Document && ((Document) last).get("$group") instanceof Document) {
            final Document group = new Document((Document) ((Document) last).get("$group"));
            group.forEach((field, value) -> {
                for (String op : List.of("$stdDevPop", "$avg")) {
                    if (value instanceof Document && ((Document) value).containsKey(op)) {
                        group.put(field, new Document("$push", ((Document) value).get(op)));
                        fields.put(field, op);
                    }
                }
            });
            ((Document) last).put("$group", group);
        }
        return fields;
    }

    /**
     * Population standard deviation (a double) or average (a decimal if any value is one) of the numbers among the
     * values, as MongoDB leaves other values out; null if there are none.
     */
    private static Object accumulate(String op, List<Object> values) {
        final List<Number> numbers = values.stream().filter(v -> v instanceof Number).map(v -> (Number) v).toList();
        if (numbers.isEmpty()) {
            return null;
        }
        final double mean = numbers.stream().mapToDouble(Number::doubleValue).average().orElse(0);
        if (op.equals("$stdDevPop")) {
            return Math.sqrt(numbers.stream().mapToDouble(n -> (n.doubleValue() - mean) * (n.doubleValue() - mean)).sum() / numbers.size());
        }
        if (numbers.stream().anyMatch(n -> n instanceof Decimal128)) {
            final java.math.BigDecimal sum = numbers.stream().map(n -> n instanceof Decimal128 ? ((Decimal128) n).toBigDecimal()
                    : new java.math.BigDecimal(n.toString())).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            return new Decimal128(sum.divide(java.math.BigDecimal.valueOf(numbers.size()), java.math.MathContext.DECIMAL128));
        }
        return mean;
    }

    /**
     * Morphia sends {$regex: /pattern/, $options: "i"} with a BSON regular expression as the $regex value, which the
     * server reads as a string pattern: the value is given as its pattern string (its own options joining $options).
     */
    @SuppressWarnings("unchecked")
    private static void regexValues(Object value) {
        if (value instanceof List) {
            ((List<Object>) value).forEach(MongoStub::regexValues);
        } else if (value instanceof Document) {
            final Document doc = (Document) value;
            if (doc.get("$regex") instanceof BsonRegularExpression) {
                final BsonRegularExpression regex = (BsonRegularExpression) doc.get("$regex");
                doc.put("$regex", regex.getPattern());
                doc.put("$options", (regex.getOptions() == null ? "" : regex.getOptions()) + doc.getOrDefault("$options", ""));
            }
            doc.values().forEach(MongoStub::regexValues);
        }
    }

    /** Gives a stage to the server in a form it reads: nested $project inclusions flattened, $switch as nested $cond. */
    private static void rewriteStage(Object stage) {
        flattenProjection(stage);
        switchToCond(stage);
        currentToRoot(stage);
    }

    /** The server has no $$CURRENT variable; outside $lookup pipelines it is $$ROOT, which the server has. */
    @SuppressWarnings("unchecked")
    private static void currentToRoot(Object value) {
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(v -> v instanceof String && ((String) v).startsWith("$$CURRENT") ? ((String) v).replace("$$CURRENT", "$$ROOT") : v);
            ((List<Object>) value).forEach(MongoStub::currentToRoot);
        } else if (value instanceof Document) {
            ((Document) value).replaceAll((k, v) -> v instanceof String && ((String) v).startsWith("$$CURRENT") ? ((String) v).replace("$$CURRENT", "$$ROOT") : v);
            ((Document) value).values().forEach(MongoStub::currentToRoot);
        }
    }

    /**
     * The server has no $switch: {$switch: {branches: [{case: c1, then: t1}, ...], default: d}} is rewritten in place
     * to {$cond: [c1, t1, {$cond: [..., d]}]}, which gives the same value.
     */
    @SuppressWarnings("unchecked")
    private static void switchToCond(Object value) {
        if (value instanceof List) {
            ((List<Object>) value).forEach(MongoStub::switchToCond);
        } else if (value instanceof Document) {
            final Document doc = (Document) value;
            doc.values().forEach(MongoStub::switchToCond);
            if (doc.get("$switch") instanceof Document) {
                final Document spec = (Document) doc.remove("$switch");
                Object result = spec.get("default");
                final List<Object> branches = asList(spec.get("branches"));
                for (int i = branches.size() - 1; i >= 0; i--) {
                    final Document branch = (Document) branches.get(i);
                    result = new Document("$cond", new ArrayList<>(java.util.Arrays.asList(branch.get("case"), branch.get("then"), result)));
                }
                doc.put("$cond", ((Document) result).get("$cond"));
            }
        }
    }

    /**
     * The server reads a nested inclusion in $project ({device: {hostname: 1}}) as a literal value; it is given to it in
     * the dotted form ({'device.hostname': 1}), which means the same.
     */
    private static void flattenProjection(Object stage) {
        if (stage instanceof Document && ((Document) stage).get("$project") instanceof Document) {
            final Document project = (Document) ((Document) stage).get("$project");
            final Document flat = new Document();
            project.forEach((field, value) -> flatten(flat, field, value));
            ((Document) stage).put("$project", flat);
        }
    }

    private static void flatten(Document flat, String path, Object value) {
        final boolean inclusions = value instanceof Document && !((Document) value).isEmpty() && ((Document) value).entrySet().stream()
                .allMatch(e -> !e.getKey().startsWith("$") && (e.getValue() instanceof Number || e.getValue() instanceof Boolean || e.getValue() instanceof Document));
        if (inclusions) {
            ((Document) value).forEach((field, inner) -> flatten(flat, path + "." + field, inner));
        } else {
            flat.put(path, value);
        }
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
