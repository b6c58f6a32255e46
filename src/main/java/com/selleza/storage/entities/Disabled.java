/*
 * Embedded group of boolean switches, one per background feature, that can sit on a device or in
 * the global settings. The *_PROP constants give the property names of the first seven switches.
 * Instances come from three sources: the no-argument constructor with every switch false, the
 * builder over all nine fields, or the seven-argument constructor.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.GlobalSettings;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Embedded(useDiscriminator = false)
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@Builder
public class Disabled {

	/**
	 * Each value equals its field name. PERFORMANCE_CHECKS_PROP is "performanceCheck" in the
	 * singular, matching the field and not the constant.
	 */
	static final public String CONFIG_UPDATES_PROP = "configUpdates";
	static final public String RRD_UPDATES_PROP = "rrdUpdates";
	static final public String VERSION_AND_UPDATE_CHECKS_PROP = "versionAndUpdateChecks";
	static final public String SYSTEM_UPDATES_PROP = "systemUpdates";
	static final public String STATUS_CHECKS_PROP = "statusChecks";
	static final public String PERFORMANCE_CHECKS_PROP = "performanceCheck";
	static final public String FIREWALL_UPDATES_PROP = "firewallUpdates";

	@NotNull(groups = GlobalSettings.class)
	boolean configUpdates;

	@NotNull(groups = GlobalSettings.class)
	boolean rrdUpdates;

	@NotNull(groups = GlobalSettings.class)
	boolean versionAndUpdateChecks;

	@NotNull(groups = GlobalSettings.class)
	boolean systemUpdates;

	@NotNull(groups = GlobalSettings.class)
	boolean statusChecks;

	@NotNull(groups = GlobalSettings.class)
	boolean performanceCheck;

	@NotNull(groups = GlobalSettings.class)
	boolean firewallUpdates;

	@NotNull(groups = GlobalSettings.class)
	boolean configRestores;

	/**
	 * On a device: no e-mail notifications about it. In the global settings it is filled from the
	 * system settings' mail setup when they are read.
	 */
	@Setter
	boolean emailNotifications;

	/**
	 * The listed names let a deserializer bind properties to these parameters by name.
	 * configRestores and emailNotifications are not among them, so new Disabled(true, false,
	 * false, false, false, false, false) gives configUpdates true and both of those false.
	 */
	@ConstructorProperties({"configUpdates", "rrdUpdates", "versionAndUpdateChecks", "systemUpdates", "statusChecks",
			"performanceCheck", "firewallUpdates"})
	public Disabled(boolean configUpdates, boolean rrdUpdates, boolean versionAndUpdateChecks, boolean systemUpdates,
			boolean statusChecks, boolean performanceCheck, boolean firewallUpdates) {
		this.configUpdates = configUpdates;
		this.rrdUpdates = rrdUpdates;
		this.versionAndUpdateChecks = versionAndUpdateChecks;
		this.systemUpdates = systemUpdates;
		this.statusChecks = statusChecks;
		this.performanceCheck = performanceCheck;
		this.firewallUpdates = firewallUpdates;
	}

}
