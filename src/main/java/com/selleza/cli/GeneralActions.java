/*
 * Command-line helpers that end the process with a message, load configuration from environment
 * variables plus an optional properties file, and warn when logs cannot be written to disk.
 */
package com.selleza.cli;

import com.selleza.app.configuration.MailServiceConfiguration;
import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.logback.FileLogCorrectnessPropertyDefiner;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.Repository;
import com.github.joschi.jadconfig.RepositoryException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.guava.GuavaConverterFactory;
import com.github.joschi.jadconfig.repositories.EnvironmentRepository;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Collection of CLI helper functions.
 */
public interface GeneralActions {
  /**
   * Exits with status 1 and no exception attached.
   */
  public static void logErrorAndExit(String m, Logger logger) {
    logErrorAndExit(m, logger, null);
  }

  public static void logErrorAndExit(String m, Logger logger, Exception e) {
    exitWithError(1, m, e, logger);
  }

  /**
   * Logs the message and the exception, which may be null, only when a logger is given. It always
   * prints the message to stdout and then calls System.exit, so code after a call to this method
   * does not run.
   */
  public static void exitWithError(int status, String m, Exception e, Logger logger) {
    if (logger != null) {
      logger.error(m, e);
    }
    System.out.println(m);
    System.exit(status);
  }

  /**
   * An explicit path must be a readable file, or IllegalArgumentException is thrown. Without one,
   * /etc/selleza.conf is used if readable; otherwise only environment variables and internal
   * defaults apply.
   */
  static MainConfiguration readConfiguration(
      final String configFilePath, final boolean showConfig, final Logger logger) {
    // An empty value means no properties file is added to the repositories below.
    String cp = "";
    if (StringUtils.isNotBlank(configFilePath)) {
      File cf = new File(configFilePath);
      if (!cf.isFile() || !cf.canRead()) {
        throw new IllegalArgumentException(
            "Cannot read from file given in --config=" + configFilePath);
      }
      if (showConfig) {
        System.out.println(
            String.format(
                "Going to read configuration from custom file %s.", configFilePath));
      }
      cp = configFilePath;
    } else {
      File cf = new File("/etc/selleza.conf");
      if (cf.isFile() && cf.canRead()) {
        cp = "/etc/selleza.conf";
        if (showConfig) {
          System.out.println(
              String.format(
                  "Going to read configuration from default file %s.",
                  "/etc/selleza.conf"));
        }
      } else {
        // Although it is reported as an error, this case does not stop; loading continues with
        // environment variables and defaults.
        final String message =
            String.format(
                "Cannot read configuration from default file %s. Using internal defaults",
                "/etc/selleza.conf");
        if (logger != null) {
          logger.error(message);
        } else {
          System.err.println(message);
        }
        if (showConfig) {
          System.out.println(message);
        }
      }
    }
    final MainConfiguration mainConfigurationBean = new MainConfiguration();
    final MailServiceConfiguration mailServiceConfiguration =
        new MailServiceConfiguration();
    try {
      final List<Repository> repositories = new ArrayList<>();
      // The environment repository is always used; the properties file is added only when a path
      // was chosen above.
      repositories.add(new EnvironmentRepository(false));
      if (StringUtils.isNotBlank(cp)) {
        repositories.add(new PropertiesRepository(cp));
      }
      // Fills both beans in one pass, with Guava converters for Guava-typed fields, and then
      // attaches the mail bean to the main one.
      new JadConfig(repositories, mainConfigurationBean, mailServiceConfiguration)
          .addConverterFactory(new GuavaConverterFactory())
          .process();
      mainConfigurationBean.addMailConfiguration(mailServiceConfiguration);
      return mainConfigurationBean;
    } catch (RepositoryException | ValidationException e) {
      // Reports the parse failure and rethrows it as IllegalArgumentException, the same type
      // thrown for an unreadable file.
      if (logger != null) logger.error("Cannot parse the configuration.", e);
      else System.err.println("Cannot parse the configuration: " + e.getMessage());
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Does nothing when LOG_SKIPFILE is set. Otherwise it checks LOG_DIR, defaulting to
   * /var/log/selleza, and only warns on stderr.
   */
  static void warnAboutIncorrectLogDir() {
    // LOG_SKIPFILE and LOG_DIR are read as JVM system properties, not as environment variables.
    if (StringUtils.isBlank(System.getProperty("LOG_SKIPFILE"))) {
      String logDirPath = System.getProperty("LOG_DIR");
      if (StringUtils.isBlank(logDirPath)) {
        logDirPath = "/var/log/selleza";
      }
      if (!new FileLogCorrectnessPropertyDefiner(logDirPath).isFileLogCorrect()) {
        // Only prints to stderr; the method neither exits nor throws.
        System.err.println(
            String.format(
                "CANNOT WRITE LOGS TO DISK. Please make sure that directory [%s] exists, is writeable by user [%s] and does not contain read only [selleza.log] file. Redirecting all logs to standard output. Refer to SelleZa® Manager documentation for setting custom log directory.",
                logDirPath, System.getProperty("user.name")));
      }
    }
  }
}
