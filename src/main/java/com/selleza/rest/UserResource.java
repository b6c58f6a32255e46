/*
 * REST endpoints for user accounts: listing, creation, updates, passwords, account type,
 * two-factor setup, auth tokens, logout, UI settings and one-time superuser creation. Shiro
 * annotations let a caller in if they hold any one of the listed permissions. Methods that accept
 * a "_self" permission then check it again against the caller's subject. A broad permission allows
 * any target, while the "_self" form allows only the caller's own id. createToken sends a JWT both
 * in the Authorization header and in an HttpOnly cookie limited to /proxy, and logout overwrites
 * that cookie with Max-Age 0.
 */
package com.selleza.rest;

import com.selleza.services.JwtService;
import com.selleza.services.TwoFactorAuthService;
import com.selleza.services.UserService;
import com.selleza.services.ValidationService;
import com.selleza.services.dto.AvailableLocalizationSettingsResponse;
import com.selleza.services.dto.PasswordUpdateRequest;
import com.selleza.services.dto.SuperUserCreateRequest;
import com.selleza.services.dto.TwoFactorAuthQrCodeResponse;
import com.selleza.services.dto.TwoFactorAuthSecretCreateUpdateRequest;
import com.selleza.services.dto.UiSettingsUpdateRequest;
import com.selleza.services.dto.UserChangeAccountTypeRequest;
import com.selleza.services.dto.UserCreateRequest;
import com.selleza.services.dto.UserResponse;
import com.selleza.services.dto.UserUpdateRequest;
import com.selleza.storage.entities.UiSettings;
import com.selleza.storage.entities.User;

