/*
 * Serves the "systemStatus" endpoints, which pass optional since and to instants from the query
 * string to PerformanceStatsService. They return either the overall status or per-device
 * performance figures, and absent parameters arrive as null and are passed on as they are.
 */
package com.selleza.rest;

import com.selleza.services.PerformanceStatsService;
import com.selleza.services.dto.SystemStatusResponse;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("systemStatus")
@Produces({MediaType.APPLICATION_JSON})
public class SystemStatusResource {
  private final PerformanceStatsService performanceStatsService;

  @Inject
  public SystemStatusResource(PerformanceStatsService performanceStatsService) {
    this.performanceStatsService = performanceStatsService;
  }

  @GET
  @RequiresPermissions("system_status:read")
  public SystemStatusResponse getCurrentSystemStatus(
          @QueryParam("since") Instant since,
          @QueryParam("to") Instant to)
  {
    return performanceStatsService.getCurrentSystemStatus(since, to);
  }

  // Returns a map keyed by device id, guarded by performance_check:read instead of
  // system_status:read.
  @GET
  @Path("devicesPerformanceChecks")
  @RequiresPermissions("performance_check:read")
  public Map<UUID, ?> getDevicesPerformanceChecks(
          @QueryParam("since") Instant since,
          @QueryParam("to") Instant to
    ) {
    return performanceStatsService.getStatisticsForAllDevices(since, to);
  }
}
