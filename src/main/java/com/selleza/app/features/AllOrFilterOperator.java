/*
 * Defines a custom Crnk filter operator with id ALLOR, shared as one instance; the URL mapper can
 * accept it, but calling matches always throws.
 */
package com.selleza.app.features;

import io.crnk.core.queryspec.FilterOperator;

public class AllOrFilterOperator extends FilterOperator {

    public static final String ID = "ALLOR";
    public static final FilterOperator ALLOR = new AllOrFilterOperator();

    AllOrFilterOperator() {
        super(ID);
    }

    @Override
    public boolean matches(Object value1, Object value2) {
        throw new UnsupportedOperationException();
    }
    
}
