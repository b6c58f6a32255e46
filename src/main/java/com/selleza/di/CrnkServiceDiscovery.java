/*
 * Answers Crnk's service lookups from the injected Repository set only: a request for Repository
 * yields a new list holding that set's elements in the set's iteration order, while any other type
 * and every annotation lookup get an empty list.
 */
package com.selleza.di;

import io.crnk.core.module.discovery.ServiceDiscovery;
import io.crnk.core.repository.Repository;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class CrnkServiceDiscovery implements ServiceDiscovery {

    private final Set<Repository> repos;

    @Inject
    protected CrnkServiceDiscovery(Set<Repository> repos) {
        this.repos = repos;
    }

    @Override
    public <T> List<T> getInstancesByType(Class<T> clazz) {
        if (clazz.equals(Repository.class)) {
            List<T> result = new ArrayList<T>();
            // The unchecked cast holds because this branch runs only when T is Repository.
            result.addAll((Collection<? extends T>) repos);
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public <A extends Annotation> List<Object> getInstancesByAnnotation(Class<A> annotation) {
        return Collections.emptyList();
    }
    
}
