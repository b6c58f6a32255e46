/*
 * Supplies the alias-update script for older OPNsense devices, built from the same injected
 * services as the newer variant.
 */
package com.selleza.services.strategies

import com.selleza.di.Assisted
import com.selleza.services.{ConfigService, ConnectionAddressService, DeviceContactService, SshService}
import com.selleza.storage.entities.AliasUpdate
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import javax.inject.Inject

class OpnsenseLegacyAliasesUpdateStrategy @Inject()(
		@Assisted override val update: AliasUpdate,
		override val sshService: SshService,
		override val configService: ConfigService,
		override val connectionAddressService: ConnectionAddressService,
		override val datastore: Datastore,
		override val deviceContactService: DeviceContactService)
	extends CommonSenseAliasUpdateStrategy with LazyLogging {

	/**
	 * This follows the same checksum, restore and temp-file cleanup flow as the newer script, but
	 * it calls Phalcon\Loader's registerDirs directly. After saving it runs configd_run("filter
	 * sync load"). Failures echo CHECKSUM_ERROR, XML_RESTORE_ERROR or the exception text, then
	 * exit 1.
	 */
	protected def updateScriptContent(md5sum: String): String = {
		s"""%SUDO%php -r '$$mdsum="$md5sum";${"""require_once("legacy_bindings.inc");
			|use Phalcon\DI\FactoryDefault;
			|use Phalcon\Loader;
			|$di = new FactoryDefault();
			|$phalcon_config = include_once("/usr/local/opnsense/mvc/app/config/config.php");
			|$loader = new Loader();
			|$loader->registerDirs(array(
			|  $phalcon_config->application->controllersDir,
			|  $phalcon_config->application->modelsDir,
			|  $phalcon_config->application->libraryDir
			|))->register();
			|$di->set("config", $phalcon_config);
			|unset($phalcon_config);
			|try {
			|  if (md5_file("/conf/config.xml") != $mdsum) {
			|    throw new Exception("CHECKSUM_ERROR");
			|  }
			|  $conf = OPNsense\Core\Config::getInstance();
			|  if (!($conf->restoreBackup("/tmp/new.config.xml"))) {
			|    throw new Exception("XML_RESTORE_ERROR");
			|  }
			|  $conf->save();
			|  configd_run("filter sync load");
			|  $exitCode = 0;
			|} catch (Exception $e) {
			|  echo $e->getMessage();
			|  $exitCode = 1;
			|} finally {
			|  unlink("/tmp/new.config.xml");
			|}
			|exit($exitCode);
			|'""".stripMargin.replaceAll("\n", " ")
		}"""
	}
}
