package com.selleza.storage.entities;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The parsed parts of a device status (cpuUsage, interfacesInfo, ...) by name; stored through
 * StatusParamsCodec.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class StatusParams {
    private final Map<String, Object> map;

    public StatusParams(Map<String, Object> map) {
        this.map = map;
    }
}
