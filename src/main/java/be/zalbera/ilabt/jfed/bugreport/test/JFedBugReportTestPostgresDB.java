/*
 * Sets up the Postgres test database for the bug-report web API by giving the shared base class
 * the application rule, a migrations file, a table-clearing SQL script, a table-filling SQL script
 * and this class.
 */
package be.zalbera.ilabt.jfed.bugreport.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.test.AbstractTestPostgresDB;

import io.dropwizard.testing.junit.DropwizardAppRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedBugReportTestPostgresDB extends AbstractTestPostgresDB {
	private static final Logger LOG = LoggerFactory.getLogger(JFedBugReportTestPostgresDB.class);
	
	public JFedBugReportTestPostgresDB(DropwizardAppRule<? extends AbstractWebApiConfigurationIface> rule) {
		super((DropwizardAppRule) rule, "jfed-bugreport-migrations.xml", "clear_tables_jfed_bugreport.sql", "fill_tables_jfed_bugreport.sql", JFedBugReportTestPostgresDB.class);
	}
}
