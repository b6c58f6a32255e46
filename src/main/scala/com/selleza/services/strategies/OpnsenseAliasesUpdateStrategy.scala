/*
 * Supplies the device-side script for an alias update on OPNsense, with the update passed as an
 * assisted argument and the injected services handed to CommonSenseAliasUpdateStrategy.
 */
package com.selleza.services.strategies

import com.selleza.di.Assisted
import com.selleza.services.{ConfigService, ConnectionAddressService, DeviceContactService, SshService}
import com.selleza.storage.entities.AliasUpdate
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import javax.inject.Inject

class OpnsenseAliasesUpdateStrategy @Inject()(
		@Assisted override val update: AliasUpdate,
		override val sshService: SshService,
		override val configService: ConfigService,
		override val connectionAddressService: ConnectionAddressService,
		override val datastore: Datastore,
		override val deviceContactService: DeviceContactService)
	extends CommonSenseAliasUpdateStrategy with LazyLogging {

	/**
	 * The s-string turns $$mdsum into $mdsum and inserts the checksum, while the inner plain block
	 * keeps PHP's $ signs literal; stripMargin plus newline-to-space yields one line inside the
	 * single quotes. The script picks Phalcon\Autoload\Loader when that class exists, otherwise
	 * Phalcon\Loader, and __call maps setDirectories to registerDirs. It then compares md5_file of
	 * /conf/config.xml with the checksum, restores /tmp/new.config.xml, saves, and reloads the
	 * filter and aliases. Any returned messages are turned into an error, and the error text is
	 * echoed with exit 1. The temp file is deleted in finally.
	 */
	protected def updateScriptContent(md5sum: String): String = {
		s"""%SUDO%php -r '$$mdsum="$md5sum";${"""require_once("legacy_bindings.inc");
			|use Phalcon\DI\FactoryDefault;
			|use Phalcon\Autoload\Loader as PhalconLoader;
			|use Phalcon\Loader as PhalconLoader4;
			|
			|if (class_exists("Phalcon\Autoload\Loader", false)) {
			|  class LoaderWrapper extends PhalconLoader {}
			|} else {
			|  class LoaderWrapper extends PhalconLoader4 {}
			|}
			|
			|class Loader extends LoaderWrapper
			|{
			|  public function __call($fName, $args) {
			|    if (method_exists($this, $fName)) {
			|      return $this->fName(...$args);
			|    } elseif ($fName == "setDirectories") {
			|      return $this->registerDirs(...$args);
			|    }
			|  }
			|}
			|
			|$di = new FactoryDefault();
			|$phalcon_config = include_once("/usr/local/opnsense/mvc/app/config/config.php");
			|$loader = new Loader();
			|$loader->setDirectories(array(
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
			|  $backend = new OPNsense\Core\Backend();
			|  $backend -> configdRun("template reload OPNsense/Filter");
			|  $backend -> configdRun("filter reload skip_alias");
			|  $backendResult = json_decode($backend -> configdRun("filter refresh_aliases"), true);
			|  if (is_array($backendResult) && array_key_exists("messages", $backendResult)) {throw new Exception(implode("\n", $backendResult["messages"]));}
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
