/*
 * Builds the single-line php command that, on an OPNsense host, restores a prepared config file
 * only if the live /conf/config.xml still matches an expected checksum. It then reloads the
 * firewall filter. The class overrides only updateScriptContent. The assisted RulesUpdate and the
 * services are exposed as vals for CommonSenseRulesUpdateStrategy.
 */
package com.selleza.services.strategies
import com.selleza.di.Assisted
import com.selleza.storage.entities._
import com.selleza.services._
import com.typesafe.scalalogging._
import javax.inject._

class OpnsenseRulesUpdateStrategy @Inject() (@Assisted val update: RulesUpdate, val sshService: SshService, val configService: ConfigService, val connectionAddressService: ConnectionAddressService, val datastore: dev.morphia.Datastore, val deviceContactService: DeviceContactService)
  extends CommonSenseRulesUpdateStrategy with LazyLogging {

  /**
   * md5sum is interpolated inside a PHP double-quoted literal, so it must hold no quote
   * characters; a hex digest never does. $$ yields the literal $mdsum variable name. No format
   * call is made here, so % signs need no escaping, and %SUDO% stays literal.
   */
  protected override def updateScriptContent(md5sum: String): String = {
    // The Loader class extends Phalcon\Autoload\Loader when that class exists, otherwise
    // Phalcon\Loader, and sends setDirectories to registerDirs. A checksum mismatch stops with
    // CHECKSUM_ERROR before anything is saved. A failed restore gives XML_RESTORE_ERROR. Messages
    // returned by the filter reload become the error text. Errors are echoed with exit code 1.
    // /tmp/new.config.xml is deleted in every case.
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
        |  $backendResult = json_decode($backend -> configdRun("filter reload skip_alias"), true);
        |  if (is_array($backendResult) && array_key_exists("messages", $backendResult)) {throw new Exception(implode("\n", $backendResult["messages"]));}
        |  $exitCode = 0;
        |} catch (Exception $e) {
        |  echo $e->getMessage();
        |  $exitCode = 1;
        |} finally {
        |  unlink("/tmp/new.config.xml");
        |}
        |exit($exitCode);
        |'""".stripMargin.replaceAll("\n", " ")}"""
  }

}
