/*
 * Gives tests a direct JDBC connection to the database configured for the Dropwizard app under
 * test, so they can reset its tables between cases. The clear and fill SQL scripts are loaded once
 * as classpath resources next to this class and replayed on demand, with close() ending the
 * connection's use.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.util.IOUtils;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class TestPostgresDB {
    private Connection con;
    private String clearScript;
    private String fillScript;

    /**
     * User, password and URL all come from the rule's data source factory. Any failure wraps into
     * a RuntimeException, so no instance exists without both scripts and an open connection.
     */
    public TestPostgresDB(DropwizardAppRule<JFedRestApiConfiguration> rule){
        assert rule != null;
        try {
            this.clearScript = IOUtils.resourceToString("clear_tables.sql", TestPostgresDB.class);
            this.fillScript = IOUtils.resourceToString("fill_tables.sql", TestPostgresDB.class);
            Properties connectionProps = new Properties();
            connectionProps.put("user", rule.getConfiguration().getDataSourceFactory().getUser());
            connectionProps.put("password", rule.getConfiguration().getDataSourceFactory().getPassword());
            this.con = DriverManager.getConnection(rule.getConfiguration().getDataSourceFactory().getUrl(), connectionProps);
            assert this.con != null;

        } catch (Exception e){
            throw new RuntimeException("Exception while setting up test DB helper", e);
        }
    }

    public void clearAllTables() throws SQLException {
        assert this.con != null;
        // The whole script goes to a single execute call rather than one call per statement.
        try (Statement stmt = this.con.createStatement()) {
            // NOTE: you can use this.clearScript.split(";\n") to get all the separate statements

            stmt.execute(this.clearScript);
        }
    }

    public void fillAllTables() throws SQLException {
        assert this.con != null;
        try (Statement stmt = this.con.createStatement()) {
            // NOTE: you can use this.fillScript.split(";\n") to get all the separate statements

            stmt.execute(this.fillScript);
        }
    }

    public void executeStatement(String statementString) throws SQLException {
        assert this.con != null;
        try (Statement stmt = this.con.createStatement()) {
            stmt.execute(statementString);
        }
    }

    /**
     * Clearing runs before filling so the fill script starts from empty tables.
     */
    public void refillDB() throws SQLException {
        assert this.con != null;
        clearAllTables();
        fillAllTables();
    }

    public void close() throws SQLException {
        assert this.con != null;
        this.con.close();
        // Nulling the field makes later calls fail their assertion when assertions are enabled, so
        // the instance cannot be reused after closing.
        this.con = null;
    }
}
