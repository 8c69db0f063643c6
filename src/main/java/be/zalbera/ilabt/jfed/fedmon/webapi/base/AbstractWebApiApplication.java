package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.lang.reflect.Method;
import java.sql.Connection;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the web API services (Dropwizard + JDBI on PostgreSQL).
 * <p>
 * Adds the {@code db} commands for the Liquibase changelog given to the constructor (e.g. {@code db migrate <yml>}).
 * {@link #run} brings the database up to date with that changelog, builds the DBI and the admin {@link EmailSender},
 * and then registers the DAOs and resources with {@link #initializeDaosAndResources} - unless the subclass overrides
 * {@code run} itself, in which case its own {@code run} (after calling {@code super.run}) registers them, so the
 * resources are registered exactly once either way.
 */
public abstract class AbstractWebApiApplication<Conf extends AbstractWebApiConfiguration<?>> extends Application<Conf> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWebApiApplication.class);

    private final String migrationsFile;
    protected DBI jdbi;
    protected EmailSender emailSender;

    protected AbstractWebApiApplication(String migrationsFile) {
        this.migrationsFile = migrationsFile;
    }

    @Override
    public void initialize(Bootstrap<Conf> bootstrap) {
        bootstrap.addBundle(new MigrationsBundle<Conf>() {
            @Override
            public DataSourceFactory getDataSourceFactory(Conf configuration) {
                return configuration.getDataSourceFactory();
            }

            @Override
            public String getMigrationsFileName() {
                return migrationsFile;
            }
        });
    }

    /** Register the DAOs and resources of the service (called once per run). */
    public abstract void initializeDaosAndResources(Conf configuration, Environment environment, DBI jdbi);

    @Override
    public void run(Conf configuration, Environment environment) {
        // not "postgresql": the DAO tests build a second DBI of that name on the same environment
        jdbi = new DBIFactory().build(environment, configuration.getDataSourceFactory(), "database");
        migrate();
        emailSender = configuration.getAdminEmail() == null ? EmailSender.getNoEmailSender() : new EmailSender(configuration.getAdminEmail());
        if (!subclassOverridesRun())
            initializeDaosAndResources(configuration, environment, jdbi);
    }

    /** Applies the changesets of the migrations file that the database does not have yet. */
    private void migrate() {
        if (getClass().getClassLoader().getResource(migrationsFile) == null) {
            LOG.warn("No Liquibase changelog \"" + migrationsFile + "\" on the classpath: database not migrated");
            return;
        }
        try (Handle handle = jdbi.open()) {
            final Connection con = handle.getConnection();
            final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
            try {
                new Liquibase(migrationsFile, new ClassLoaderResourceAccessor(), database).update("");
            } finally {
                // Liquibase turns auto-commit off; the connection goes back to the pool, where later DAOs expect auto-commit
                con.setAutoCommit(true);
            }
        } catch (Exception e) {
            throw new RuntimeException("Liquibase migration with \"" + migrationsFile + "\" failed", e);
        }
    }

    private boolean subclassOverridesRun() {
        for (Class<?> c = getClass(); c != AbstractWebApiApplication.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals("run") && m.getParameterCount() == 2 && m.getParameterTypes()[1] == Environment.class
                        && !m.isBridge() && Configuration.class.isAssignableFrom(m.getParameterTypes()[0]))
                    return true;
        return false;
    }

    public DBI getJdbi() {
        return jdbi;
    }

    public EmailSender getEmailSender() {
        return emailSender;
    }
}
