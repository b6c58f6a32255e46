package com.selleza.aliases

/** Names pfSense and OPNsense keep for their own pf tables, so no alias may take them. */
object SenseDefs {
  val reservedTableNames: Set[String] = Set(
    "bogons", "bogonsv6", "negate_networks", "snort2c", "sshguard", "sshlockout", "tonatsubnets", "virusprot",
    "vpn_networks", "webConfiguratorlockout")
}
