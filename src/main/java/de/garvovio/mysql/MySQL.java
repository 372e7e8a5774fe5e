/*
 * Runs a small JavaFX form that logs in to a MySQL server as root, lists and creates databases,
 * and grants a user all rights on one database. Every server action goes through executeCommand,
 * which runs the mysql client as a child process and either returns its output lines or throws
 * DBError with the client's error text. FXMLLoader injects the controls into the @FXML fields and
 * then calls initialize. There, bindings tie each control's disabled state to rootCorrect, the
 * databases set and the text fields, so a successful login has to come before the database and
 * user steps open. Each handler checks its own button's disabled state again before it acts.
 */
package de.garvovio.mysql;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class MySQL extends Application {

    /**
     * The client executable to run. main replaces it with its first argument, so a full path can
     * be given when mysql is not on the search path.
     */
    private static String MYSQL_CMD = "mysql";

    /**
     * Writes stdout and stderr to temporary files rather than pipes, so the child cannot stall on
     * a full pipe buffer while waitFor blocks.
     */
    private static List<String> executeCommand(String rootPassword, String command) throws Exception {
        File errorFile = File.createTempFile("MySQL", "error");
        File outFile = File.createTempFile("MySQL", "out");
        try {
            // The root password travels in mysql's MYSQL_PWD environment variable, which other
            // local users cannot read, unlike the argument list; the command text is passed as one
            // argument with no shell parsing.
            ProcessBuilder builder = new ProcessBuilder(MYSQL_CMD, "-u", "root", "-e", command); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            builder.environment().put("MYSQL_PWD", rootPassword); //$NON-NLS-1$
            // Blocks until the client exits, and the exit code decides which of the two files is
            // read.
            int result = builder.redirectError(  errorFile)
                                .redirectOutput( outFile  )
                                .start()
                                .waitFor();
            // Any nonzero exit code becomes a DBError carrying the whole error file. A rejected
            // root password, for example, ends up as the message that showError displays.
            if (result != 0) {
                String lines = new String(Files.readAllBytes(errorFile.toPath()));
                throw new DBError(result, lines);
            }
            // For "show databases" the first output line is the column header, which onRootLogin
            // drops.
            return Files.readAllLines(outFile.toPath());

        } finally {
            // The temporary files are removed on success and on failure alike. If a delete fails,
            // removal is scheduled for JVM exit instead.
            if (!errorFile.delete())  errorFile.deleteOnExit();
            if (!outFile.delete())    outFile.deleteOnExit();
        }
    }

    // Quotes a database name as a MySQL identifier.
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    // Escapes a value for use inside a single-quoted MySQL string literal.
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Filled by FXMLLoader by matching each field name against an fx:id in the loaded form.
     */
    @FXML
    private PasswordField  rootPassword;
    @FXML
    private ComboBox<String>  databaseName;
    @FXML
    private TextField      userName;
    @FXML
    private PasswordField  userPassword;
    @FXML
    private PasswordField  userPassword2;
    @FXML
    private TextField      hostname;
    @FXML
    private Button         rootLogin;
    @FXML
    private Button         createDatabase;
    @FXML
    private Button         createUser;

    /**
     * Set to true only after "show databases" succeeds in onRootLogin, and never reset. From then
     * on the root password field stays locked and the login button stays disabled.
     */
    private SimpleBooleanProperty rootCorrect = new SimpleBooleanProperty(false);
    /**
     * Names known to exist on the server: filled at login and extended after each create. The
     * createDatabase binding watches this set, so typing an existing name disables the button.
     */
    private ObservableSet<String> databases = FXCollections.observableSet();

    @FXML
    public void initialize() {
        // Login is possible only before a successful login and while some password is typed.
        rootLogin.disableProperty().bind(Bindings.or(rootCorrect, Bindings.isEmpty(rootPassword.textProperty())));
        rootPassword.disableProperty().bind(rootCorrect);
        databaseName.disableProperty().bind(Bindings.not(rootCorrect));

        // Pressing Enter in the combo box editor attempts to create the typed database. The skin
        // takes the Enter key, commits the typed text to the value on its release and hands only
        // that release on to the editor, so the editor never fires an ActionEvent.
        databaseName.getEditor().setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event) { if (event.getCode() == KeyCode.ENTER) onCreateDatabase(new ActionEvent()); }
        });

        // Disabled when the editor text is empty or already names a known database. The computed
        // binding lists the editor text, the value and the set as dependencies, so it re-evaluates
        // on each of them. For example, after a login that listed "test", typing "test" disables
        // the button and "test2" enables it.
        createDatabase.disableProperty().bind(Bindings.or(Bindings.isEmpty(databaseName.getEditor().textProperty()),
                                                          Bindings.createBooleanBinding(new Callable<Boolean>() {
                                                            public Boolean call() throws Exception {
                                                                return databases.contains(databaseName.getEditor().getText());
                                                            }
                                                          }, databaseName.getEditor().textProperty(),
                                                             databaseName.valueProperty(),
                                                             databases
                                                          )
                                         ));

        // The four user fields open only after login and only while a database is selected.
        userName.disableProperty()    .bind(Bindings.or(databaseName.getSelectionModel().selectedItemProperty().isNull(), Bindings.not(rootCorrect)));
        userPassword.disableProperty().bind(Bindings.or(databaseName.getSelectionModel().selectedItemProperty().isNull(), Bindings.not(rootCorrect)));
        userPassword2.disableProperty().bind(Bindings.or(databaseName.getSelectionModel().selectedItemProperty().isNull(), Bindings.not(rootCorrect)));
        hostname.disableProperty()    .bind(Bindings.or(databaseName.getSelectionModel().selectedItemProperty().isNull(), Bindings.not(rootCorrect)));
        // Creating a user needs a name and two passwords that are non-empty and identical. The
        // hostname may stay empty.
        createUser.disableProperty()  .bind(Bindings.or(Bindings.isEmpty(userName.textProperty()),
                                                        Bindings.or(    Bindings.isEmpty(userPassword.textProperty()),
                                                                   Bindings.or(Bindings.isEmpty(userPassword2.textProperty()),
                                                                               Bindings.notEqual(userPassword.textProperty(), userPassword2.textProperty()))
                                                                  )
                                                       ));
        rootPassword.requestFocus();
    }

    /**
     * Runs "show databases" with the typed root password. Its success is the only test that the
     * password is correct.
     */
    public void onRootLogin(ActionEvent event) {
        if (!rootLogin.isDisabled()) {
            try {
                List<String> lst = executeCommand(rootPassword.getText(), "show databases");
                // Drops the header line. The size guard keeps empty output from throwing.
                if (lst.size() > 0) lst.remove(0);
                // The set used by the bindings and the combo box items are filled from the same
                // list.
                databases.clear();
                databases.addAll(lst);
                databaseName.getItems().clear();
                databaseName.getItems().addAll(lst);
                // A database named blbanking is preselected when it exists; otherwise the first
                // listed one is.
                if (databases.contains("blbanking")) {
                    databaseName.getSelectionModel().select("blbanking");
                    userName.requestFocus();
                } else if (databases.size() > 0) {
                    databaseName.getSelectionModel().select(0);
                    userName.requestFocus();
                } else {
                    databaseName.requestFocus();
                }
                // Set last, so an exception anywhere above leaves the login open for another try.
                rootCorrect.set(true);
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
        }
    }

    /**
     * Also called directly by the editor's Enter handler, so this disabled check guards keyboard
     * use too.
     */
    public void onCreateDatabase(ActionEvent event) {
        if (!createDatabase.isDisabled()) {
            try {
                String db = databaseName.getValue();
                executeCommand(rootPassword.getText(), "create database "+quoteIdentifier(db));
                databases.add(db);
                // Adds the name to the items only when it is missing, so the list shows no
                // duplicates.
                if (!databaseName.getItems().contains(db))
                    databaseName.getItems().add(databaseName.getValue());
                Alert alert = new Alert(AlertType.INFORMATION, Messages.getString("MySQL.database.created")); //$NON-NLS-1$
                alert.showAndWait();
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
        }
    }

    /**
     * Builds a grant statement. For example, database shop, user bob, host localhost and password
     * pw give: grant all on `shop`.* to 'bob'@'localhost' identified by 'pw'.
     */
    public void onCreateUser(ActionEvent event) {
        if (!createUser.isDisabled()) {
            try {
                String db       = databaseName.getValue();
                String us       = userName.getText();
                String pw       = userPassword.getText();
                String host     = hostname.getText();
                StringBuilder q = new StringBuilder("grant all on ");  //$NON-NLS-1$
                q.append(quoteIdentifier(db)).append(".* to '");  //$NON-NLS-1$
                q.append(escapeLiteral(us));
                // With no host, the account is written as the quoted user alone and the server's
                // default host part applies.
                if (host != null && host.length() > 0) {
                    q.append("'@'");  //$NON-NLS-1$
                    q.append(escapeLiteral(host));
                }
                q.append("' identified by '");  //$NON-NLS-1$
                q.append(escapeLiteral(pw));
                q.append("'");  //$NON-NLS-1$
                executeCommand(rootPassword.getText(), q.toString());
                Alert alert = new Alert(AlertType.INFORMATION, Messages.getString("MySQL.user.created")); //$NON-NLS-1$
                alert.showAndWait();
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
        } else if (userName.getText().isEmpty()) {
            userName.requestFocus();
        } else if (userPassword.getText().isEmpty()) {
            userPassword.requestFocus();
        } else if (userPassword2.getText().isEmpty()) {
            userPassword2.requestFocus();
        }
    }

    /**
     * The dialog is resizable, so long client error text can be read by enlarging it.
     */
    private void showError(Exception e) {
        String msg = e.getMessage();
        Alert alert = new Alert(AlertType.ERROR);
        alert.setContentText(msg);
        alert.setResizable(true);
        alert.showAndWait();
    }

    /**
     * Only the first argument is read here, but all arguments still go to launch.
     */
    public static void main(String[] args) {
        if (args != null && args.length >= 1) {
            MYSQL_CMD = args[0];
        }
        Application.launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Passing the bundle lets the form resolve its %key texts from the same messages file.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("mysql.fxml"), Messages.RESOURCE_BUNDLE); //$NON-NLS-1$
        Pane pane = loader.load();

        primaryStage.setTitle(Messages.getString("MySQL.title")); //$NON-NLS-1$
        primaryStage.setScene(new Scene(pane));
        primaryStage.show();
    }

    /**
     * Keeps the client's exit code and error text. Its message is the MySQL.dbError pattern filled
     * with both values, and showError displays that message.
     */
    private static class DBError extends Exception {
        private static final long serialVersionUID = 1L;
        private int returnCode;
        private String stdErr;
        @SuppressWarnings("nls")
        public DBError(int returnCode, String stdErr) {
            super(MessageFormat.format(Messages.getString("MySQL.dbError"), returnCode, stdErr));
            this.returnCode = returnCode;
            this.stdErr = stdErr;
        }
    }
}
