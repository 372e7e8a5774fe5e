/*
 * End-to-end tests that start the real MySQL window with TestFX and drive it with key presses and
 * clicks. The mysql command-line client, run as root or as a newly created user, checks what the
 * window did on the server. Each database or user a test creates gets a drop statement queued in
 * drops before or as it is created. Those drops are run as root after every test, so runs leave
 * nothing behind. RUN makes each run's names unique.
 */
package de.garvovio.mysql;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxRobotInterface;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

// Drives the real window against the local server; .ci/run hands root's password in.
@ExtendWith(ApplicationExtension.class)
class MySQLTest {
    /**
     * Is read from the environment once per class; the wrong-password test appends "x" to it.
     */
    private static final String ROOT = System.getenv("MYSQL_ROOT_PASSWORD");
    /**
     * Is the start time in base 36 behind a "t", so names begin with a letter and differ between
     * runs.
     */
    private static final String RUN = "t" + Long.toString(System.currentTimeMillis(), 36);
    /**
     * Holds root SQL statements that cleanUp runs in insertion order after each test.
     */
    private final List<String> drops = new ArrayList<>();
    private Stage stage;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        // Hands the TestFX stage to the application, so stage is the window under test.
        new MySQL().start(stage);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Closes the windows first, then drops; a failing drop fails the test through root's
        // assertion.
        FxToolkit.cleanupStages();
        for (String drop : drops) root(drop);
    }

    // Runs the mysql client; null when it fails.
    private static List<String> mysql(String user, String password, String sql) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("mysql", "-N", "-u", user, "-e", sql).redirectErrorStream(true);
        builder.environment().put("MYSQL_PWD", password);
        Process p = builder.start();
        // All output is read before waitFor, so a full pipe cannot stall the client; stderr is
        // merged into it.
        List<String> out = new String(p.getInputStream().readAllBytes()).lines().toList();
        return p.waitFor() == 0 ? out : null;
    }

    private static List<String> root(String sql) throws Exception {
        List<String> out = mysql("root", ROOT, sql);
        // Uses the statement as the failure message.
        assertNotNull(out, sql);
        return out;
    }

    private String newDatabase(String name) {
        // Doubles backticks so a name such as RUN + "_a`b" still drops as one quoted identifier.
        drops.add("drop database if exists `" + name.replace("`", "``") + "`");
        return name;
    }

    private static boolean disabled(FxRobot robot, String id) {
        return robot.lookup(id).query().isDisabled();
    }

    private static ComboBox<String> databaseName(FxRobot robot) {
        return robot.lookup("#databaseName").queryComboBox();
    }

    // Returns the dialog's text and clicks its OK; the window behind it gets the focus back, as a
    // desktop's window manager would give it.
    private String closeDialog(FxRobot robot) throws Exception {
        // Polls up to ten seconds, since the dialog may appear some time after the triggering key
        // or click.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !robot.lookup(".dialog-pane").queryAll().isEmpty());
        DialogPane dialog = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        // The text is read after the click, from the DialogPane node already held.
        robot.clickOn(dialog.lookupButton(ButtonType.OK)).interact(stage::requestFocus);
        return dialog.getContentText();
    }

    // Clicks the field, empties it and types the text.
    private static FxRobotInterface fill(FxRobot robot, String id, String text) {
        // Ctrl+A then Backspace clears any earlier text; an empty text leaves the field blank.
        return robot.clickOn(id).push(KeyCode.CONTROL, KeyCode.A).type(KeyCode.BACK_SPACE).write(text);
    }

    private static void login(FxRobot robot, String password) {
        fill(robot, "#rootPassword", password).type(KeyCode.ENTER);
    }

    @Test
    void startOpensTitledWindowWithOnlyRootPasswordOpen(FxRobot robot) {
        assertEquals(Messages.RESOURCE_BUNDLE.getString("MySQL.title"), stage.getTitle());
        assertFalse(disabled(robot, "#rootPassword"));
        for (String id : new String[] {"#rootLogin", "#databaseName", "#createDatabase", "#userName", "#userPassword", "#userPassword2", "#hostname", "#createUser"})
            assertTrue(disabled(robot, id), id);
    }

    @Test
    void rootLoginRefusesWrongPasswordAndListsDatabases(FxRobot robot) throws Exception {
        login(robot, ROOT + "x");
        String error = closeDialog(robot);
        // The dialog must start with the dbError message formatted with 1 and an empty string,
        // then carry the client's own error text.
        assertTrue(error.startsWith(MessageFormat.format(Messages.RESOURCE_BUNDLE.getString("MySQL.dbError"), 1, "")), error);
        assertTrue(error.contains("Access denied"), error);
        assertTrue(disabled(robot, "#databaseName"));

        // Through a client that records its arguments, which other local users can read.
        Path args = Files.createTempFile("mysql", "args");
        Path client = Files.writeString(Files.createTempFile("mysql", ".sh"), "#!/bin/sh\necho \"$@\" >> " + args + "\nexec mysql \"$@\"\n");
        client.toFile().setExecutable(true);
        args.toFile().deleteOnExit();
        client.toFile().deleteOnExit();
        // Swaps the application's static command for the recording script; finally restores
        // "mysql" so later tests run the real client.
        Field command = MySQL.class.getDeclaredField("MYSQL_CMD");
        command.setAccessible(true);
        command.set(null, client.toString());
        try {
            login(robot, ROOT);
        } finally {
            command.set(null, "mysql");
        }
        // The password must not appear among the arguments the script logged.
        assertFalse(Files.readString(args).contains(ROOT));
        List<String> databases = root("show databases");
        assertEquals(databases, databaseName(robot).getItems());
        // The expected preselection is blbanking when the server has it, else the first listed
        // database.
        assertEquals(databases.contains("blbanking") ? "blbanking" : databases.get(0), databaseName(robot).getValue());
        assertTrue(disabled(robot, "#rootPassword"));
        assertFalse(disabled(robot, "#databaseName"));
    }

    @Test
    void rootLoginPreselectsBlbanking(FxRobot robot) throws Exception {
        // "a" followed by RUN, which starts with "t", sorts before "blbanking".
        root("create database `" + newDatabase("a" + RUN) + "`"); // listed before blbanking
        // Creates blbanking only when missing, and queues its drop only in that case.
        if (!root("show databases").contains("blbanking")) root("create database " + newDatabase("blbanking"));
        login(robot, ROOT);
        assertEquals("blbanking", databaseName(robot).getValue());
    }

    @Test
    void createDatabaseWithButton(FxRobot robot) throws Exception {
        login(robot, ROOT);
        fill(robot, "#databaseName", "");
        assertTrue(disabled(robot, "#createDatabase"));
        // The server's own mysql schema already exists, so the button stays disabled for it.
        fill(robot, "#databaseName", "mysql");
        assertTrue(disabled(robot, "#createDatabase"));

        // The backtick checks that the application quotes the name it creates.
        String name = newDatabase(RUN + "_a`b");
        fill(robot, "#databaseName", name).clickOn("#createDatabase");
        assertEquals(Messages.RESOURCE_BUNDLE.getString("MySQL.database.created"), closeDialog(robot));
        assertTrue(root("show databases").contains(name));
        // Once created, the name is listed, so the button goes disabled again.
        assertTrue(disabled(robot, "#createDatabase"));
    }

    @Test
    void enterInDatabaseFieldCreatesTypedDatabase(FxRobot robot) throws Exception {
        login(robot, ROOT);
        String name = newDatabase(RUN + "_enter");
        fill(robot, "#databaseName", name).type(KeyCode.ENTER);
        assertEquals(Messages.RESOURCE_BUNDLE.getString("MySQL.database.created"), closeDialog(robot));
        assertTrue(root("show databases").contains(name));

        // Enter on a name that now exists must open no dialog.
        robot.clickOn("#databaseName").type(KeyCode.ENTER);
        assertTrue(robot.lookup(".dialog-pane").queryAll().isEmpty());
    }

    @Test
    void createUserWithAndWithoutHost(FxRobot robot) throws Exception {
        String db = newDatabase(RUN + "_users");
        root("create database `" + db + "`");
        login(robot, ROOT);
        // Runs inside interact because selection changes must happen on the JavaFX thread.
        robot.interact(() -> databaseName(robot).getSelectionModel().select(db));

        // The first account has a quote in its name and host localhost; the second leaves the host
        // empty.
        String[][] accounts = {{RUN + "'q", "localhost"}, {RUN + "_any", ""}};
        for (String[] account : accounts) {
            // An empty host is dropped as '%', the any-host account; queuing before creation
            // cleans up even if the test fails midway.
            drops.add("drop user if exists `" + account[0] + "`@`" + (account[1].isEmpty() ? "%" : account[1]) + "`");
            fill(robot, "#userName", account[0]);
            fill(robot, "#userPassword", "pw-1");
            fill(robot, "#userPassword2", "pw-1");
            fill(robot, "#hostname", account[1]).clickOn("#createUser");
            assertEquals(Messages.RESOURCE_BUNDLE.getString("MySQL.user.created"), closeDialog(robot));
            // Logging in as the new user and seeing db shows it was granted access to that
            // database.
            List<String> seen = mysql(account[0], "pw-1", "show databases");
            assertNotNull(seen, account[0]);
            assertTrue(seen.contains(db), account[0]);
        }
    }

    @Test
    void createUserNeedsMatchingPasswordsAndFocusesFirstEmptyField(FxRobot robot) throws Exception {
        login(robot, ROOT);
        String user = RUN + "_nomatch";
        robot.clickOn("#userName").write(user);
        robot.clickOn("#userPassword").write("pw-1");
        robot.clickOn("#userPassword2").write("pw-2");
        assertTrue(disabled(robot, "#createUser"));
        // Enter with mismatched passwords must create no account.
        robot.type(KeyCode.ENTER);
        assertTrue(root("select user from mysql.user").stream().noneMatch(user::equals));

        // With the second password emptied, Enter in the hostname field moves focus to it.
        fill(robot, "#userPassword2", "").clickOn("#hostname").type(KeyCode.ENTER);
        assertTrue(robot.lookup("#userPassword2").query().isFocused());
        // With both fields empty, focus goes to the user name, the first empty field in form
        // order.
        fill(robot, "#userName", "").clickOn("#hostname").type(KeyCode.ENTER);
        assertTrue(robot.lookup("#userName").query().isFocused());
    }
}
