/*
 * Computes scheduling data for monitoring test instances: when a result's test instance next runs
 * according to its cron frequency, and when that result expires. It also decides whether a test
 * must run now and builds read URIs from configuration. calculateResultNextRunAndExpire is the
 * core, and initNewResultFromTask calls it with the current clock time to set a new
 * ResultBuilder's expiry. mustRunNow compares a stored nextRun against the same Clock. The only
 * shared state is the constant "never" pair returned for unscheduled instances.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonLogic {

    private static final Logger LOG = LoggerFactory.getLogger(FedmonLogic.class);

    /**
     * Immutable pair of expiry and next run time, where expire is null in the shared "never"
     * value.
     */
    public static class NextRunAndExpire {
        private final Timestamp expire, nextRun;

        public NextRunAndExpire(Timestamp expire, Timestamp nextRun) {
            this.expire = expire;
            this.nextRun = nextRun;
        }

        public Timestamp getExpire() {
            return expire;
        }

        public Timestamp getNextRun() {
            return nextRun;
        }
    }

    // nextRun used when a TestInstance is never scheduled
    private static final Timestamp farFuture = new Timestamp(5470023680000L);
    /**
     * Returned for every unscheduled case: no expire, and a nextRun far ahead rather than null.
     */
    private static final NextRunAndExpire never = new NextRunAndExpire(null, farFuture);

    /**
     * Uses the result's created date as the timestamp, so result itself must be non-null.
     */
    public static NextRunAndExpire calculateResultNextRunAndExpire(Result result,
                                                            TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition,
                                                            Date resultReceivedDate) {
        return calculateResultNextRunAndExpire(result.getCreated(),
                testInstance, testInstanceFrequency, testDefinition, resultReceivedDate);
    }

    /**
     * Unscheduled instances get the never pair. Otherwise the result timestamp is checked, the
     * next cron firing after it is found in UTC, and expiry is set to that firing plus twice the
     * test's allowed duration. resultReceivedDate must be non-null because it is dereferenced
     * below.
     */
    public static NextRunAndExpire calculateResultNextRunAndExpire(Date resultTimestamp,
                                                            TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition,
                                                            Date resultReceivedDate) {
        if (testInstance == null) {
            throw new IllegalArgumentException("result TestInstance must be non null");
        }

        if (testDefinition == null) {
            throw new IllegalArgumentException("result TestDefinition must be non null");
        }

        // NULL frequency or missing cron means never:
        // in those cases, simply return the only possible result
        if (testInstanceFrequency == null) {
            LOG.debug("TestInstance has no frequency: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }

        String cronline = testInstanceFrequency.getCron();
        if (cronline == null) {
            LOG.debug("TestInstance frequency has no cron: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }

        final long MINUTE = 60L * 1000L;

        final long PAST_OK = 5 * MINUTE;
        final long FUTURE_OK = 2 * MINUTE;

        // A timestamp is kept only between 5 minutes before and 2 minutes after receipt. For
        // example, if the result is received at 12:00 and was created at 11:54, it is before
        // 11:55, so the computation uses 12:00 instead.
        Date pastDate = new Date(resultReceivedDate.getTime() - PAST_OK);
        Date futureDate = new Date(resultReceivedDate.getTime() + FUTURE_OK);
        if (resultTimestamp == null || resultTimestamp.after(futureDate) || resultTimestamp.before(pastDate)) {
            LOG.warn("Received result has a suspicious date: " + resultTimestamp);
            resultTimestamp = resultReceivedDate; // use the received date instead
        }

        //calculate next run and expire time
        Timestamp nextRunAt;
        // This is checked after the cron null test, so a frequency that has a cron line but is
        // flagged never still yields never.
        if (testInstanceFrequency.isNever()) {
            return never;
        } else {
            //find out when next time this test will run:
            {
                Date nextRun;
                try {
                    CronSequenceGenerator cronSequenceGenerator
                            = new CronSequenceGenerator("0 " + cronline, TimeZone.getTimeZone("UTC"));
                    nextRun = cronSequenceGenerator.next(resultTimestamp);
                } catch (IllegalStateException e) {
                    LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date. (Because this occurs for example for February 31)");
                    return never;
                }

                if (nextRun == null) {
                    LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date.");
                    return never;
                }
                nextRunAt = new Timestamp(nextRun.getTime());
            }
        }

        //set expire to NextRunAt plus two times the testdefinitions' max duration time (at least 10 minutes)

        long timeoutMs = testDefinition.getMaxTestDurationMs();
        // The duration is raised to at least 10 minutes. For example, a 3 minute maximum becomes
        // 10, so expire is nextRun plus 20 minutes. A 30 minute maximum stays as it is, giving
        // nextRun plus 60 minutes.
        if (timeoutMs < 10 * MINUTE) {
            timeoutMs = 10 * MINUTE;
        }
        Timestamp expire = new Timestamp(nextRunAt.getTime() + 2 * timeoutMs);

        return new NextRunAndExpire(expire, nextRunAt);
    }

    public static ResultBuilder initNewResultFromTask(@Nonnull Task task, @Nonnull TestInstance testInstance, @Nullable Frequency testInstanceFrequency, @Nonnull TestDefinition testDefinition) {
        // The same instant serves as both the result time and the receipt time, so the date check
        // always passes and the schedule is computed from now.
        Timestamp now = new Timestamp(Clock.currentTimeMillis());

        NextRunAndExpire nextRunAndExpire = FedmonLogic.calculateResultNextRunAndExpire(now, testInstance, testInstanceFrequency, testDefinition, now);

        // The builder starts with a null id, no second task argument, an empty result map and the
        // computed expire, which is null when never scheduled.
        return new ResultBuilder().setId(null)
                .setTask(task.getId(), null)
                .setCreated(now)
                .setExpire(nextRunAndExpire.getExpire())
                .setResults(new HashMap<>())
                .setTestInstance(testInstance);
    }

    /**
     * The read URI path is the base URL's path, then the object's URL name, then pathEnd.
     */
    public static URIBuilder getFedmonExternalReadUriBuilder(Properties config, Class<? extends JsonLdObjectWithUri> objectClass, String pathEnd) {
        String urlObjectName = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
        // This assert only runs when assertions are enabled.
        assert urlObjectName != null;

        String baseUrl = config.getProperty("fedmon_origins_external_url_read_base");
        if (baseUrl == null)
            throw new RuntimeException("fedmon_origins_external_url_read_base config option not set");
        try {
            URIBuilder builder = new URIBuilder(baseUrl);
            // Wrapping in slashes and collapsing doubles normalizes the base path. An empty path
            // gives "/", and "api" or "/api/" both give "/api/".
            String basePath = ("/" + builder.getPath() + "/").replaceAll("//", "/");
            String fullPath = basePath + urlObjectName + "/" + pathEnd;
            builder.setPath(fullPath);
            return builder;
        } catch (URISyntaxException ex) {
            throw new RuntimeException("Invallid URL in configuration: \"" + baseUrl + "\"", ex);
        }
    }

    public static boolean mustRunNow(TestInstance testInstance, Frequency frequency, TestInstanceStatistics testInstanceStatistics) {
        // A null or false enabled value both mean the test does not run.
        if (testInstance.getEnabled() != Boolean.TRUE)
            return false;
        if (frequency == null)
            return false;
        if (frequency.isNever())
            return false;
        // A run is due only once the stored nextRun is strictly earlier than the current clock
        // time.
        if (testInstanceStatistics.getNextRun() != null) {
            long next = testInstanceStatistics.getNextRun().getTime();
            return (next < Clock.currentTimeMillis());
        } else {
            // if no nextRun timestamp is set, we restart the test
            return true;
        }
    }
}
