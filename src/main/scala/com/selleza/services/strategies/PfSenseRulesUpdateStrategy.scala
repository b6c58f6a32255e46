/*
 * Builds the PHP command that installs a staged pfSense configuration from /tmp/new.config.xml and
 * reloads the firewall filter. The install only goes ahead if the running /conf/config.xml still
 * matches a given md5 checksum. The class overrides only updateScriptContent and otherwise relies
 * on CommonSenseRulesUpdateStrategy.
 */
package com.selleza.services.strategies

import com.selleza.di.Assisted
import com.selleza.services._
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import javax.inject.Inject

import com.selleza.storage.entities.RulesUpdate

/**
 * The script exits 0 after reparsing the config, refreshing URL alias data and sending a filter
 * reload. Otherwise it prints CHECKSUM_ERROR when the md5sum argument differs from the current
 * config, or XML_RESTORE_ERROR when config_install fails, and exits 1. The staged file is deleted
 * in every case.
 */
class PfSenseRulesUpdateStrategy @Inject()(
    @Assisted val update: RulesUpdate,
    val sshService: SshService,
    val configService: ConfigService,
    val connectionAddressService: ConnectionAddressService,
    val datastore: Datastore,
    val deviceContactService: DeviceContactService
) extends CommonSenseRulesUpdateStrategy
    with LazyLogging {
 
  // PHP run on the device: checks the current config checksum, installs the uploaded config and reloads the filter;
  // newlines are replaced so the script fits on a single command line.
  override protected def updateScriptContent(md5sum: String): String = s"""%SUDO%php -r '$$mdsum="$md5sum";require_once("config.inc");
        |require_once("config.lib.inc");
        |require_once("filter.inc");
        |require_once("pfsense-utils.inc");
        |
        |try {
        |  if (md5_file("/conf/config.xml") != $$mdsum) {
        |    throw new Exception("CHECKSUM_ERROR");
        |  }
        |
        |  if (config_install("/tmp/new.config.xml") !== 0) {
        |    throw new Exception("XML_RESTORE_ERROR");
        |  }
        |
        |  if (file_exists("{$$g["tmp_path"]}/config.cache")) {
        |    unlink("{$$g["tmp_path"]}/config.cache");
        |  }
        |  global $$config;
        |  $$config = parse_config(true);
        |
        |  if (update_alias_url_data()) {
        |    write_config(gettext("URL alias data updated via minicron"));
        |  }
        |  send_event("filter reload");
        |
        |  $$rc = 0;
        |} catch (Exception $$e) {
        |  echo $$e->getMessage();
        |  $$rc = 1;
        |} finally {
        |  unlink("/tmp/new.config.xml");
        |}
        |exit($$rc);'""".stripMargin.replaceAll("\\n", " ")
}
