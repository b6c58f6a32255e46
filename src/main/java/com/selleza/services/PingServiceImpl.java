/*
 * Answers a ping with the word pong followed by the server's current zoned date-time as text.
 */
package com.selleza.services;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

public class PingServiceImpl implements PingService {

    @Override
    public List<String> ping() {
        return Arrays.asList("pong", ZonedDateTime.now().toString());
    }
}
