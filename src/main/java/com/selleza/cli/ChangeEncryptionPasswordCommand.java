/*
 * Runs an interactive terminal tool that re-encodes every stored secret in MongoDB under a new
 * encryption password, or back to plain text. run loads configuration, applies migrations and
 * reads the "sec_test" value from internal_configs. An empty value means secrets are unencrypted;
 * a non-empty one is an encoded copy of the current password, used to check what the user types.
 * runGui builds the Lanterna form, and each action button starts a daemon worker that validates
 * input, asks for confirmation, closes the form, shows progress and calls convert. The gui and
 * mainWindow fields are shared by the form builder, the workers and closeMainWindow.
 */
package com.selleza.cli;

import com.selleza.app.MongoDriverProvider;
import com.selleza.storage.converters.ActualSecretCodec;
import com.selleza.storage.converters.EncryptionSecretCodec;
import com.selleza.storage.converters.PlainTextSecretCodec;
import com.selleza.storage.entities.Secret;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.collect.ImmutableMap;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AsynchronousTextGUIThread;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LayoutData;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.ProgressBar;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.gui2.Separator;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.Binary;

@Command(
    name = "changeEncryptionPassword",
    description = "Changes password used for encryption of secrets in the database. Exits after change.")
public class ChangeEncryptionPasswordCommand implements Runnable {

    /**
     * Shown by shouldAbortAfterBenchmark when the seeding benchmark fails; the user may still
     * choose Continue.
     */
    private static String SEEDING_TOO_SLOW_MESSAGE = "Internal benchmark detected that encryption is going to be too slow\n"
                                                     + "for practical usage. Please improve getting the entropy, see\n"
                                                     + "https://docs.example/documentation/storing_secrets.html for more help.\n\n"
                                                     + "Aborting is recommended, but you can still continue.";

    /**
     * Shown only when seeding passed but the encryption benchmark failed, so at most one of these
     * two warnings appears per attempt.
     */
    private static String ENCRYPTION_TOO_SLOW_MESSAGE = "Internal benchmark detected that encryption is going to be too slow\n"
                                                        + "for practical usage. Please see\n"
                                                        + "https://docs.example/documentation/storing_secrets.html for more help.\n\n"
                                                        + "Aborting is recommended, but you can still continue.";
    
    @Option(name = {"--config", "-c"},
            description = "Path to custom config file (instead of the default one).")
    private String configFilePath;
    
    /**
     * Assigned in runGui and then used from worker threads for dialogs and window removal, so any
     * method that shows a dialog must run after runGui has set it.
     */
    private MultiWindowTextGUI gui;

    /**
     * The password form; workers close it and wait until it is closed before conversion starts, so
     * it cannot be edited or pressed again while secrets are rewritten.
     */
    private BasicWindow mainWindow;

    /**
     * Sets the LOG_SKIPFILE system property at construction, before run reads configuration or
     * opens the database.
     */
    public ChangeEncryptionPasswordCommand() {
        System.setProperty("LOG_SKIPFILE", "true");
    }

    /**
     * Replaces the check value: deletes one document named sec_test, then inserts a new one with a
     * random UUID id and a creation date, but only when newSecTest is non-empty. Passing null, as
     * the remove path does, leaves no check value, which run later reads as unencrypted.
     */
    private static void updateSecTest(MongoDatabase db, byte[] newSecTest) {
        db.getCollection("internal_configs").deleteOne(new Document("name", "sec_test"));
        if (ArrayUtils.isNotEmpty(newSecTest)) {
            db.getCollection("internal_configs").insertOne(new Document(ImmutableMap.of(
                    "_id", UUID.randomUUID(),
                    "createdAt", new Date(),
                    "name", "sec_test",
                    "value", newSecTest)));
        }
    }

    @Override
    public void run() {
        var mainConfiguration = GeneralActions.readConfiguration(configFilePath, false, null);        
        var client = MongoDriverProvider.getInstance(mainConfiguration);
        // Migrations are applied before internal_configs is read, so the lookup below runs against
        // the migrated collections.
        MongoActions.handleMigrations(mainConfiguration, client, null);
        
        var database = client.getDatabase(mainConfiguration.getMongoDatabase());
        var intConfCol = database.getCollection("internal_configs");
        var secTest = intConfCol.find(Document.parse("{name: {$eq: 'sec_test'}}")).first();
        // An empty array means no password is set; every later branch tests emptiness with
        // ArrayUtils rather than testing for null.
        byte[] secretCheck = new byte[] {};
        if (EncryptionActions.secTestPresent(secTest)) {            
            // These bytes are a password encoded with its own codec;
            // currentPasswordOpensSecuredVault decodes them to verify the typed current password.
            secretCheck = secTest.get("value", Binary.class).getData();
        }    

        runGui(secretCheck, mainConfiguration.getMongoClientUri(), mainConfiguration.getMongoDatabase(), database);
    }

