/*
 * A paged meta object that also carries a total resource limit; FlatDevicesRepository fills it in
 * for each listing.
 */
package com.selleza.rest.repositories;

import io.crnk.core.resource.meta.DefaultPagedMetaInformation;

public class PagedMetaInformationWithLimit extends DefaultPagedMetaInformation {

    int totalResourceLimit;

    public int getTotalResourceLimit() {
        return totalResourceLimit;
    }

    public void setTotalResourceLimit(int totalResourceLimit) {
        this.totalResourceLimit = totalResourceLimit;
    }
}
