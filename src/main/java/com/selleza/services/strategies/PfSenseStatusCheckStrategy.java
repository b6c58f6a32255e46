/*
 * Adds pfSense-specific status commands to those built by CommonSenseStatusCheckStrategy. A PHP
 * one-liner listing services is always added, and an IPsec security-association dump is added only
 * when the device config has at least one phase-1 entry. Each command is paired with the parser
 * that fills the status builder from its output.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Status;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfSenseStatusCheckStrategy extends CommonSenseStatusCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(PfSenseStatusCheckStrategy.class);

    @Inject
    PfSenseStatusCheckStrategy(ConfigService configService) {
        super(configService);
    }

    @Override
    protected void addCustomCommandsAndParsers(RichConfig deviceConfig, List<StatusCommandAndParser> result) {
        // Each service prints name;description;name+id;status as 0 or 1;has-control-links as 0 or
        // 1, followed by %, so records are split on % and fields on ;.
        result.add(new StatusCommandAndParser(
                "(%SUDO%/usr/local/bin/php -r 'require \"service-utils.inc\"; foreach (get_services() as $s) { echo $s[\"name\"].\";\".$s[\"description\"].\";\".$s[\"name\"].$s[\"id\"].\";\".intval(get_service_status($s)).\";\".intval(strlen(get_service_control_links($s))>0).\"%\"; }')",
                this::addServicesInfo));
        if (!deviceConfig
                .getIpsecConfig()
                .getPhases1()
                .isEmpty()) {
            result.add(new StatusCommandAndParser(
                    "(%SUDO%/usr/local/bin/php -r 'echo json_encode(pfSense_ipsec_list_sa(), JSON_FORCE_OBJECT);')",
                    this::addIPsecInfo));
        }
    }

    @Override
    protected void addIPsecInfo(Status.StatusBuilder statusBuilder, String ipsecinfo) {
        // A VICI failure prints error text rather than JSON, so it is skipped instead of being
        // handed to Document.parse, which expects JSON.
        if (StringUtils.containsAny(ipsecinfo, "VICI connection failed", "VICI registration failed")) {
            logger.debug("Detected incorrect VICI response, skipping IPsec info [{}]", ipsecinfo);
        } else {
            Map<String, Object> ipsecsResult = Document.parse(ipsecinfo);
            // JSON_FORCE_OBJECT renders an empty SA list as {}, which leaves ipsecInfo unset.
            if (!ipsecsResult.isEmpty()) {
                statusBuilder.param("ipsecInfo", ipsecsResult);
                logger.trace("IPSec info found: {}", ipsecsResult);
            } else {
                logger.trace("IPSec info not found: {}", ipsecinfo);
            }
        }
    }
}
