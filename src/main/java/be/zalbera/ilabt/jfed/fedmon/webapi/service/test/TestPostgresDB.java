/*
 * Test helper that opens one JDBI handle on the running Dropwizard app's database and resets its
 * schema and data through that handle's JDBC connection. Liquibase builds and drops the schema
 * from migrations.xml, while clearing and filling run SQL scripts loaded from the classpath in the
 * constructor. recreateDB chains drop, create and fill, while refillDB keeps the schema and only
 * clears and refills. Every method shares the one connection, so close must be called last.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.util.IOUtils;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.skife.jdbi.v2.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPostgresDB {

    private static final Logger LOG = LoggerFactory.getLogger(TestPostgresDB.class);

    /**
     * Owns the connection below: closing the handle in close() ends both, so con is never closed
     * separately.
     */
    private Handle handle;
    private Connection con;

    private String dropScript;
    private String clearScript;
    private String fillScript;

    /**
     * Fails fast with a RuntimeException if a script resource is missing or the handle cannot be
     * opened; the assert checks only run when the JVM has assertions enabled.
     */
    public TestPostgresDB(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) {
        assert(RULE!=null);
        try {
            dropScript = IOUtils.resourceToString("drop_tables.sql", TestPostgresDB.class);
            clearScript = IOUtils.resourceToString("clear_tables.sql", TestPostgresDB.class);
            fillScript = IOUtils.resourceToString("fill_tables.sql", TestPostgresDB.class);

            FedmonWebApiServiceApplication app = RULE.getApplication();
            assert(app != null);
            assert(app.getJdbi() != null);
            handle = app.getJdbi().open();
            assert(handle != null);
            con = handle.getConnection();
            assert(con != null);
            assert(!con.isClosed());
            assert(con.getAutoCommit());

        } catch (Exception e) {
            // Wrapped unchecked so callers such as test setup need not declare the checked
            // exceptions.
            throw new RuntimeException("Exception while setting up test DB helper", e);
        }
    }


    /**
     * Wraps the shared connection in a Liquibase Database, so the drop runs on the same session as
     * the later script calls.
     */
    public void dropAllTables() throws SQLException {
        //This does not use drop_tables.sql, it uses liquibase to remove all tables.
        // WARNING: It will drop everything that was created according to liquibase,
        //  other tables probably won't get removed by this.

        Database database = null;
        try {
            database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
            Liquibase liquibase = new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), database);
            liquibase.dropAll();
        } catch (LiquibaseException e) {
            LOG.error("Liquibase failed to drop all tables", e);
            throw new RuntimeException("Liquibase failed to drop all tables", e);
        }
        assert(!con.isClosed());
        // Auto-commit is forced back on because the script methods assert it is enabled before
        // they execute.
        con.setAutoCommit(true);
    }
    public void clearAllTables() throws SQLException {
        assert(con != null);
        assert(!con.isClosed());
        assert(con.getAutoCommit());
        try (Statement stmt = con.createStatement()) {
            // The whole script text goes in one execute call, so the statements in
            // clear_tables.sql run as a single batch on this connection.
            stmt.execute(clearScript);
        }
    }

    /**
     * Creates the schema by running the Liquibase migrations rather than a SQL script.
     */
    public void createAllTables() throws SQLException {
        liquibaseUpdate();
    }

    public void liquibaseUpdate() throws SQLException {
        Database database = null;
        try {
            database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
            Liquibase liquibase = new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), database);
            liquibase.update("");
        } catch (LiquibaseException e) {
            LOG.error("Liquibase failed to migrate all tables", e);
            throw new RuntimeException("Liquibase failed to migrate all tables", e);
        }
        assert(!con.isClosed());
        con.setAutoCommit(true);
    }

    public void fillAllTables() throws SQLException {
        assert(con != null);
        assert(!con.isClosed());
        assert(con.getAutoCommit());
        try (Statement stmt = con.createStatement()) {
            stmt.execute(fillScript);
        }
    }

    /**
     * Runs arbitrary SQL from a test on the shared auto-commit connection; the result of execute
     * is discarded.
     */
    public void executeStatement(String statementString) throws SQLException {
        assert(con != null);
        assert(!con.isClosed());
        assert(con.getAutoCommit());
        try (Statement stmt = con.createStatement()) {
            stmt.execute(statementString);
        }
    }

    /**
     * Order matters: fill needs the tables that create builds, and create starts from the empty
     * schema left by drop.
     */
    public void recreateDB() throws SQLException {
        assert(con != null);
        assert(!con.isClosed());
        dropAllTables();
        createAllTables();
        fillAllTables();
    }
    /**
     * Faster than recreateDB because the schema is kept; it assumes the tables already exist.
     */
    public void refillDB() throws SQLException {
        assert(con != null);
        assert(!con.isClosed());
        clearAllTables();
        fillAllTables();
    }

    /**
     * Nulls both fields, so any later call fails on the null connection; create a new helper to
     * continue.
     */
    public void close() throws SQLException {
        assert(handle != null);
        assert(con != null);
        handle.close();
        handle = null;
        con = null;
    }
}
