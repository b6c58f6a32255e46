/*
 * Holds one text value in memory in a singleton resource, so all authenticated users share it.
 * POST replaces it, and GET returns the last value, or null before any POST.
 */
package com.selleza.rest;

import javax.inject.Singleton;
import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("cache")
@Produces("text/plain")
@Consumes("text/plain")
@Singleton
public class UiCacheResource {
  private static final Logger logger = LoggerFactory.getLogger(UiCacheResource.class);

  /**
   * Kept only in memory, so a restart loses it.
   */
  private String cache;

  @GET
  @RequiresAuthentication
  public String getCache() {
    return this.cache;
  }

  @POST
  @RequiresAuthentication
  public void setCache(@Valid @Size(max = 1048576) String value) {
    this.cache = value;
  }
}
