/*
 * Interactive terminal wizard that creates a properties-format configuration file at the path
 * given by --path, or appends only the keys an existing file lacks. run picks one of the two
 * paths, and both end in appendOptionsToFile. That method opens a Lanterna form through
 * getValuesForOptions, blocks until the window closes, then appends the validated answers as
 * key=value lines with non-ASCII characters escaped. The gui and window fields are set while the
 * form is built and are read later by the button handlers, so those handlers work only once the
 * window is shown. Outcomes and errors are reported on standard output instead of being thrown.
 */
package com.selleza.cli;

import com.selleza.app.configuration.HostAndPortValidator;
import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.configuration.MongoClientUriValidator;
import com.selleza.app.configuration.MongoDatabaseNameValidator;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.net.HostAndPort;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.ComboBox;
import com.googlecode.lanterna.gui2.DefaultWindowManager;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

@Command(name = "generateConfig", description = "Generates (or fills with missing options) configuration file using simple CLI wizard under given path. Exits after generation.")
public class GenerateConfigCommand implements Runnable {

    /**
     * Keys the wizard guarantees in the file: a new file is asked for all four, an existing one
     * only for those whose key is absent. Each key also decides whether its form field appears in
     * getValuesForOptions.
     */
    private static final List<String> allNeededOptions = ImmutableList.of("ipAndPort",
            "useHttps",
            "mongoClientUri",
            "mongoDatabase");

    private static final String PATH_PARAM = "--path";

    /**
     * Bound from the command line and null when the option is omitted, a case run reports instead
     * of failing.
     */
    @Option(name = PATH_PARAM, description = "Path to the file with configuration")
    private String path;

    /**
     * Assigned near the end of getValuesForOptions and used by the Save handler to show the error
     * dialog; it is set before the window is displayed, so the handler sees it set.
     */
    private MultiWindowTextGUI gui;
    /**
     * Assigned before the form is shown so the Save and Abort handlers can close it, which is what
     * ends the blocking addWindowAndWait call.
     */
    private BasicWindow window;

    public GenerateConfigCommand() {
        // No file logging for this command
        System.setProperty("LOG_SKIPFILE", "true");
    }

    @Override
    public void run() {
        // Blank covers null, empty and whitespace-only paths; nothing is created in that case.
        if (StringUtils.isBlank(this.path)) {
            tellUser("Please provide " + PATH_PARAM + " with config file.");

        } else {
            File file = new File(this.path);
            // A missing file gets a header plus every option, while an existing file is only
            // appended to, so values already in it are never overwritten.
            if (!file.exists()) {
                generateNewFile(file);

            } else {
                addRequiredSettingsToFile(file);
            }
        }
    }

