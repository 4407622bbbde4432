/*
 * Runs UpdateDatabaseSql against live databases, with URL, user and password read from
 * res/uas4SqlUpdate.properties in the constructor. Each test first drops db_version, so the
 * updater finds no version table and starts from version 0. One test runs both suite databases
 * with the Launcher's settings; the other uses scripts written to a temp folder to show where a
 * failing or missing script stops the run.
 */
package com.melnorix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.elneza.launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnorix.util.Database;

class UpdateDatabaseSqlTest {

    private final Properties settings = new Properties();

    UpdateDatabaseSqlTest() throws Exception {
        try (FileInputStream in = new FileInputStream("res/uas4SqlUpdate.properties")) {
            settings.load(in);
        }
    }

    @Test
    void bothDatabasesReachAppVersionOnceAndStayThere() throws Exception {
        for (Database db : Database.values()) {
            dropVersionTable(db.getName());
            Launcher.initDatabaseProperties().executeUpdateIfNeeded(db.getName());
            // Exactly one row, 1, is expected after the first run.
            assertEquals(List.of(1), versions(db.getName()));
            // The second run must find version 1 already recorded and add no row.
            Launcher.initDatabaseProperties().executeUpdateIfNeeded(db.getName());
            assertEquals(List.of(1), versions(db.getName()));
        }
    }

    @Test
    void aFailingOrMissingScriptStopsTheUpdateAtTheVersionBeforeIt(@TempDir File sql) throws Exception {
        String name = Database.ASSETEMPTYDEMO.getName();
        dropVersionTable(name);
        // Script 1 creates db_version, which the updater's insert after each script needs.
        write(sql, "1.sql", "CREATE TABLE db_version (version INT NOT NULL);\n");
        // Splitting on ';' gives SELECT 1, the failing SELECT and a blank tail that is skipped;
        // the failure keeps 2 from being recorded.
        write(sql, "2.sql", "SELECT 1;\nSELECT no_such_column FROM db_version;\n");
        // With version 3 wanted, script 1 runs and is recorded, then script 2 fails and ends the
        // run; 3.sql is never reached.
        update(3, sql, name);
        assertEquals(List.of(1), versions(name));

        write(sql, "2.sql", "SELECT 1;\n");
        // This run starts at 1, runs and records 2, then stops because 3.sql does not exist.
        update(3, sql, name);
        assertEquals(List.of(1, 2), versions(name));
    }

    private void update(int appVersion, File sql, String name) {
        // Same connection settings as the helpers below, with only the version and script folder
        // chosen by the test.
        new UpdateDatabaseSql(appVersion, sql.getPath(), settings.getProperty("databaseUrl"),
                settings.getProperty("databaseUser"), settings.getProperty("databasePassword")).executeUpdateIfNeeded(name);
    }

    private Connection connect(String name) throws Exception {
        // The database name is appended to the URL, as the updater does.
        return DriverManager.getConnection(settings.getProperty("databaseUrl") + name,
                settings.getProperty("databaseUser"), settings.getProperty("databasePassword"));
    }

    private void dropVersionTable(String name) throws Exception {
        try (Connection con = connect(name); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS db_version");
        }
    }

    private List<Integer> versions(String name) throws Exception {
        List<Integer> versions = new ArrayList<Integer>();
        try (Connection con = connect(name); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT version FROM db_version ORDER BY version")) {
            while (rs.next()) {
                versions.add(rs.getInt(1));
            }
        }
        return versions;
    }

    private static void write(File dir, String file, String text) throws Exception {
        Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
