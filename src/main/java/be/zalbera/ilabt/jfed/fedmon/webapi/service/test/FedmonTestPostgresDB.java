/*
 * Points the shared PostgreSQL test helper at the Fedmon migration, table clearing and table
 * filling scripts, using the database settings of the given running application rule.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.test.AbstractTestPostgresDB;

import io.dropwizard.testing.junit.DropwizardAppRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonTestPostgresDB extends AbstractTestPostgresDB {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonTestPostgresDB.class);

    public FedmonTestPostgresDB(DropwizardAppRule<? extends AbstractWebApiConfigurationIface> RULE) {
        // The raw cast drops the wildcard so the rule fits the superclass parameter; the three
        // script names and this class are passed straight to AbstractTestPostgresDB.
        super((DropwizardAppRule) RULE, "migrations.xml", "clear_tables.sql", "fill_tables.sql", FedmonTestPostgresDB.class);
    }
}
