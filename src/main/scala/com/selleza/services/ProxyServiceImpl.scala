/*
 * Serves the direct-view proxy. It builds the URL a device's proxy is reached at, authorizes proxy
 * users from a JWT, and stores per-user, per-device login credentials in the Morphia datastore.
 * The URL host is whatever ConnectionAddressService currently reports as the device's used
 * address, so after a jump to a backup the URL points at that backup. The timeout and limit
 * getters only hand back the values injected under their names. A SocketException passed to
 * terminateConAgSessionIfNeeded ends the device's connection-agent session.
 */
package com.selleza.services

import java.io.IOException
import java.net.SocketException
import java.util.{Collections, UUID}
import javax.inject.{Inject, Named}

import com.selleza.exceptions.EntityNotFoundException
import com.selleza.services.dto.{DeviceProxyUiSettings, DirectViewSettings, ProxyCredentialsDto}
import com.selleza.services.remoteAgent.ConnectionAgentService
import com.selleza.storage.entities._
import dev.morphia.Datastore
import dev.morphia.DeleteOptions
import dev.morphia.query.filters.Filters

class ProxyServiceImpl @Inject()(private val datastore: Datastore, private val systemSettingsService: SystemSettingsService,
                                 private val configService: ConfigService, private val jwtService: JwtService, private val userService: UserService,
                                 private val deviceGroupService: DeviceGroupService, private val connectionAddressService: ConnectionAddressService,
                                 private val connectionAgentService: ConnectionAgentService,
                                 @Named("useHttps") private val useHttps: Boolean,
                                 @Named("directViewMaxOutgoingConnections") private val maxOutgoingConnections: Int,
                                 @Named("directViewConnectTimeoutInMilliseconds") private val connectTimeoutMilliseconds: Int,
                                 @Named("directViewSocketTimeoutInMilliseconds") private val socketTimeoutMilliseconds: Int,
                                 @Named("directViewConnectionRequestTimeoutInMilliseconds") private val connectionRequestTimeoutMilliseconds: Int,
                                 @Named("directViewMaxConcurrentRequestsPerDevice") private val maxConcurrentRequestsPerDevice: Int,
                                 @Named("directViewMaxConcurrentRequestsTotal") private val maxConcurrentRequestsTotal: Int,
                                 @Named("directViewPermitWaitTimeoutInMilliseconds") private val permitWaitTimeoutMilliseconds: Int
                                ) extends ProxyService {

  /**
   * When the device has a remote config, its DV tunnel port replaces the port from the rich
   * config. The protocol always comes from the rich config. The last flag reports whether a remote
   * config exists.
   */
  override def getDeviceProxySettings(deviceId: UUID): DeviceProxyUiSettings = {
    val device = getDeviceIfExists(deviceId)
    val richConfig = configService.getLatestRichConfigForDevice(deviceId)
    val dvport = Option(device.getRemoteConfig).map(_.getDvTunnelPort.toString).getOrElse(richConfig.dvSettings.port)
    DeviceProxyUiSettings(createUrl(device, DirectViewSettings(richConfig.dvSettings.protocol, dvport)),
      device.getOs, device.getRemoteConfig != null)
  }

  /**
   * Looks up the device by id and throws EntityNotFoundException rather than returning null.
   */
  private def getDeviceIfExists(deviceId: UUID): Device = {
    val device = datastore.find(classOf[Device]).filter(Filters.eq("id", deviceId)).first
    if (device == null) throw new EntityNotFoundException("No such device")
    device
  }

  private def createUrl(device: Device, protoAndPort: DirectViewSettings) =
    //add port if defined
    protoAndPort.protocol + "://" + connectionAddressService.getConnectionInfo(device).getConnectionAddress.getAddress.trim() + (if (protoAndPort.port != null && protoAndPort.port.nonEmpty) ":" + protoAndPort.port
    else "")

  override def getProxySettings(): ProxySettings = systemSettingsService.getLatest.getProxySettings

  /**
   * Returns null both for a user without "direct_view:read" and for any failure in token parsing
   * or user lookup, so callers only have to check for null.
   */
  override def getUserIfAuthorizedToUseProxy(jwt: String): User = {
    try {
      val subject = jwtService.parseTokenToSubject(jwt)
      val user = userService.getByLogin(subject)
      if (user != null && userService.userHasPermission(user, "direct_view:read")) return user
      null
    } catch {
      case _: Exception =>
        null
    }
  }

  /**
   * Returns the first match for this user and device, or null when none is stored.
   */
  override def getLoginCredentials(deviceId: UUID, user: User): ProxyCredentials =
    datastore.find(classOf[ProxyCredentials]).filter(Filters.eq("createdBy", user), Filters.eq("device", deviceId)).first

  /**
   * An update builds a new object that reuses the existing id and creation time, so the save
   * replaces the stored document instead of adding a second one. A first save requires the device
   * to exist.
   */
  override def saveLoginCredentials(deviceId: UUID, user: User, dto: ProxyCredentialsDto): ProxyCredentials = {
    val credentials: ProxyCredentials = getLoginCredentials(deviceId, user)
    var newCredentials: ProxyCredentials = null
    if (credentials == null)
      newCredentials = new ProxyCredentials(getDeviceIfExists(deviceId), user, dto.getUsername, dto.getPassword)
    else
      newCredentials = new ProxyCredentials(credentials.getId, credentials.getCreatedAt, credentials.getDevice, credentials.getCreatedBy,
        dto.getUsername, new Secret(dto.getPassword))

    datastore.save(newCredentials)
    newCredentials
  }

  /**
   * multi(true) removes every matching document, not just the first one.
   */
  override def deleteLoginCredentials(deviceId: UUID, user: User): Unit = datastore.find(classOf[ProxyCredentials]).filter(Filters.eq("createdBy", user), Filters.eq("device", deviceId)).delete(new DeleteOptions().multi(true))

  override def hostedViaHttps(): Boolean = useHttps

  override def getMaxOutgoingConnections(): Int = maxOutgoingConnections

  override def getConnectTimeoutMilliseconds(): Int = connectTimeoutMilliseconds

  override def getSocketTimeoutMilliseconds(): Int = socketTimeoutMilliseconds

  override def getConnectionRequestTimeoutMilliseconds(): Int = connectionRequestTimeoutMilliseconds

  override def getMaxConcurrentRequestsPerDevice(): Int = maxConcurrentRequestsPerDevice

  override def getMaxConcurrentRequestsTotal(): Int = maxConcurrentRequestsTotal

  override def getPermitWaitTimeoutMilliseconds(): Int = permitWaitTimeoutMilliseconds

  /**
   * Checks a single device by wrapping it in a one-element list for the group service.
   */
  override def currentUserCanAccessDevice(currentUser: User, deviceId: UUID): Boolean =
    deviceGroupService.canUserAccessAllSpecifiedDevices(currentUser, Collections.singletonList(deviceId))

  /**
   * Only a SocketException ends the device's connection-agent session. Other IOExceptions leave it
   * running.
   */
  override def terminateConAgSessionIfNeeded(deviceId: UUID, e: IOException): Unit = {
    if (e.isInstanceOf[SocketException]) connectionAgentService.killSessionForDevice(deviceId)
  }
}