    private void runGui(byte[] secretCheck, String mongoClientUri, String mongoDatabase, MongoDatabase db) {
        try {
            Terminal terminal = new DefaultTerminalFactory().createTerminal();
            Screen screen = new TerminalScreen(terminal);
            screen.startScreen();
            
            
            // Two-column grid with labels on the left and values or inputs on the right;
            // twoColsSpan makes a component fill both columns.
            Panel mainPanel = new Panel(new GridLayout(2));
            GridLayout gridLayout = (GridLayout) mainPanel.getLayoutManager();
            gridLayout.setHorizontalSpacing(3);
            LayoutData twoColsSpan = GridLayout.createHorizontallyFilledLayoutData(2);
            mainPanel.addComponent(new Label("Connected to database:").setLayoutData(twoColsSpan));
            mainPanel.addComponent(new Label("MongoClientURI"));
            mainPanel.addComponent(new Label(mongoClientUri));
            mainPanel.addComponent(new Label("Mongo database"));
            mainPanel.addComponent(new Label(mongoDatabase));
            mainPanel.addComponent(new Label(String.format("Stored secrets and passwords are%s encrypted.", ArrayUtils.isNotEmpty(secretCheck) ? "" : " not"))
                                        .setLayoutData(twoColsSpan));
            mainPanel.addComponent(new Separator(Direction.HORIZONTAL).setLayoutData(twoColsSpan));
            
            // Left null when no password is set; that null lets currentPasswordOpensSecuredVault
            // skip verification.
            TextBox tmpPasswordBox = null;
            mainPanel.addComponent(new Label("Current password"));
            TerminalSize passwordTextBoxSize = new TerminalSize(30, 1);
            if (ArrayUtils.isNotEmpty(secretCheck)) {                
                tmpPasswordBox = new TextBox(passwordTextBoxSize);
                mainPanel.addComponent(tmpPasswordBox);    
                mainPanel.addComponent(new Label("[Current password is needed to open secured vault]").setLayoutData(twoColsSpan));     
            } else {
                mainPanel.addComponent(new Label("[not set]"));
            }
            // Copied into a final local because the action lambdas built below capture it.
            final TextBox currentPasswordBox = tmpPasswordBox;
            mainPanel.addComponent(new Label("New password"));
            final TextBox newPasswordBox = new TextBox(passwordTextBoxSize);
            mainPanel.addComponent(newPasswordBox);
            mainPanel.addComponent(new Label("New password repeated"));
            final TextBox newPasswordRepeatedBox = new TextBox(passwordTextBoxSize);
            mainPanel.addComponent(newPasswordRepeatedBox);
            mainPanel.addComponent(new Label("[New password in case you would like to set it/change it]").setLayoutData(twoColsSpan));

            mainPanel.addComponent(new Separator(Direction.HORIZONTAL).setLayoutData(twoColsSpan));
            // Button handlers run on the GUI thread; each action returns at once after starting
            // its own worker thread.
            Button setNewPasswordButton = new Button("Set new password", 
                    setNewPasswordAction(secretCheck, db, screen, currentPasswordBox, newPasswordBox, newPasswordRepeatedBox));
            Button removePasswordButton = new Button("Remove password",
                    removePasswordAction(secretCheck, db, screen, currentPasswordBox)); 
            Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
            buttonPanel.addComponent(setNewPasswordButton);
            // Remove is offered only when secrets are encrypted, which guarantees
            // currentPasswordBox is non-null inside removePasswordAction.
            if (ArrayUtils.isNotEmpty(secretCheck)) {
                buttonPanel.addComponent(removePasswordButton);            
            }
            Button closeButton = new Button("Close", () -> closeMainWindow(screen));
            buttonPanel.addComponent(closeButton);
            buttonPanel.setLayoutData(GridLayout.createLayoutData(
                    GridLayout.Alignment.CENTER, 
                    GridLayout.Alignment.CENTER, 
                    true, 
                    false, 
                    2, 
                    1));
            mainPanel.addComponent(buttonPanel);

            mainWindow = new BasicWindow("SelleZa® Manager encryption converter");
            mainWindow.setHints(Collections.singletonList(Window.Hint.CENTERED));
            mainWindow.setComponent(mainPanel);
            
            // GUI events are processed on a separate thread started here; addWindowAndWait below
            // blocks the calling thread until mainWindow closes.
            gui = new MultiWindowTextGUI(new SeparateTextGUIThread.Factory(), screen);
            ((AsynchronousTextGUIThread) gui.getGUIThread()).start();

            // The welcome dialog is modal and must be dismissed with OK before the form is shown.
            showWelcomeWindow(mongoClientUri, mongoDatabase);

            gui.addWindowAndWait(mainWindow);
        } catch (IOException ioe) {
            // Terminal or screen failures are printed to standard output rather than thrown out of
            // run.
            tellUser("Problem detected when running converter UI " + ioe.getMessage());
        }
    }

