/*
 * Request carrying a login and password, used when no token is defined.
 */
package com.selleza.services.remoteAgent.requests;

public interface WithUsernameAndPassword {
    String getUsername();
    String getPassword();
}
