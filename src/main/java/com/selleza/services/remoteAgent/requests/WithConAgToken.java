/*
 * Request that may carry a token; tokenDefined is false for null, empty or blank values.
 */
package com.selleza.services.remoteAgent.requests;

import org.apache.commons.lang3.StringUtils;

public interface WithConAgToken {
    String getToken();

    default boolean tokenDefined() {
        return StringUtils.isNotBlank(getToken());
    }
}
