/*
 * Declares an empty interface with no methods or constants.
 */
package com.selleza.services.valdation;

public interface GlobalSettings {
}