    /**
     * Builds the handler for Remove password. Decoding with the current password and encoding with
     * PlainTextSecretCodec turns every secret back into plain text, and passing null as the new
     * check value deletes sec_test.
     */
    private Runnable removePasswordAction(byte[] secretCheck, MongoDatabase db, Screen screen, final TextBox currentPasswordBox) {
        return () -> {
                // Work runs on its own thread so the GUI thread stays free to draw the progress
                // bar and handle the blocking dialogs while conversion runs.
                Thread thread = new Thread(
                    () -> {                    
                        if (currentPasswordOpensSecuredVault(secretCheck, currentPasswordBox)) {
                            if (userConfirmed(String.format("Passwords and secrets in the DB will be no longer encrypted.%n%nAre you sure?"))) {
                                mainWindow.close();
                                mainWindow.waitUntilClosed();
                                // The total is read once before conversion; the progress updater
                                // stops polling once convertedSoFar reaches it.
                                long totalSecretsCount = EncryptionActions.countAllSecrets(db);
                                var convertedSoFar = new AtomicLong(0L);
                                var progressWindow = createAndStartProgressWindow(totalSecretsCount, convertedSoFar);
                                
                                convert(new EncryptionSecretCodec(currentPasswordBox.getText().toCharArray(), false), 
                                        new PlainTextSecretCodec(),
                                        db,
                                        null,
                                        convertedSoFar);
                                
                                // showFinishWindow blocks until Close is pressed, so the progress
                                // window stays behind it and is removed only afterwards.
                                showFinishWindow(gui, String.format(
                                    "All secrets are not encrypted now.%nPlease remove %s option from configuration.",
                                    "encryptionPassword"));
                                
                                gui.removeWindow(progressWindow);
                            }
                            // Reached once the current password is accepted, whether the user
                            // answered Yes or No, so either answer ends the session.
                            closeMainWindow(screen);                                
                        }
                    }, 
                    "converter-thread"
                );
                // As daemon threads, these workers do not on their own keep the JVM running.
                thread.setDaemon(true);
                thread.start();
            };
    }

    /**
     * Builds the handler for Set new password. The current password is checked before the repeated
     * new password, and because of && a wrong current password skips the second check and its
     * dialog.
     */
    private Runnable setNewPasswordAction(byte[] secretCheck, MongoDatabase db, Screen screen, final TextBox currentPasswordBox,
            final TextBox newPasswordBox, final TextBox newPasswordRepeatedBox) {
        return () -> {
                Thread thread = new Thread(
                    () -> {                    
                        if (currentPasswordOpensSecuredVault(secretCheck, currentPasswordBox) 
                            && newPasswordEnteredTwice(newPasswordBox, newPasswordRepeatedBox)) {
                            if (userConfirmed(String.format("New encryption password will be used%n"
                                    + "to protect secrets in the DB.%n%nAre you sure?"))) {
                                mainWindow.close();
                                mainWindow.waitUntilClosed();
                                // The benchmark runs after the form has closed; if the user picks
                                // Abort, no secret or check value is touched.
                                if (!shouldAbortAfterBenchmark()) {
                                    long totalSecretsCount = EncryptionActions.countAllSecrets(db);
                                    var convertedSoFar = new AtomicLong(0L);
                                    var progressWindow = createAndStartProgressWindow(totalSecretsCount, convertedSoFar);
                                    
                                    ActualSecretCodec currentConverter;
                                    // With no stored check value the secrets are read as plain
                                    // text; otherwise they are decoded with the typed current
                                    // password, already verified above.
                                    if (ArrayUtils.isEmpty(secretCheck)) {
                                        currentConverter = new PlainTextSecretCodec();                                               
                                    } else {
                                        currentConverter = new EncryptionSecretCodec(
                                                currentPasswordBox.getText().toCharArray(), 
                                                false);
                                    }
                                    
                                    var newConverter = new EncryptionSecretCodec(
                                            newPasswordBox.getText().toCharArray(), 
                                            false);
                                               
                                    // The new check value is the new password encoded with its own
                                    // codec, so a later run can verify the password by decoding
                                    // it.
                                    convert(currentConverter, 
                                            newConverter,
                                            db,
                                            newConverter.encode(new Secret(newPasswordBox.getText())),
                                            convertedSoFar);
                                    
                                    showFinishWindow(gui, String.format(
                                            "All secrets are encrypted now.%nPlease add %s option to configuration.", 
                                            "encryptionPassword"));
                                    
                                    gui.removeWindow(progressWindow);
                                }
                                // Sits outside the abort check, so the session also ends when the
                                // user aborted after the benchmark.
                                closeMainWindow(screen);                                
                            }
                        }
                    }, 
                    "converter-thread"
                );
                thread.setDaemon(true);
                thread.start();
            };
    }

