/*
 * Builds the php command that installs a prepared config on a pfSense host once the live config
 * still matches the expected checksum. It then refreshes URL alias data and reloads the filter.
 * Only updateScriptContent is overridden.
 */
package com.selleza.services.strategies
import com.selleza.di.Assisted
import com.selleza.storage.entities._
import com.selleza.services._
import com.typesafe.scalalogging._
import javax.inject._

class PfSenseAliasesUpdateStrategy @Inject() (@Assisted val update: AliasUpdate, val sshService: SshService, val configService: ConfigService, val connectionAddressService: ConnectionAddressService, val datastore: dev.morphia.Datastore, val deviceContactService: DeviceContactService)
  extends CommonSenseAliasUpdateStrategy with LazyLogging {

  protected override def updateScriptContent(md5sum: String): String = {
    // The inner string is a plain literal, so PHP's {$g["tmp_path"]} escapes Scala interpolation.
    // config_install must return exactly 0. write_config runs only when update_alias_url_data
    // returns true. Errors echo and exit 1, and /tmp/new.config.xml is always deleted.
    s"""%SUDO%php -r '$$mdsum="$md5sum";${"""require_once("config.inc");
        |require_once("config.lib.inc");
        |require_once("filter.inc");
        |require_once("pfsense-utils.inc");
        |
        |try {
        |  if (md5_file("/conf/config.xml") != $mdsum) {
        |    throw new Exception("CHECKSUM_ERROR");
        |  }
        |
        |  if (config_install("/tmp/new.config.xml") !== 0) {
        |    throw new Exception("XML_RESTORE_ERROR");
        |  }
        |
        |  if (file_exists("{$g["tmp_path"]}/config.cache")) {
        |    unlink("{$g["tmp_path"]}/config.cache");
        |  }
        |  global $config;
        |  $config = parse_config(true);
        |
        |  if (update_alias_url_data()) {
        |    write_config(gettext("URL alias data updated via minicron"));
        |  }
        |  send_event("filter reload");
        |
        |  $rc = 0;
        |} catch (Exception $e) {
        |  echo $e->getMessage();
        |  $rc = 1;
        |} finally {
        |  unlink("/tmp/new.config.xml");
        |}
        |exit($rc);'""".stripMargin.replaceAll("\n", " ")}"""
  }

}
