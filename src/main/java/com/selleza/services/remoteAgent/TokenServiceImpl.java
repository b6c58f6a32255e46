/*
 * Creates and manages connection agent tokens for the current user, with device-group access
 * checks on creation, lookup by id, listing and deactivation. createToken checks the create
 * permission and group access, builds a JWT holding the server address, port and host public key
 * from KeyService, and stores it with the token record. That stored JWT text is the lookup key for
 * confirmTokenUsable, which applies no group check. deactivate goes through getById, so tokens
 * outside the caller's groups are left untouched.
 */
package com.selleza.services.remoteAgent;

import com.selleza.exceptions.CannotCreateException;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.services.dto.CreateConnectionAgentTokenRequest;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import io.jsonwebtoken.Jwts;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenServiceImpl implements TokenService {
    private static final Logger logger = LoggerFactory.getLogger(TokenServiceImpl.class);
    private final KeyService keyService;
    private final UserService userService;
    private final DeviceGroupService deviceGroupService;
    private final Datastore datastore;

    @Inject
    public TokenServiceImpl(
        KeyService keyService,
        UserService userService,
        DeviceGroupService deviceGroupService,
        Datastore datastore) {
        this.keyService = keyService;
        this.userService = userService;
        this.deviceGroupService = deviceGroupService;
        this.datastore = datastore;
    }

    @Override
    public ConnectionAgentToken createToken(CreateConnectionAgentTokenRequest dto) {
        Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();

        // The permission is checked on the Shiro subject before any lookup, so an unpermitted user
        // gets CannotCreateException even for a valid group.
        if (!(currentUserAndSubject.getValue().isPermitted("connection_agent_tokens:create"))) {
            throw new CannotCreateException("User not permitted to create connection agent tokens.");
        }

        User currentUser = currentUserAndSubject.getLeft();
        DeviceGroup deviceGroup = deviceGroupService.getById(dto.getDeviceGroupId());

        // A missing group and an inaccessible one raise the same exception. A user limited to
        // certain groups must have this exact group in their list.
        if (deviceGroup == null || (!(currentUser.canAccessAllDeviceGroups() ||
                currentUser.getLimitedToDeviceGroups().contains(deviceGroup)))) {
            throw new CannotCreateException("Device group missing or cannot access specified device group.");
        }

        String publicKeyString = keyService.getServerPublicKeyString();
        // One timestamp serves as issuedAt. The expiry is validUntil, an Instant converted to
        // Date.
        Date now = new Date();

        // The JWT is not signed, so its claims are readable but not authenticated. It carries the
        // random id, server address, port and host public key, with expiry set to validUntil.
        String tokenContent = Jwts.builder()
            .setId(UUID.randomUUID().toString())
            .setIssuedAt(now)
            .setExpiration(Date.from(dto.getValidUntil()))
            .claim("adr", dto.getServerAddress().getAddress())
            .claim("prt", dto.getServerAddress().getPort())
            .claim("key", publicKeyString)
            .compact();

        // The record keeps the group, allowed usages, label and tunnel port range alongside the
        // JWT text, which becomes its content.
        ConnectionAgentToken token = new ConnectionAgentToken(
            currentUser,
            dto.getValidUntil(),
            deviceGroup,
            dto.getAllowedUsages(),
            tokenContent,
            dto.getLabel(),
            dto.getMinTunnelPort(),
            dto.getMaxTunnelPort());
        datastore.save(token);

        return token;
    }

    @Override
    public boolean confirmTokenUsable(String tokenContent) {
        ConnectionAgentToken token = getByContentIgnoringDeviceGroup(tokenContent);
        // Unknown content returns false; otherwise the stored token's canBeUsed decides.
        return token != null && token.canBeUsed();
    }

    @Override
    public ConnectionAgentToken getById(UUID tokenId) {
        ConnectionAgentToken connectionAgentToken = datastore.find(ConnectionAgentToken.class)
            .filter(Filters.eq("id", tokenId))
            .first();

        // A token outside the caller's device groups comes back as null, the same as a missing
        // one.
        if (connectionAgentToken != null &&
            deviceGroupService.canCurrentUserAccessAllSpecifiedDeviceGroups(connectionAgentToken.getDeviceGroup().getId())) {
            return connectionAgentToken;
        } else {
            return null;
        }
    }

    @Override
    public ConnectionAgentToken getByContentIgnoringDeviceGroup(String token) {
        // Matches the exact stored JWT string and returns null when none matches.
        return datastore.find(ConnectionAgentToken.class).filter(Filters.eq("content", token)).first();
    }

    @Override
    public Collection<ConnectionAgentToken> getAll() {
        Query<ConnectionAgentToken> query = datastore.find(ConnectionAgentToken.class);
        User currentUser = userService.getCurrentUser();

        // Users with access to all groups see every token; for others a filter on the deviceGroup
        // field is added to the query.
        if (!currentUser.canAccessAllDeviceGroups()) {
            DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroups(query, "deviceGroup", currentUser, null);
        }
        return query.iterator().toList();
    }

    @Override
    public void deactivate(UUID tokenId) {
        ConnectionAgentToken token = getById(tokenId);

        // A missing, inaccessible or already deactivated token is left alone and not saved.
        if (token != null && !token.isDeactivated()) {
            token.deactivate();
            datastore.save(token);
            // The guard skips the extra current-user lookup when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Token [{}] deactivated by [{}].", tokenId, userService.getCurrentUser().getId());
            }
        }
    }

    @Override
    public void save(ConnectionAgentToken token) {
        // Saves the token exactly as given, with no permission or group check.
        datastore.save(token);
    }
}