import dev.samstevens.totp.exceptions.QrGenerationException;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserResource extends RestResource {
    private final static Logger logger = LoggerFactory.getLogger(UserResource.class);
    /**
     * Static, so the check-then-create in crateSuperUser is serialized across all instances of
     * this resource in the JVM.
     */
    private static final Object CREATE_SUPER_USER_LOCK = new Object();

	private final UserService userService;
	private final JwtService jwtService;
	private final ValidationService validationService;
	private final TwoFactorAuthService twoFactorAuthService;
	/**
	 * When true, the proxy cookie always gets the Secure flag, whatever the request's Origin.
	 */
	private final boolean useHttps;
	
	/**
	 * Injected per request; createToken passes its absolute path to the token issuer.
	 */
	@Context 
	UriInfo uriInfo;

    @Inject
    public UserResource(UserService userService, 
    						JwtService jwtService,
			    			ValidationService validationService,
			    			TwoFactorAuthService twoFactorAuthService,
			    			@Named("useHttps") boolean useHttps) {
        this.userService = userService;
        this.jwtService = jwtService;
        this.validationService = validationService;
        this.twoFactorAuthService = twoFactorAuthService;
        this.useHttps = useHttps;
    }

    @GET
    @RequiresPermissions("users:read")
    public List<UserResponse> getAllExceptDeleted() {
        return userService.getAllExceptDeleted()
                .stream()
                .map(UserResponse::new)
                .collect(Collectors.toList());
    }
    
    /**
     * Same mapping as the default listing but backed by userService.getAll instead of the list
     * that leaves out deleted users.
     */
    @GET
    @Path("all")
    @RequiresPermissions("users:read")
    public List<UserResponse> getAll() {
    	return userService.getAll()
    			.stream()
    			.map(UserResponse::new)
    			.collect(Collectors.toList());
    }
    
    @GET
    @Path("{id}")
    @RequiresPermissions("users:read")
    public Response get(@PathParam("id") UUID id) {
        User user = userService.getById(id);
        // A missing user gives 204 No Content rather than 404.
        if (user == null) {
        	return Response.status(Response.Status.NO_CONTENT).build();
        }
        
        return Response
        		.ok(new UserResponse(user))
        		.build();
    }

    @POST
    @RequiresPermissions("users:create")
    public Response create(@Valid @NotNull UserCreateRequest request) {
    	User user = userService.create(request);
    	// The creator's id is looked up only so the audit log records who made the account.
    	User currentUser = userService.getCurrentUser();
    	logger.info("Created new user {} by user {}.", user.getId(), currentUser.getId());
        return createCreatedResponse(user.getId());
    }

    @POST
    @Path("{id}/password")
    @RequiresPermissions(value = {"users:update_passwords", "users:update_password_self"}, logical = Logical.OR)
    public Response updatePassword(@PathParam("id") UUID id,
    		@NotNull @Valid PasswordUpdateRequest request) {
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();
    	
    	// Example: a caller with only users:update_password_self targeting another id finds the
    	// first clause true; the second is true through the id mismatch, so the result is 403.
    	// With the same permission on their own id, the second clause is false and the update
    	// proceeds.
    	if (!subject.isPermitted("users:update_passwords") && 
    			(!subject.isPermitted("users:update_password_self") || !currentUser.getId().equals(id))) {
    		logger.info("Refused to update password for user {} by user {}.", id, currentUser.getId());
    		return Response.status(Response.Status.FORBIDDEN).build();
    	}
    	
    	userService.updatePassword(id, request.getPassword());
    	logger.info("Updated password for user {} by user {}.", id, currentUser.getId());
    	return Response.ok().build();
    }
    
    @POST
    @Path("{id}")
    @RequiresPermissions(value = {"users:update", "users:update_self"}, logical = Logical.OR)
    public Response update(@PathParam("id") UUID id, 
    		@NotNull UserUpdateRequest request) {
    	// The path id overwrites any id in the body before manual validation, so validation and
    	// the update both see the target id.
    	request.setId(id);
    	
    	validationService.validate(request);
    	
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();
    	
    	if (!subject.isPermitted("users:update") && 
    			(!subject.isPermitted("users:update_self") || !currentUser.getId().equals(id))) {
    		logger.info("Refused to update details of user {} by user {}.", id, currentUser.getId());
    		return Response.status(Response.Status.FORBIDDEN).build();
    	}
    	
    	// Callers allowed to edit the user but not the timeout get the stored session timeout
    	// copied back into the request, so any value they sent is ignored.
    	if (!subject.isPermitted("users:update_session_timeout") && 
    			(!subject.isPermitted("users:update_session_timeout_self") || !currentUser.getId().equals(id))) {
    		request.setSessionTimeout(userService.getById(id).getSessionTimeout());
    	}
    	
    	User user = userService.updateUser(id, request);
    	logger.info("Updated details of user {} by user {}.", id, currentUser.getId());
    	return Response
    			.ok(new UserResponse(user))
    			.build();
    }
    
    @POST
    @Path("{id}/accountType")
    @RequiresPermissions("users:update")
    public Response changeAccountType(@PathParam("id") UUID id,
    		@NotNull @Valid UserChangeAccountTypeRequest request) {
    	User currentUser = userService.getCurrentUser();
    	// The old account type is read before the change so the log can show both the old and the
    	// new value.
    	User.AccountType currentAccountType = userService.getById(id).getAccountType();
    	userService.changeAccountType(id, request.getAccountType());
    	logger.info("Changed user {} account type from {} to {} by user {}.", id, currentAccountType, request.getAccountType(), currentUser.getId());
    	return Response.ok().build();
    }
    
    @GET
    @Path("{id}/twoFactorAuthQrCode")
    @RequiresPermissions("users:setup_2fa_self")
    public Response getTwoFactorAuthQrCode(@PathParam("id") UUID id) {
    	User user = userService.getById(id);
    	
    	if (user == null) {
    		return Response.status(Response.Status.NO_CONTENT).build();
    	}
    	
    	Pair<String, String> secretAndQrCode;
    	try {
    		// The pair holds the secret on the left and the QR code on the right, matching the
    		// response constructor's argument order. A generation failure is answered with 400.
    		secretAndQrCode = twoFactorAuthService.generateSecretAndQrCode(user.getLogin());    		
    	} catch (QrGenerationException e) {
    		logger.info("Couldn't generate 2FA QR Code for user {}.", user.getId());
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	TwoFactorAuthQrCodeResponse qr = new TwoFactorAuthQrCodeResponse(
    			secretAndQrCode.getLeft(), secretAndQrCode.getRight());
    	
    	return Response.ok(qr).build();
    }
    
    @POST
    @Path("{id}/twoFactorAuthSecret")
    @RequiresPermissions("users:setup_2fa_self")
    public Response createUpdateTwoFactorAuthSecret(@PathParam("id") UUID id,
    		@Valid @NotNull TwoFactorAuthSecretCreateUpdateRequest request) {
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();
    	
    	// Holding users:force_2fa allows setting another user's secret. Without it, the caller may
    	// only set their own, although the annotation still demands users:setup_2fa_self in every
    	// case.
    	if (!subject.isPermitted("users:force_2fa") && 
    			(!subject.isPermitted("users:setup_2fa_self") || !currentUser.getId().equals(id))) {
    		logger.info("Refused to update 2FA secret for user {} by user {}.", id, currentUser.getId());
    		return Response.status(Response.Status.FORBIDDEN).build();
    	}

    	userService.updateTwoFactorAuthSecret(id, request.getSecret());
    	logger.info("Updated 2FA secret for user {} by user {}.", id, currentUser.getId());
    	return Response.ok().build();
    }
    
    @POST
    @Path("{id}/twoFactorAuthDisable")
    @RequiresPermissions(value = {"users:disable_2fa", "users:disable_2fa_self"}, logical = Logical.OR)
    public Response disableTwoFactorAuth(@PathParam("id") UUID id) {
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();
    	
    	if (!subject.isPermitted("users:disable_2fa") && 
    			(!subject.isPermitted("users:disable_2fa_self") || !currentUser.getId().equals(id))) {
    		logger.info("Refused to disable 2FA for user {} by user {}.", id, currentUser.getId());
    		return Response.status(Response.Status.FORBIDDEN).build();
    	}
    	
    	userService.disableTwoFactorAuth(id);
    	logger.info("Disabled 2FA for user {} by user {}.", id, currentUser.getId());
    	return Response.ok().build();
    }
    
    @POST
    @Path("{id}/twoFactorAuthForce")
    @RequiresPermissions("users:force_2fa")
    public Response forceTwoFactorAuth(@PathParam("id") UUID id) {
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();    	
    	
    	if (!subject.isPermitted("users:force_2fa")) {
    		logger.info("Refused to force 2FA for user {} by user {}.", id, currentUser.getId());
    		return Response.status(Response.Status.FORBIDDEN).build();
    	}
    	
    	userService.forceTwoFactorAuth(id);
    	logger.info("Forced 2FA for user {} by user {}.", id, currentUser.getId());
    	return Response.ok().build();
    }
    
    @POST
    @Path("createToken")
    @RequiresPermissions("users:create_token")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
    public Response createToken(@QueryParam("sendWhoami") String sendWhoami, @Context HttpHeaders httpheaders) {
    	Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
    	User currentUser = currentUserAndSubject.getLeft();
    	Subject subject = currentUserAndSubject.getRight();

    	String token = jwtService.issueToken(currentUser, uriInfo.getAbsolutePath().toString());
    	Response.ResponseBuilder response = Response.ok();
    	// The user body is added when the sendWhoami query parameter is present with any value,
    	// even an empty one, and the caller may read whoami.
    	if (sendWhoami != null && subject.isPermitted("users:whoami")) {
    		response.entity(new UserResponse(currentUser));
    	}
    	
    	logger.info("Created auth token for user {}.", currentUser.getId());

        // The cookie lifetime follows the user's session timeout in whole seconds. For example, a
        // 30-minute timeout gives Max-Age=1800.
        String proxyCookieValue = createProxyCookieValue((int)userService.getSessionTimeout(currentUser).getSeconds(), token, secureCookie(httpheaders));
        response.header(HttpHeaders.SET_COOKIE, proxyCookieValue);

    	return response
    			.header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
    			.build();
    }

    /**
     * For a secure request the result looks like
     * "authDFMDV=<token>;Version=1;Comment=;Domain=;Path=/proxy;Max-Age=1800;Secure;HttpOnly;SameSite=Strict".
     */
    private String createProxyCookieValue(int duration, String token, boolean secure) {
        // Set cookie path value to /proxy, which allows only proxy resource to use that cookie
        return String.format("authDFMDV=%s;Version=1;Comment=;Domain=;Path=/proxy;Max-Age=%d;%sHttpOnly;SameSite=Strict"
                , token, duration, secure ? "Secure;" : "");
    }

    private boolean secureCookie(HttpHeaders httpHeaders) {
        // startsWithIgnoreCase returns false for a null Origin, so requests without that header
        // rely on useHttps alone.
        return useHttps || StringUtils.startsWithIgnoreCase(httpHeaders.getHeaderString("Origin"), "https://");
    }

    @GET
    @Path("whoami")
    @RequiresPermissions("users:whoami")
    public UserResponse whoAmI() {
    	User user = userService.getCurrentUser();
    	logger.info("Responded with whoami for user {}.", user.getId());
        return new UserResponse(user);
    }

    @POST
    @Path("logout")
    public Response logout() {
        // Reuses the cookie name and path with Max-Age=0 so the browser drops the stored token.
        // There is no permission check, so logout works for any caller.
        String proxyCookieValue = createProxyCookieValue(0, "Deleted", false);
        Response.ResponseBuilder response = Response.ok();
        response.header(HttpHeaders.SET_COOKIE, proxyCookieValue);
        return response.build();
    }
    
    @GET
    @Path("availableLocalizationSettingsValues")
    @RequiresPermissions("users:read")
    public AvailableLocalizationSettingsResponse getAvailableLocalizationSettings() {
    	return new AvailableLocalizationSettingsResponse();
    }
    
    @POST
    @Path("uiSettings")
    @RequiresPermissions("users:update_self")
    public UiSettings updateUiSettings(@Valid UiSettingsUpdateRequest request) {
    	// The settings are resolved from the current Shiro subject, so a caller only changes their
    	// own UI settings.
    	Subject subject = SecurityUtils.getSubject();
    	return userService.updateUiSettings(subject, request);
    }
    
    @GET
    @Path("uiSettings")
    @RequiresPermissions("users:whoami")
    public UiSettings getUiSettings() {
	Subject subject = SecurityUtils.getSubject();
	return userService.getUiSettings(subject);
    }
    
    @GET
    @Path("superUser")
    public boolean superUserCreated() {
    	return userService.isSuperUserInitialised();
    }
    
    @POST
    @Path("superUser")
    public Response crateSuperUser(@Valid @NotNull SuperUserCreateRequest request) {
    	synchronized (CREATE_SUPER_USER_LOCK) {
	    	// The check and the creation run under one lock, so two simultaneous requests cannot
	    	// both create a superuser; the loser gets 409 Conflict.
	    	if (!superUserCreated()) {
		    	User user = userService.createSuperUser(request);
		    	logger.info("Created initial superuser {}.", user.getId());
		    	return createCreatedResponse(user.getId());
	    	}
	    	else {
	    		logger.info("Superuser not created.");
	    		return Response.status(Response.Status.CONFLICT).build();
	    	}
    	}
    }
    
    @DELETE
    @Path("{id}")
    @RequiresPermissions("users:delete")
    public Response delete(@PathParam("id") UUID id) {
    	// Answers 200 after the service call.
    	userService.delete(id);
    	return Response.ok().build();
    }
}
