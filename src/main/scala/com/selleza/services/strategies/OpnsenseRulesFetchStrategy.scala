/*
 * Builds the shell command that, run on an OPNsense host through PHP, collects the active firewall
 * filter rules and the configured gateways and writes them as one XML document to RULES_XML_PATH.
 * The class adds nothing but the exportRulesScript override. The injected services are exposed as
 * vals for the parent CommonSenseRulesFetchStrategy and for callers.
 */
package com.selleza.services.strategies
import com.selleza.services._
import javax.inject._

/**
 * Every constructor parameter is a public val, so the parent type and callers can read them.
 * Nothing in this class body uses them directly.
 */
class OpnsenseRulesFetchStrategy @Inject() (val sshService: SshService, val connectionAddressService: ConnectionAddressService, val deviceContactService: DeviceContactService, val rulesService: RulesService, val latestService: DeviceLatestService)
  extends CommonSenseRulesFetchStrategy {
  
  override protected def exportRulesScript: String = {
    // A rule whose raw data has a uuid attribute gets only uuid, label and seq under userRules.
    // The rule element already added under filter stays empty for that rule. Every other rule gets
    // a full copy under filter. getOrigin maps #priority 200000, 300000 and 400000 to floating,
    // group and interface; anything else, such as 100000, becomes internal. quick is "0" only when
    // the key exists and is falsy, so a missing key gives "1". Addresses prefer from/to over the
    // nested address, with "*" as the fallback. Ports and gateway also fall back to "*".
    s"""%SUDO%php -r '${"""require_once("config.inc");
        |require_once("util.inc");
        |require_once("filter.inc");
        |require_once("interfaces.inc");
        |
        |function getOrigin($rule) {
        |  $origins = [200000 => "floating", 300000 => "group", 400000 => "interface"];
        |  $origin = $origins[$rule["#priority"]];
        |  if  (!(isset($origin))) {
        |    $origin = "internal";
        |  }
        |  return $origin;
        |}
        |
        |$rules = filter_core_get_initialized_plugin_system();
        |filter_core_bootstrap($rules);
        |plugins_firewall($rules);
        |filter_core_rules_user($rules);
        |
        |$xml = new SimpleXMLElement("<fw></fw>");
        |$filterNode = $xml->addChild("filter");
        |$userRulesNode = $xml->addChild("userRules");
        |
        |foreach ($rules->iterateFilterRules() as $rule):
        |  $rawRule = $rule->getRawRule();
        |
        |  $ruleNode = $filterNode->addChild("rule");
        |  /* This is user created node - generate uuid->{label,seq} mapping and later use
        |     for getting rule states, as label is their id. */
        |  if (!(empty($rawRule["@attributes"])) && !(empty($rawRule["@attributes"]["uuid"]))) {
        |      $userRule = $userRulesNode->addChild("rule");
        |      $userRule->addChild("uuid", $rawRule["@attributes"]["uuid"]);
        |      $userRule->addChild("label", $rule->getLabel());
        |      $userRule->addChild("seq", $rawRule["seq"]);
        |  } else {
        |    $ruleNode->addChild("label", $rule->getLabel());
        |    $ruleNode->addChild("origin", getOrigin($rawRule));
        |
        |    $ruleNode->addChild("type", $rawRule["type"]);
        |    $rawRule["log"] && $ruleNode->addChild("log", $rawRule["log"]);
        |    $ruleNode->addChild("quick", array_key_exists("quick", $rawRule) && !($rawRule["quick"]) ? "0" : "1");
        |    $rawRule["direction"] && $ruleNode->addChild("direction", $rawRule["direction"]);
        |    $rawRule["ipprotocol"] && $ruleNode->addChild("ipprotocol", $rawRule["ipprotocol"]);
        |    $rawRule["protocol"] && $ruleNode->addChild("protocol", $rawRule["protocol"]);
        |    !($rule->isEnabled()) && $ruleNode->addChild("disabled", "1");
        |    $rawRule["allowopts"] && $ruleNode->addChild("allowopts", $rawRule["allowopts"]);
        |    $rawRule["statetype"] && $ruleNode->addChild("statetype", $rawRule["statetype"]);
        |    $rawRule["disablereplyto"] && $ruleNode->addChild("disablereplyto", $rawRule["disablereplyto"]);
        |
        |    $rule->getInterface() && $ruleNode->addChild("interface", $rule->getInterface());
        |    $ruleNode->addChild("descr", htmlspecialchars($rule->getDescr()));
        |
        |    $gateway = isset($rawRule["gateway"]) ? $rawRule["gateway"] : "*";
        |    $ruleNode->addChild("gateway", $gateway);
        |
        |    $sourceNode = $ruleNode->addChild("source");
        |
        |    $sourceNot = isset($rawRule["source"]["not"]);
        |    $sourceNot && $sourceNode->addChild("not", "1");
        |
        |    $sourceAddress = isset($rawRule["from"]) ? $rawRule["from"]
        |      : (isset($rawRule["source"]["address"]) ? $rawRule["source"]["address"] : "*");
        |    $sourceNode->addChild("address", htmlspecialchars($sourceAddress));
        |
        |    $sourceAny = isset($rawRule["source"]["any"]);
        |    $sourceAny && $sourceNode->addChild("any", $rawRule["source"]["any"]);
        |
        |    $sourceNetwork = isset($rawRule["source"]["network"]);
        |    $sourceNetwork && $sourceNode->addChild("network", $rawRule["source"]["network"]);
        |
        |    $sourcePort = isset($rawRule["from_port"]) ? $rawRule["from_port"]
        |      : (isset($rawRule["source"]["port"]) ? $rawRule["source"]["port"] : "*");
        |    $sourceNode->addChild("port", $sourcePort);
        |
        |    $destNode = $ruleNode->addChild("destination");
        |
        |    $destNot = isset($rawRule["destination"]["not"]);
        |    $destNot && $destNode->addChild("not", "1");
        |
        |    $destAddress = isset($rawRule["to"]) ? $rawRule["to"]
        |      : (isset($rawRule["destination"]["address"]) ? $rawRule["destination"]["address"] : "*");
        |
        |    $destAddress && $destNode->addChild("address", htmlspecialchars($destAddress));
        |
        |    $destAny = isset($rawRule["destination"]["any"]);
        |    $destAny && $destNode->addChild("any", $rawRule["destination"]["any"]);
        |
        |    $destNetwork = isset($rawRule["destination"]["network"]);
        |    $destNetwork && $destNode->addChild("network", $rawRule["destination"]["network"]);
        |
        |    $destPort = isset($rawRule["to_port"]) ? $rawRule["to_port"]
        |      : (isset($rawRule["destination"]["port"]) ? $rawRule["destination"]["port"] : "*");
        |    $destNode->addChild("port", $destPort);
        |  }
        |endforeach;
        |
        |$gateways = new \OPNsense\Routing\Gateways(legacy_interfaces_details());
        |$gatewaysNode = $xml->addChild("gateways");
        |foreach ($gateways->gatewaysIndexedByName(true, true, true) as $gateway):
        |  $gatewayNode = $gatewaysNode->addChild("gateway_item");
        |  $gatewayNode->addChild("name", $gateway["name"]);
        |  $gatewayNode->addChild("descr", htmlspecialchars($gateway["descr"]));
        |  $gatewayNode->addChild("interface", $gateway["interface"]);
        |  $gatewayNode->addChild("gateway", $gateway["gateway"]);
        |  $gatewayNode->addChild("ipprotocol", $gateway["ipprotocol"]);
        |endforeach;
        |$outfile = fopen("%s", "w") or die("Cannot open file to write");
        |fwrite($outfile, $xml->asXML());
        |fclose($outfile);
        |'""".format(RULES_XML_PATH).stripMargin.replaceAll("\n", " ")}"""
  }
  
}
