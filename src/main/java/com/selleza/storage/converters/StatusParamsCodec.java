/*
 * Converts StatusParams to and from a BSON document through the supplied MapCodec, rewriting the
 * keys of the nested maps under interfacesInfo and gatewaysInfo so they hold no dots. Encoding
 * copies the params map, replaces each dot in those nested keys with &dot; and then delegates.
 * Decoding delegates first, reverses the replacement and wraps the result as unmodifiable. Other
 * entries pass through untouched.
 */
package com.selleza.storage.converters;

import com.selleza.storage.entities.StatusParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.MapUtils;
import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.MapCodec;

public class StatusParamsCodec implements Codec<StatusParams> {

    private final MapCodec mapCodec;

    public StatusParamsCodec(MapCodec mapCodec) {
        this.mapCodec = mapCodec;
    }

    /**
     * Replaces the nested map under paramName with a re-keyed copy. A missing, null or empty entry
     * is left as is, and a non-map value fails the cast with ClassCastException.
     */
    private void processFieldNamesInParam(
            Map<String, Object> map, String paramName, Function<String, String> function) {
        Map<String, Object> params = (Map<String, Object>) map.get(paramName);

        if (MapUtils.isNotEmpty(params)) {
            map.put(paramName, processFieldNames(params, function));
        }
    }

    /**
     * Builds a new HashMap with every key passed through the function and the values unchanged; if
     * two keys map to the same result, only one entry survives.
     */
    private Map<String, Object> processFieldNames(
            Map<String, Object> inputMap, Function<String, String> keyProcessingFunction) {
        return inputMap
                .entrySet()
                .stream()
                .collect(
                        HashMap::new,
                        (m, e) ->
                                m.put(
                                        keyProcessingFunction.apply(e.getKey()),
                                        e.getValue()),
                        HashMap::putAll);
    }

    private String decodeFieldName(String fieldName) {
        // A key that already held the literal text "&dot;" before encoding also decodes to a dot,
        // so such keys do not round-trip.
        return fieldName.replaceAll("&dot;", ".");
    }

    private String encodeFieldName(String fieldName) {
        // The dot is escaped because replaceAll takes a regex; "eth0.10" becomes "eth0&dot;10".
        return fieldName.replaceAll("\\.", "&dot;");
    }

    @Override
    public StatusParams decode(BsonReader reader, DecoderContext decoderContext) {
        Map<String, Object> map = mapCodec.decode(reader, decoderContext);

        processFieldNamesInParam(map, "interfacesInfo", this::decodeFieldName);
        processFieldNamesInParam(map, "gatewaysInfo", this::decodeFieldName);

        return new StatusParams(Collections.unmodifiableMap(map));
    }

    @Override
    public void encode(BsonWriter writer, StatusParams value, EncoderContext encoderContext) {
        // Copies into a HashMap so the nested entries can be replaced without changing the
        // caller's StatusParams.
        final HashMap<String, Object> map = new HashMap<>(value.getMap());

        processFieldNamesInParam(map, "interfacesInfo", this::encodeFieldName);
        processFieldNamesInParam(map, "gatewaysInfo", this::encodeFieldName);

        try {
            mapCodec.encode(writer, map, encoderContext);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public Class<StatusParams> getEncoderClass() {
        return StatusParams.class;
    }
}
