/*
 * Injected once with the shared services and two configuration flags, then builds a new strategy
 * on each create call. Each strategy must run the base constructor, which resolves the device's
 * connection info. So every create call also triggers a ConnectionAddressService lookup.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.Device;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Holds the shared services and configuration flags, and passes to each strategy only what it
 * needs. Only the pfSense strategy receives the two branch flags. The object mapper goes to
 * OPNsense and SelleZa only.
 */
public class VersionAndUpdatesCheckStrategyFactoryImpl implements VersionAndUpdatesCheckStrategyFactory  {
	private final ConnectionAddressService connectionAddressService;
	private final SshService sshService;
	private final ObjectMapper objectMapper;
	private final boolean upgradeAllowPfSenseBranchSwitch;
	private final boolean upgradeFromDevelPfSenseBranchAllowed;
	
	/**
	 * Only stores dependencies; no strategy or connection exists until a create method is called.
	 */
	@Inject
	public VersionAndUpdatesCheckStrategyFactoryImpl(ConnectionAddressService connectionAddressService, 
			SshService sshService, 
			ObjectMapper objectMapper,
			@Named("upgradeAllowPfSenseBranchSwitch") boolean upgradeAllowPfSenseBranchSwitch,
			@Named("upgradeFromDevelPfSenseBranchAllowed") boolean upgradeFromDevelPfSenseBranchAllowed) {
		
		this.connectionAddressService = connectionAddressService;
		this.sshService = sshService;
		this.objectMapper = objectMapper;
		this.upgradeAllowPfSenseBranchSwitch = upgradeAllowPfSenseBranchSwitch;
		this.upgradeFromDevelPfSenseBranchAllowed = upgradeFromDevelPfSenseBranchAllowed;
	}
	
	/**
	 * The two branch flags are fixed for the factory's lifetime and shared by every pfSense
	 * strategy it creates.
	 */
	@Override
	public PfSenseVersionAndUpdatesCheckStrategy createPfSenseVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout) {
		return new PfSenseVersionAndUpdatesCheckStrategy(device, 
				ignoreAntilockout, 
				connectionAddressService, 
				sshService,
				upgradeAllowPfSenseBranchSwitch,
				upgradeFromDevelPfSenseBranchAllowed);
	}
	
	@Override
	public OpnsenseVersionAndUpdatesCheckStrategy createOpnsenseVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout) {
		return new OpnsenseVersionAndUpdatesCheckStrategy(device, 
				ignoreAntilockout, 
				connectionAddressService, 
				sshService,
				objectMapper);
				
	}
	
	/**
	 * Takes the same arguments as the OPNsense method and differs only in the class it constructs.
	 */
	@Override
	public SelleZaVersionAndUpdatesCheckStrategy createSelleZaVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout) {
		return new SelleZaVersionAndUpdatesCheckStrategy(device, 
				ignoreAntilockout, 
				connectionAddressService, 
				sshService,
				objectMapper);
	}
}
