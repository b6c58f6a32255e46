/*
 * Parses the command line into one of the registered commands and runs it, with StartCommand
 * chosen when no command is named. JDK logging is routed into SLF4J before parsing, so later
 * output goes through one logging setup. Any failure, whether in parsing or in the command itself,
 * goes to the log and to standard error, and the process exits with status 1.
 */
package com.selleza;

import com.selleza.cli.ChangeEncryptionPasswordCommand;
import com.selleza.cli.DisableTwoFactorAuthCommand;
import com.selleza.cli.GenerateConfigCommand;
import com.selleza.cli.ResetPasswordCommand;
import com.selleza.cli.ResetPrivilegesCommand;
import com.selleza.cli.StartCommand;
import com.github.rvesse.airline.annotations.Cli;
import com.github.rvesse.airline.help.Help;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 *  SelleZa main entry point and SelleZa CLI utility entry point.
 */
@Cli(name = "selleza", description = "Starts and sets various options of SelleZa",
        defaultCommand = StartCommand.class,
        commands = {StartCommand.class, Help.class, GenerateConfigCommand.class, ChangeEncryptionPasswordCommand.class
        , ResetPasswordCommand.class, ResetPrivilegesCommand.class, DisableTwoFactorAuthCommand.class})
public class SelleZaMain {

    /**
     * main() entry point.
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        try {
            // Removing the root logger's handlers first keeps JDK log records from being printed
            // twice once the bridge is installed.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();

            final com.github.rvesse.airline.Cli<Runnable> cli = new com.github.rvesse.airline.Cli<>(SelleZaMain.class);
            // Unknown commands or bad options make parse throw, which lands in the catch below.
            final Runnable cmd = cli.parse(args);
            cmd.run();
        } catch (Throwable t) {
            final Logger logger = LoggerFactory.getLogger(SelleZaMain.class);
            logger.error(t.getMessage());
            System.err.println(t.getMessage());
            // Only the message is logged at error level; the full stack trace appears only when
            // debug logging is on.
            logger.debug("An unrecoverable exception was thrown.", t);
            System.exit(1);
        }
    }

}
