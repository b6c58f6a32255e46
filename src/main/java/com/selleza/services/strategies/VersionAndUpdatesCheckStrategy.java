/*
 * Base for device-specific version and update checks. The constructor resolves the device's SSH
 * connection info once, and subclasses implement checkVersionAndUpdates with the shared SSH
 * service and that info. checkConnectionAgentVersion, inherited by every subclass, runs a
 * package-info command over SSH only when the connection goes through the Connection Agent.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Device;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VersionAndUpdatesCheckStrategy {
	private static final Logger logger = LoggerFactory.getLogger(VersionAndUpdatesCheckStrategy.class);
	
	private static final String CONAG_VERSION_CHECK_COMMAND  = "pkg-static info -lx dfconag";
	
	/**
	 * The pattern is greedy and unanchored, so find takes the first line holding "dfconag-" and a
	 * colon, and the version runs up to that line's last colon. For example,
	 * "dfconag-1.2:/usr/bin" yields "1.2".
	 */
	private static final Pattern CONAG_VERSION_PATTERN = Pattern.compile("dfconag-(?<version>.*):.*");
	
	public static final String VERSION_UNKNOWN = "unknown";
	
	protected final UUID deviceId;
	protected final SshService sshService;
	
	protected final SshConnectionInfo connectionInfo;

	/**
	 * The constructor is package-private, so only subclasses in this package call it. Connection
	 * info is fetched here, once per strategy instance.
	 */
	VersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout,
			ConnectionAddressService connectionAddressService, 
			SshService sshService) {

		this.deviceId = device.getId();
		this.sshService = sshService;

		this.connectionInfo = connectionAddressService.getConnectionInfo(device, ignoreAntilockout);
	}
	
	public abstract VersionAndUpdatesCheckResult checkVersionAndUpdates();
	
	/**
	 * Returns null when the connection does not use the Connection Agent. Returns VERSION_UNKNOWN
	 * on a nonzero exit code or when the output does not match, and otherwise the parsed version.
	 */
	public String checkConnectionAgentVersion() {
		String connectionAgentVersion = null;
		if(connectionInfo.isUsingConAg()) {
			logger.debug("Device is using Connection Agent, going to check its version {}.", deviceId);
			
			SshCallResult conAgVersionCheckResult = sshService.runCommand(connectionInfo, 
					CONAG_VERSION_CHECK_COMMAND);
			logger.debug("Connection Agent version check result: {}", conAgVersionCheckResult);
			
			if(conAgVersionCheckResult.getCode() == 0) {
				Matcher matcher = CONAG_VERSION_PATTERN.matcher(conAgVersionCheckResult.getOutput());
				
				if(matcher.find()) {
					connectionAgentVersion = matcher.group("version");
					logger.debug("Connection Agent version for device {} has been detected as {}.", 
							deviceId, connectionAgentVersion);
				}
				else {
					connectionAgentVersion = VERSION_UNKNOWN;
					logger.debug("Connection Agent version couldn't be determined");
				}
			}
			else {
				connectionAgentVersion = VERSION_UNKNOWN;
				logger.debug("Error getting Connection Agent version, {}", conAgVersionCheckResult.getError());
			}
		}
		
		return connectionAgentVersion;
	}
}