    /**
     * Shows a WaitingDialog with a bar from 0 to the secret count (cast to int for ProgressBar)
     * and starts a daemon thread that copies convertedSoFar into the bar every 250 ms. The loop is
     * do-while: with 0 secrets it sets 0, sleeps once and stops; with 500 it keeps polling until
     * the count reaches 500.
     */
    private WaitingDialog createAndStartProgressWindow(long totalSecretsCount, AtomicLong convertedSoFar) {
        Panel progressPanel = new Panel(new LinearLayout(Direction.VERTICAL));
        progressPanel.addComponent(new Label("Conversion in progress. Do not interrupt."));                                    
        ProgressBar progressBar = new ProgressBar(0, (int) totalSecretsCount, 40);                                    
        progressPanel.addComponent(progressBar);
        var progressWindow = WaitingDialog.createDialog("Conversion in progress", "Please do not interrupt");
        progressWindow.setComponent(progressPanel);
        progressWindow.setHints(Collections.singletonList(Window.Hint.CENTERED));
        gui.addWindow(progressWindow);
        Thread progressUpdaterThread = new Thread(
            () -> {
                try {
                    do {
                        // convertedSoFar is written by the converter thread; the AtomicLong makes
                        // its updates visible here without locking.
                        progressBar.setValue(convertedSoFar.intValue());                                      
                        Thread.sleep(250);
                    } while (convertedSoFar.intValue() < totalSecretsCount);
                } catch (InterruptedException ie) {
                    // update interrupted, finish
                }
            },
            "progress-updater"
        );
        progressUpdaterThread.setDaemon(true);
        progressUpdaterThread.start();
        return progressWindow;
    }

    /**
     * Shows a wait dialog while two benchmarks run, seeding first and then encryption, and returns
     * true only if the user pressed Abort on a warning. Example: seeding fails and the user picks
     * Continue; encryption is still measured, but its warning is not shown because seedingOk is
     * false, so the method returns false.
     */
    private boolean shouldAbortAfterBenchmark() {
        var pleaseWaitWindow = WaitingDialog.createDialog("Please wait", "Please wait a few seconds, internal benchmark is performed...   ");
        pleaseWaitWindow.setHints(Collections.singletonList(Window.Hint.CENTERED));
        gui.addWindow(pleaseWaitWindow);
        boolean abort = false;
        
        boolean seedingOk = EncryptionActions.performBenchmark(
                EncryptionActions::benchmarkSeeding, 
                "seeding-tester",
                1000);
        if (!seedingOk) {
            MessageDialogButton selectedButton = MessageDialog.showMessageDialog(gui,
                    "Performance issues detected",
                    SEEDING_TOO_SLOW_MESSAGE,
                    MessageDialogButton.Abort, 
                    MessageDialogButton.Continue);
            abort = selectedButton.equals(MessageDialogButton.Abort);
        }
        
        
        // The encryption benchmark is skipped once the user has chosen to abort.
        if (!abort) {
            boolean encryptionOk = EncryptionActions.performBenchmark(
                    EncryptionActions::benchmarkEncrypting, 
                    "encryption-tester",
                    1000);
            if (seedingOk && !encryptionOk) {
                MessageDialogButton selectedButton = MessageDialog.showMessageDialog(gui,
                        "Performance issues detected",
                        ENCRYPTION_TOO_SLOW_MESSAGE,
                        MessageDialogButton.Abort, 
                        MessageDialogButton.Continue);
                abort = selectedButton.equals(MessageDialogButton.Abort);
            }
        }
        
        // The wait dialog is removed and awaited before returning, so it is gone before the caller
        // adds the progress window.
        gui.removeWindow(pleaseWaitWindow);
        pleaseWaitWindow.close();
        pleaseWaitWindow.waitUntilClosed();
        return abort;
    }

