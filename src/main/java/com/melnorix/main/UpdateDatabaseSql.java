package com.melnorix.main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Brings a database up to the application's version: for each version v above the one the
 * database is at, the script <sqlPath>/<v>.sql is run and v is recorded in the version table,
 * which update script 1 creates.
 */
public class UpdateDatabaseSql {

    /**
     * Error code the driver gives when db_version does not exist yet; readVersion then takes the
     * database to be at version 0, so script 1 runs first.
     */
    private static final int ER_NO_SUCH_TABLE = 1146;

    /**
     * Integer, not int, so that null can mark an updater built with no settings.
     */
    private Integer appVersion;
    private String sqlPath;
    private String databaseUrl;
    private String databaseUser;
    private String databasePassword;

    /** Holds no settings: executeUpdateIfNeeded then updates nothing. */
    public UpdateDatabaseSql() {
    }

    public UpdateDatabaseSql(int appVersion, String sqlPath, String databaseUrl, String databaseUser,
            String databasePassword) {
        this.appVersion = appVersion;
        this.sqlPath = sqlPath;
        this.databaseUrl = databaseUrl;
        this.databaseUser = databaseUser;
        this.databasePassword = databasePassword;
    }

    /**
     * Failures are printed, never thrown, so a caller cannot tell from the call whether the
     * database reached appVersion.
     */
    public void executeUpdateIfNeeded(String databaseName) {
        if (appVersion == null) {
            System.err.println("No database update settings: " + databaseName + " is not updated.");
            return;
        }
        int version = 0;
        // The name is appended to databaseUrl as it stands, so the URL must end where a database
        // name can follow.
        try (Connection con = DriverManager.getConnection(databaseUrl + databaseName, databaseUser, databasePassword)) {
            version = readVersion(con);
            // Stops at the first missing or failing script, so the version recorded is the last one
            // whose script ran.
            while (version < appVersion) {
                File script = new File(sqlPath, (version + 1) + ".sql");
                runScript(con, script);
                // With JDBC's default auto-commit, a script that fails midway keeps the statements
                // it already ran, and the next run repeats the whole script.
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO db_version (version) VALUES (?)")) {
                    ps.setInt(1, version + 1);
                    ps.executeUpdate();
                }
                // Counted only after its row is stored, so the error message names the last
                // version recorded.
                version++;
                System.out.println(databaseName + " updated to version " + version + " with " + script);
            }
        } catch (IOException | SQLException e) {
            System.err.println("The update of " + databaseName + " stopped at version " + version + ": " + e);
        }
    }

    /**
     * An empty table gives MAX(version) as SQL NULL, which getInt reads as 0.
     */
    private int readVersion(Connection con) throws SQLException {
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT MAX(version) FROM db_version")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            if (e.getErrorCode() != ER_NO_SUCH_TABLE) {
                throw e;
            }
            return 0;
        }
    }

    private void runScript(Connection con, File script) throws IOException, SQLException {
        String sql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        try (Statement st = con.createStatement()) {
            // Splits on every ';', including one inside a string literal or a comment. The blank
            // piece after the last ';' is skipped.
            for (String statement : sql.split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }
}
