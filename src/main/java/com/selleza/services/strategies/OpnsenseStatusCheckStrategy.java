/*
 * Adds device-specific status commands to the common status check: a PHP one-liner that lists
 * every configured service, and an IPsec status script when the configuration defines phase-1
 * entries. Each command is queued together with the parser that reads its output into the Status
 * builder.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Status;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpnsenseStatusCheckStrategy extends CommonSenseStatusCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OpnsenseStatusCheckStrategy.class);

    @Inject
    OpnsenseStatusCheckStrategy(ConfigService configService) {
        super(configService);
    }

    @Override
    protected void addCustomCommandsAndParsers(RichConfig deviceConfig, List<StatusCommandAndParser> result) {
        // Prints one record per service ending in %, with fields split by ;: name, description,
        // id, status as an integer, then 1 when the service has no nocheck flag, else 0. It falls
        // back to plugins_services and get_service_status when the newer functions are absent.
        result.add(new StatusCommandAndParser("(%SUDO%/usr/local/bin/php -r 'require \"system.inc\"; require \"config.inc\"; if (file_exists(stream_resolve_include_path(\"services.inc\"))) require \"services.inc\"; require \"util.inc\"; require \"interfaces.inc\"; require \"filter.inc\"; foreach ((function_exists(\"services_get\") ? services_get() : plugins_services()) as $s) { echo $s[\"name\"].\";\".$s[\"description\"].\";\".$s[\"id\"].\";\".intval(function_exists(\"service_status\") ? service_status($s) : get_service_status($s)).\";\".intval(empty($s[\"nocheck\"])).\"%\"; }')",
                this::addServicesInfo));

        // With no phase-1 entries configured, no IPsec command is queued and addIPsecInfo is never
        // called for this device.
        if(!deviceConfig.getIpsecConfig().getPhases1().isEmpty()) {
            result.add(new StatusCommandAndParser("(%SUDO%/usr/local/opnsense/scripts/ipsec/list_status.py)", this::addIPsecInfo));
        }
    }

    @Override
    protected void addIPsecInfo(Status.StatusBuilder statusBuilder, String ipsecinfo) {
        // The script's inactive message is not JSON, so it is filtered out before parsing.
        if(ipsecinfo != null && ipsecinfo.startsWith("ipsec not active")) {
            logger.trace("ipsec not active");
            return;
        }
        // Document.parse reads the script output as JSON; an empty object leaves ipsecInfo unset.
        Map<String, Object> ipsecsResult = Document.parse(ipsecinfo);
        if(!ipsecsResult.isEmpty()) {
            statusBuilder.param("ipsecInfo", ipsecsResult);
            logger.trace("IPSec info found: {}", ipsecsResult);
        } else {
            logger.trace("IPSec info not found: {}", ipsecinfo);
        }
    }

}
