/*
 * Command action allowed to throw IOException, returned by commandAction.
 */
package com.selleza.services.remoteAgent.commands;

import java.io.IOException;

public interface RunnableWithExceptions {
    void run() throws IOException;
}