    private void addRequiredSettingsToFile(File file) {
        // Reading properties-like file
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            // Properties.load throws IllegalArgumentException on a malformed Unicode escape, which
            // the first catch turns into the malformed-file message.
            props.load(fis);

            // Only the presence of a key is checked, not its value, so a key with an empty value
            // counts as present and is not asked for again.
            List<String> missingOptions = allNeededOptions.stream()
                    .filter(key -> !props.containsKey(key))
                    .collect(Collectors.toList());

            if (missingOptions.isEmpty()) {
                tellUser("No missing configuration options detected in file " + file.getAbsolutePath() + ". [Exiting configuration wizard.]");
            } else {
                appendOptionsToFile(file, missingOptions);
            }

        } catch (IllegalArgumentException e) {
            tellUser("The configuration file is malformed. Please make sure it follows https://en.wikipedia.org/wiki/.properties format. You can also try generating a new one.");

        } catch (IOException e) {
            String m = "Cannot read configuration file. ";
            tellUser(m + e.getMessage());
        }
    }

    private void generateNewFile(File file) {
        try {
            // createNewFile returns false if the file appeared after the existence check in run;
            // nothing is written then.
            boolean fileCreated = file.createNewFile();
            if (!fileCreated) {
                tellUser("File was not created.");

            } else {
                // The header is written first, then the options are appended after it.
                addHeaderToFile(file);
                appendOptionsToFile(file, allNeededOptions);
            }

        } catch (Exception e) {
            // The catch takes any exception, including ones from the wizard or the write, and
            // reports it with its message.
            String m = "Cannot create new configuration file. ";
            tellUser(m + e.getMessage());
        }
    }

    private void appendOptionsToFile(File file, List<String> missingOptions) throws IOException {
        // Blocks until the wizard window closes; an empty map means the user chose Abort or the
        // terminal UI could not start.
        Map<String, String> answers = getValuesForOptions(missingOptions, file.getAbsolutePath());

        if (!answers.isEmpty()) {
            // Simple handling of new line
            String ls = System.lineSeparator();

            // Joining uses the separator as delimiter, prefix and suffix: answers ipAndPort=a and
            // useHttps=false give ls+ipAndPort=a+ls+useHttps=false+ls, in HashMap order, so the
            // first new key starts on its own line even if the file did not end with a newline.
            String newOptions = answers.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining(ls, ls, ls));

            // Escaping first lets the text be written as US-ASCII without losing characters, since
            // Properties.load decodes the escapes back.
            newOptions = escapeUnicode(newOptions);
            // Each new line starts with a new line separator, so that existing config keys are not messed with
            Files.asCharSink(file, StandardCharsets.US_ASCII, FileWriteMode.APPEND)
                    .write(newOptions);

            tellUser("File " + file.getAbsolutePath() + " updated.");
        } else {
            tellUser("File " + file.getAbsolutePath() + " not updated.");
        }
    }

    private String escapeUnicode(String input) {
        StringBuilder sb = new StringBuilder();

        for (char c : input.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append("\\u").append(String.format("%04X", Integer.valueOf(c)));
            }
        }

        return sb.toString();
    }

    /**
     * Builds a two-column label/field form holding only the fields for missing options, pre-filled
     * from a default MainConfiguration. The button handlers fill values, and the method returns it
     * once addWindowAndWait returns.
     */
    private Map<String, String> getValuesForOptions(List<String> missingOptions, String absolutePath) {
        Map<String, String> values = new HashMap<>();
        MainConfiguration mc = new MainConfiguration();

        Screen screen;
        try {
            Terminal terminal = new DefaultTerminalFactory().createTerminal();
            screen = new TerminalScreen(terminal);
            screen.startScreen();

            Panel gridPanel = new Panel();
            gridPanel.setLayoutManager(new GridLayout(2));

            // Every text box is 35 columns by one row.
            TerminalSize textBoxSize = new TerminalSize(35, 1);

            TextBox ipAndPortTextBox = null;
            if (missingOptions.contains("ipAndPort")) {
                gridPanel.addComponent(new Label("IP and port"));
                // The default comes from a fresh MainConfiguration, so the user sees the built-in
                // value and can accept it.
                ipAndPortTextBox = new TextBox(textBoxSize, mc.getHostAndPort().toString())
                        .addTo(gridPanel);
            }

            ComboBox<String> useHttpsComboBox = null;
            if (missingOptions.contains("useHttps")) {
                gridPanel.addComponent(new Label("Use HTTPS"));
                useHttpsComboBox = new ComboBox<String>();
                useHttpsComboBox.addItem("yes");
                useHttpsComboBox.addItem("no");
                // Defaults to "no"
                useHttpsComboBox.setSelectedIndex(1);
                gridPanel.addComponent(useHttpsComboBox);
            }

            TextBox mongoClientUriTextBox = null;
            if (missingOptions.contains("mongoClientUri")) {
                gridPanel.addComponent(new Label("Mongo client URI"));
                mongoClientUriTextBox = new TextBox(textBoxSize, mc.getMongoClientUri())
                        .addTo(gridPanel);
            }

            TextBox mongoDatabaseTextBox = null;
            if (missingOptions.contains("mongoDatabase")) {
                gridPanel.addComponent(new Label("Mongo database"));
                mongoDatabaseTextBox = new TextBox(textBoxSize, mc.getMongoDatabase())
                        .addTo(gridPanel);
            }

            Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));

            // Effectively final copies let the Save lambda capture fields that were assigned
            // conditionally; a null copy means that option was not asked.
            TextBox finalIpAndPortTextBox = ipAndPortTextBox;
            TextBox finalMongoClientUriTextBox = mongoClientUriTextBox;
            TextBox finalMongoDatabaseTextBox = mongoDatabaseTextBox;
            ComboBox<String> finalUseHttpsComboBox = useHttpsComboBox;
            // Each check stores its value only if valid and records an error otherwise, so all
            // problems are reported together in one dialog.
            new Button("Save", () -> {
                List<String> errors = new ArrayList<>();

                if (finalIpAndPortTextBox != null) {
                    try {
                        String ipAndPortValue = finalIpAndPortTextBox.getText();
                        // HostAndPort.fromString throws on unparseable text such as a non-numeric
                        // port, and the validator may throw too; both land in the catch. The raw
                        // text, not the parsed value, is stored.
                        new HostAndPortValidator().validate("", HostAndPort.fromString(ipAndPortValue));
                        values.put("ipAndPort", ipAndPortValue);

                    } catch (Exception e) {
                        errors.add("Incorrect value for IP and port.");
                    }
                }

                try {
                    if (finalMongoClientUriTextBox != null) {
                        String mongoClientUriValue = finalMongoClientUriTextBox.getText();
                        new MongoClientUriValidator().validate("", mongoClientUriValue);
                        values.put("mongoClientUri", mongoClientUriValue);
                    }
                } catch (Exception e) {
                    errors.add("Incorrect value for Mongo client URI.");
                }

                try {
                    if (finalMongoDatabaseTextBox != null) {
                        String mongoDatabaseValue = finalMongoDatabaseTextBox.getText();
                        new MongoDatabaseNameValidator().validate("", mongoDatabaseValue);
                        values.put("mongoDatabase", mongoDatabaseValue);
                    }
                } catch (Exception e) {
                    errors.add("Incorrect value for Mongo database.");
                }

                if (!errors.isEmpty()) {
                    // Valid values collected so far are dropped, and the window stays open so the
                    // user can correct the fields and press Save again.
                    values.clear();
                    new MessageDialogBuilder()
                            .setTitle("Errors found!")
                            .setText(StringUtils.join(errors, System.lineSeparator()))
                            .addButton(MessageDialogButton.OK)
                            .build()
                            .showDialog(this.gui);

                } else {
                    // The combo box needs no validation; it is stored only after the other fields
                    // pass, as true for yes and false otherwise.
                    if (finalUseHttpsComboBox != null) {
                        String useHttpsValue = finalUseHttpsComboBox.getSelectedItem();
                        values.put("useHttps", "" + (Objects.equals("yes", useHttpsValue)));
                    }

                    // Closing the window makes addWindowAndWait return, ending the form.
                    closeScreenAndWindow(screen, this.window);
                }

            }).addTo(buttonPanel);
            // Abort always yields an empty map: values are filled only by a Save that also closes
            // the window, and a failed Save clears them.
            new Button("Abort", () -> closeScreenAndWindow(screen, this.window))
                    .addTo(buttonPanel);

            // Three blank cells fill out the two-column grid so the button panel lands in the
            // right-hand column below the fields.
            gridPanel.addComponent(new EmptySpace());
            gridPanel.addComponent(new EmptySpace());
            gridPanel.addComponent(new EmptySpace());
            gridPanel.addComponent(buttonPanel);

            Panel mainPanel = new Panel();
            mainPanel.addComponent(new EmptySpace());
            mainPanel.addComponent(gridPanel);
            mainPanel.addComponent(new EmptySpace());
            mainPanel.addComponent(new Label("[File: " + absolutePath + "]"));
            mainPanel.addComponent(new Label("[For help visit http://www.vendor.example or contact your vendor.]"));

            gridPanel.addComponent(new EmptySpace(new TerminalSize(0, 0)));

            this.window = new BasicWindow("SelleZa® Manager initial configuration wizard");
            window.setHints(Collections.singletonList(Window.Hint.CENTERED));
            window.setComponent(mainPanel);

            // The GUI is created after the window and handlers exist; addWindowAndWait blocks this
            // thread until Save or Abort closes the window.
            this.gui = new MultiWindowTextGUI(screen, new DefaultWindowManager(), new EmptySpace(TextColor.ANSI.BLUE));
            this.gui.addWindowAndWait(window);

        } catch (IOException e) {
            // An IOException while starting the terminal or screen leaves values empty, so the
            // caller reports the file as not updated.
            tellUser("Problem detected when running wizard UI " + e.getMessage());
        }

        return values;
    }

    /*
     * Closes the wizard window and restores the terminal.
     */
    static void closeScreenAndWindow(Screen screen, Window window) {
        try {
            // The window is closed and the screen wiped and repainted before the screen is stopped
            // and closed, and the underlying terminal is cleared last so the form does not stay on
            // the terminal.
            window.close();
            screen.clear();

            screen.refresh(Screen.RefreshType.COMPLETE);

            screen.stopScreen();

            screen.close();

            // The screen built in getValuesForOptions is a TerminalScreen; any other Screen type
            // would fail this cast.
            Terminal terminal = ((TerminalScreen) screen).getTerminal();
            terminal.clearScreen();

            System.out.println();

        } catch (IOException e) {
            // Wrapped unchecked because the callers are button handlers that cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    private void addHeaderToFile(File file) throws IOException {
        Stream<String> lines = Stream.of("This is SelleZa® Manager configuration file.",
                "This file must follow properties format: https://en.wikipedia.org/wiki/.properties.",
                "Run `selleza help` or visit http://www.vendor.example for more help.")
                .map(l -> "# " + escapeUnicode(l));

        // Without append mode this truncates the file, which is only done on a file just created.
        Files.asCharSink(file, StandardCharsets.US_ASCII)
                .writeLines(lines);
    }

    private void tellUser(String what) {
        // All user feedback goes to standard output.
        System.out.println(what);
    }
}
