/*
 * Test helper that opens one JDBI handle on a Dropwizard test application's database and resets
 * that database between tests. The constructor loads a clear script and a fill script as
 * resources, then keeps the handle and its raw JDBC connection, which every other method shares.
 * Schema rebuilds run Liquibase against a migrations changelog, while clearing and filling run the
 * loaded SQL scripts as plain statements. close must come last, since it closes the handle and
 * nulls the connection.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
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

public abstract class AbstractTestPostgresDB {
	
	private static final Logger LOG = LoggerFactory.getLogger(AbstractTestPostgresDB.class);
	
	private Handle handle;
	private Connection con;
	private String clearScript;
	private String fillScript;
	private final String migrationsFile;
	
	/**
	 * The rule's application must already be running, since its JDBI is opened here; any failure,
	 * including a missing script resource, is rethrown as an unchecked exception.
	 */
	public AbstractTestPostgresDB(DropwizardAppRule<? extends AbstractWebApiConfigurationIface> RULE, String migrationsFile,
								  String clearFile, String fillFile, Class resourceBaseClass) {
		this.migrationsFile = migrationsFile;
		assert RULE != null;
		try {
			clearScript = IOUtils.resourceToString(clearFile, resourceBaseClass);
			fillScript = IOUtils.resourceToString(fillFile, resourceBaseClass);
			
			AbstractWebApiApplication app = (AbstractWebApiApplication )RULE.getApplication();
			assert app != null;
			assert app.getJdbi() != null;
			handle = app.getJdbi().open();
			assert handle != null;
			con = handle.getConnection();
			assert con != null;
			assert !con.isClosed();
			// The script methods assert autocommit, so each script commits as soon as it runs.
			assert con.getAutoCommit();
			
		} catch (Exception e) {
			throw new RuntimeException("Exception while setting up test DB helper", e);
		}
	}
	
	public void dropAllTables() throws SQLException {
		try {
			// using Liquibase
			Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
			
			Liquibase liquibase = new Liquibase(migrationsFile, new ClassLoaderResourceAccessor(), database);
			
			liquibase.dropAll();
		} catch (LiquibaseException e) {
			LOG.error("Liquibase failed to drop all tables", e);
			throw new RuntimeException("Liquibase failed to drop all tables", e);
		}
		assert !con.isClosed();
		// Autocommit is forced back to true after Liquibase has used the shared connection,
		// because the script methods assert it.
		con.setAutoCommit(true);
		
	}
	
	public void clearAllTables() throws SQLException {
		assert con != null;
		assert !con.isClosed();
		assert con.getAutoCommit();
		try (Statement stmt = con.createStatement()) {
			stmt.execute(clearScript);
		}
	}
	
	/**
	 * Delegates to the migration, so on a schema emptied by dropAllTables it rebuilds every table
	 * the changelog defines.
	 */
	public void createAllTables() throws SQLException {
		liquibaseUpdate();
	}
	
	public void liquibaseUpdate() throws SQLException {
		try {
			// using Liquibase
			Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
			
			Liquibase liquibase = new Liquibase(migrationsFile, new ClassLoaderResourceAccessor(), database);
			
			liquibase.update("");
		} catch (LiquibaseException e) {
			LOG.error("Liquibase failed to migrate all tables", e);
			throw new RuntimeException("Liquibase failed to migrate all tables", e);
		}
		assert !con.isClosed();
		con.setAutoCommit(true);
	}
	
	public void fillAllTables() throws SQLException {
		assert con != null;
		assert !con.isClosed();
		assert con.getAutoCommit();
		try (Statement stmt = con.createStatement()) {
			stmt.execute(fillScript);
		}
	}
	
	/**
	 * Runs arbitrary SQL on the shared connection; any result is discarded and the Statement is
	 * closed by try-with-resources.
	 */
	public void executeStatement(String statementString) throws SQLException {
		assert con != null;
		assert !con.isClosed();
		assert con.getAutoCommit();
		try (Statement stmt = con.createStatement()) {
			stmt.execute(statementString);
		}
	}
	
	/**
	 * Order matters: drop, then migrate, then fill, because the fill script needs the tables that
	 * the migration creates.
	 */
	public void recreateDB() throws SQLException {
		assert con != null;
		assert !con.isClosed();
		
		dropAllTables();
		createAllTables();
		fillAllTables();
	}
	
	/**
	 * Cheaper reset that keeps the schema: it only works if the tables already exist, for example
	 * after an earlier recreateDB.
	 */
	public void refillDB() throws SQLException {
		assert con != null;
		assert !con.isClosed();
		
		clearAllTables();
		fillAllTables();
	}
	
	/**
	 * Afterwards con is null, so a later call to any helper method fails its assertion or throws a
	 * NullPointerException.
	 */
	public void close() throws SQLException {
		assert handle != null;
		assert con != null;
		
		handle.close();
		handle = null;
		con = null;
		
	}
	
}