    /**
     * Modal dialog repeating the target database name and client URI so the user can check the
     * target before changing anything.
     */
    private void showWelcomeWindow(String mongoClientUri, String mongoDatabase) {
        String text = String.format("This programme allows updating password used for encrypting passwords and secrets in SelleZa® Manager database."
                + "%nBefore you proceed, please make sure no SelleZa® Manager instance is accessing the DB."
                + "%n%nmongoDatabase=%s%nmongoClientUri=%s%n           ", mongoDatabase, mongoClientUri);
        new MessageDialogBuilder()
                .setTitle("Welcome to encryption password converter")
                .setText(text)
                .addButton(MessageDialogButton.OK)
                .build()
                .showDialog(gui);
    }

    /**
     * Blocks until Close is pressed; the parameter shadows the gui field, and callers pass that
     * same field.
     */
    private void showFinishWindow(MultiWindowTextGUI gui, String message) {
        MessageDialog.showMessageDialog(
                gui,
                "Done",
                message,
                MessageDialogButton.Close);
    }

    /**
     * Closes the screen and window through GenerateConfigCommand, then stops the separate GUI
     * thread started in runGui.
     */
    private void closeMainWindow(Screen screen) {
        GenerateConfigCommand.closeScreenAndWindow(screen, mainWindow);
        ((AsynchronousTextGUIThread) gui.getGUIThread()).stop();
    }

    /**
     * The check value is replaced first, then all secrets are converted from currentConverter's
     * format to newConverter's, with convertedSoFar passed along for the progress bar.
     */
    private void convert(ActualSecretCodec currentConverter, ActualSecretCodec newConverter, MongoDatabase db, byte[] newSecTest, AtomicLong convertedSoFar) {
        updateSecTest(db, newSecTest);            
        EncryptionActions.convertAllSecrets(currentConverter, newConverter, db, convertedSoFar);
    }

    /**
     * Rejects an empty or whitespace-only new password and any mismatch, showing a dialog and
     * returning false. Example: "abc" and "abc " differ and are rejected; "abc" typed twice is
     * accepted.
     */
    private boolean newPasswordEnteredTwice(final TextBox newPasswordBox, final TextBox newPasswordRepeatedBox) {
        if (StringUtils.isBlank(newPasswordBox.getText()) || newPasswordBox.getText() == null
                || !newPasswordBox.getText().equals(newPasswordRepeatedBox.getText())) {
            MessageDialog.showMessageDialog(gui,
                    "New password is incorrect",
                    String.format("New password has to be entered twice, exactly the same.%n"
                            + "Please go back and enter the same new password twice."));
            return false;
        }
        return true;
    }

    /**
     * True only when Yes is the returned button; No or any other result gives false.
     */
    private boolean userConfirmed(String message) {
        return MessageDialogButton.Yes == MessageDialog.showMessageDialog(gui,
                "Are you sure?",
                message,
                MessageDialogButton.Yes, MessageDialogButton.No);
    }

    /**
     * With no current password box there is nothing to verify, so it returns true. Otherwise it
     * decodes the stored check bytes with the typed password; any exception from decode counts as
     * a wrong password, shows a dialog and returns false.
     */
    private boolean currentPasswordOpensSecuredVault(byte[] secretCheck, final TextBox currentPasswordBox) {
        if (currentPasswordBox != null) {
            var currentConverter = new EncryptionSecretCodec(currentPasswordBox.getText().toCharArray(), false);
            try {
                currentConverter.decode(secretCheck);
                return true;
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui,
                        "Incorrect password!",
                        String.format("Current password is incorrect, cannot open secured vault.%n%n"
                                        + "Please go back and enter correct current password."),
                        MessageDialogButton.OK);
                return false;
            }
        }
        return true;
    }

    private void tellUser(String what) {
        System.out.println(what);
    }
}
