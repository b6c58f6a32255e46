/*
 * Builds the PHP command that a pfSense device runs to export the rules it adds by itself,
 * together with its gateway list, as XML written to RULES_XML_PATH. The class only overrides
 * exportRulesScript, while the injected services come from CommonSenseRulesFetchStrategy, which it
 * extends. In the Scala string, $$ emits a literal PHP dollar sign, while $RULES_XML_PATH is
 * filled in by Scala. stripMargin and the replacement of newlines with spaces turn the program
 * into one line passed to php -r. The whole program sits inside single shell quotes, so it uses
 * only double quotes, because a single quote inside it would end the argument early.
 */
package com.selleza.services.strategies

import javax.inject.{ Inject}

import com.selleza.services._

/**
 * For each configured interface, the script emits up to three rule entries, each with origin
 * internal and that interface's name. The anti-lockout rule (pass, tracker 10000-10999,
 * destination the interface address and the anti-lockout ports) goes on lan when there are two or
 * more interfaces, or on wan when wan is the only one, unless noantilockout is set; with wan and
 * lan configured, only lan gets it. The private-network block (12000-12999) and bogon block
 * (11000-11999) follow each interface's blockpriv and blockbogons flags. Settings come from
 * config_path_enabled where that function exists, otherwise from the global config array.
 */
class PfSenseRulesFetchStrategy @Inject()(
    val sshService: SshService,
    val connectionAddressService: ConnectionAddressService,
    val deviceContactService: DeviceContactService,
    val rulesService: RulesService,
    val latestService: DeviceLatestService
) extends CommonSenseRulesFetchStrategy {

  // PHP run on the device that writes the implicit filter rules and gateways as XML to RULES_XML_PATH;
  // newlines are replaced so the script fits on a single command line.
  override protected def exportRulesScript: String = s"""%SUDO%php -r 'require_once("config.inc");
        |require_once("util.inc");
        |require_once("filter.inc");
        |
        |$$xml = new SimpleXMLElement("<fw></fw>");
        |$$filterNode = $$xml->addChild("filter");
        |
        |$$interfaces = get_configured_interface_list();
        |foreach ($$interfaces as $$if):
        |  $$showAntilockout = false;
        |  $$showPrivate = false;
        |  $$showBlockbogons = false;
        |
        |  if (function_exists("config_path_enabled")) {
        |    if (!(config_path_enabled("system/webgui", "noantilockout")) &&
        |      (((count(config_get_path("interfaces", [])) > 1) && ($$if == "lan")) ||
        |        ((count(config_get_path("interfaces", [])) == 1) && ($$if == "wan")))) {
        |      $$showAntilockout = true;
        |    }
        |
        |    if (config_path_enabled("interfaces/{$$if}", "blockpriv")) {
        |      $$showPrivate = true;
        |    }
        |
        |    if (config_path_enabled("interfaces/{$$if}", "blockbogons")) {
        |      $$showBlockbogons = true;
        |    }
        |  } else {
        |    global $$config;
        |    if (!(isset($$config["system"]["webgui"]["noantilockout"])) &&
        |      (((count($$config["interfaces"]) > 1) && ($$if == "lan")) ||
        |        ((count($$config["interfaces"]) == 1) && ($$if == "wan")))) {
        |      $$showAntilockout = true;
        |    }
        |    if (isset($$config["interfaces"][$$if]["blockpriv"])) {
        |      $$showPrivate = true;
        |    }
        |    if (isset($$config["interfaces"][$$if]["blockbogons"])) {
        |      $$showBlockbogons = true;
        |    }
        |  }
        |
        |  if ($$showAntilockout) {
        |    $$ruleNode = $$filterNode->addChild("rule");
        |    $$ruleNode->addChild("tracker", "10000-10999");
        |    $$ruleNode->addChild("origin", "internal");
        |    $$ruleNode->addChild("type", "pass");
        |    $$ruleNode->addChild("interface", $$if);
        |    $$ruleNode->addChild("ipprotocol", "none");
        |    $$sourceNode = $$ruleNode->addChild("source");
        |    $$sourceNode->addChild("address", "*");
        |    $$sourceNode->addChild("port", "*");
        |    $$destNode = $$ruleNode->addChild("destination");
        |    $$destNode->addChild("network", $$if . "ip");
        |    $$destNode->addChild("port", implode(" ", filter_get_antilockout_ports(true)));
        |    $$ruleNode->addChild("descr", "Anti-Lockout Rule");
        |  }
        |  if ($$showPrivate) {
        |    $$ruleNode = $$filterNode->addChild("rule");
        |    $$ruleNode->addChild("tracker", "12000-12999");
        |    $$ruleNode->addChild("origin", "internal");
        |    $$ruleNode->addChild("type", "block");
        |    $$ruleNode->addChild("interface", $$if);
        |    $$ruleNode->addChild("ipprotocol", "none");
        |    $$sourceNode = $$ruleNode->addChild("source");
        |    $$sourceNode->addChild("address", "RFC 1918 networks");
        |    $$sourceNode->addChild("port", "*");
        |    $$destNode = $$ruleNode->addChild("destination");
        |    $$destNode->addChild("address", "*");
        |    $$destNode->addChild("port", "*");
        |    $$ruleNode->addChild("descr", "Block private networks");
        |  }
        |  if ($$showBlockbogons) {
        |    $$ruleNode = $$filterNode->addChild("rule");
        |    $$ruleNode->addChild("tracker", "11000-11999");
        |    $$ruleNode->addChild("origin", "internal");
        |    $$ruleNode->addChild("type", "block");
        |    $$ruleNode->addChild("interface", $$if);
        |    $$ruleNode->addChild("ipprotocol", "none");
        |    $$sourceNode = $$ruleNode->addChild("source");
        |    $$sourceNode->addChild("address", "Reserved, Not assigned by IANA");
        |    $$sourceNode->addChild("port", "*");
        |    $$destNode = $$ruleNode->addChild("destination");
        |    $$destNode->addChild("address", "*");
        |    $$destNode->addChild("port", "*");
        |    $$ruleNode->addChild("descr", "Block bogon networks");
        |  }
        |endforeach;
        |
        |$$gateways = return_gateways_array();
        |$$gatewaysNode = $$xml->addChild("gateways");
        |foreach ($$gateways as $$gateway):
        |  $$gatewayNode = $$gatewaysNode->addChild("gateway_item");
        |  $$gatewayNode->addChild("name", $$gateway["name"]);
        |  $$gatewayNode->addChild("descr", $$gateway["descr"]);
        |  $$gatewayNode->addChild("interface", $$gateway["interface"]);
        |  $$gatewayNode->addChild("gateway", $$gateway["gateway"]);
        |  $$gatewayNode->addChild("ipprotocol", $$gateway["ipprotocol"]);
        |endforeach;
        |
        |$$outfile = fopen("$RULES_XML_PATH", "w") or die("Cannot open file to write");
        |fwrite($$outfile, $$xml->asXML());
        |fclose($$outfile);
        |'""".stripMargin.replaceAll("\\n", " ")
}
