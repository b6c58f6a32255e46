package com.selleza.di;

/**
 * Marks a parameter to be user-supplied when an object is created by a factory creator.
 */
public @interface Assisted {
}
