/*
 * Test helper that reaches the database named in the rule's data source settings through plain
 * JDBC, opening a new connection for each operation and closing it in a finally block. The clear
 * and fill SQL scripts are read once from the classpath in the constructor. Liquibase with
 * jfed-restapi-migrations.xml drops the schema objects or applies the migrations.
 * SpeaksForCredentialDaoTest uses it in the order drop, sync, then refill before each test.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.util.IOUtils;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestDB {
    private static final Logger LOG = LoggerFactory.getLogger(TestDB.class);

    private final DropwizardAppRule<JFedRestApiConfiguration> rule;

    /**
     * Each script is passed whole to a single Statement.execute call.
     */
    private String clearScript;
    private String fillScript;

    public TestDB(DropwizardAppRule<JFedRestApiConfiguration> rule) {
        this.rule = rule;
        // The assert only runs with assertions enabled; otherwise a null rule surfaces later as a
        // wrapped exception from setupConnection.
        assert rule != null;

        try {
            clearScript = IOUtils.resourceToString("clear_tables.sql", TestDB.class);
            fillScript = IOUtils.resourceToString("fill_tables.sql", TestDB.class);
        } catch (Exception e) {
            throw new RuntimeException("Exception while loading DB scrips", e);
        }
    }

    /**
     * User, password and URL are read from the rule's configuration on every call. The caller owns
     * the returned connection and must close it, and any failure is rethrown unchecked.
     */
    private Connection setupConnection() {
        try {
            Properties connectionProps = new Properties();
            connectionProps.put("user", rule.getConfiguration().getDataSourceFactory().getUser());
            connectionProps.put("password", rule.getConfiguration().getDataSourceFactory().getPassword());
            Connection con = DriverManager.getConnection(rule.getConfiguration().getDataSourceFactory().getUrl(), connectionProps);
            assert con != null;
            return con;
        } catch (Exception e) {
            throw new RuntimeException("Exception while setting up test DB helper", e);
        }
    }

    public void clearAllTables() throws SQLException {
        Connection con = setupConnection();
        try {
            final Statement stmt = con.createStatement();
            stmt.execute(clearScript);
            stmt.close();
        } finally {
            con.close();
        }
    }

    public void dropAllTables() throws SQLException {
        Connection con = setupConnection();
        Database database = null;
        try {
            // Liquibase chooses its database implementation from the JDBC connection.
            database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            Liquibase liquibase = new Liquibase("jfed-restapi-migrations.xml", new ClassLoaderResourceAccessor(), database);
            // Everything in the connected schema is removed, so a later syncTableStructure
            // rebuilds it from the changelog alone.
            liquibase.dropAll();
        } catch (LiquibaseException e) {
            LOG.error("Liquibase failed", e);
            throw new RuntimeException("Liquibase failed", e);
        } finally {
            con.close();
        }
    }

    /**
     * Order matters: the sync runs against an empty schema, so the structure comes only from
     * jfed-restapi-migrations.xml.
     */
    public void recreateTableStructure() throws SQLException {
        dropAllTables();
        syncTableStructure();
    }

    public void syncTableStructure() throws SQLException {
        Connection con = setupConnection();
        Database database = null;
        try {
            database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            Liquibase liquibase = new Liquibase("jfed-restapi-migrations.xml", new ClassLoaderResourceAccessor(), database);
            // The empty string passes no context filter to the update.
            liquibase.update("");
        } catch (LiquibaseException e) {
            LOG.error("Liquibase failed", e);
            throw new RuntimeException("Liquibase failed", e);
        } finally {
            con.close();
        }
    }

    public void fillAllTables() throws SQLException {
        Connection con = setupConnection();
        try {
            final Statement stmt = con.createStatement();
            stmt.execute(fillScript);
            stmt.close();
        } finally {
            con.close();
        }
    }

    /**
     * Runs any SQL the caller gives on its own short-lived connection.
     */
    public void executeStatement(String statementString) throws SQLException {
        Connection con = setupConnection();
        try {
            final Statement stmt = con.createStatement();
            stmt.execute(statementString);
            stmt.close();
        } finally {
            con.close();
        }
    }

    public void refillDB() throws SQLException {
        // Clearing first means the fill script runs on whatever clear_tables.sql leaves, so
        // repeated calls start from the same data.
        clearAllTables();
        fillAllTables();
    }

}
