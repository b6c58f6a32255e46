/*
 * Minimal read-only view of a user: its id and login.
 */
package com.selleza.storage.entities;

import java.util.UUID;

public interface UserLabel {
    UUID getId();
    String getLogin();
}
