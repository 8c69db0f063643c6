package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for scheduling results: the next run and expire time of a Result, a fresh Result
 * for a Task, and read URIs for API objects.
 */
public class FedmonLogic {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonLogic.class);

    /**
     * Immutable pair returned by calculateResultNextRunAndExpire; a null expire means the result
     * does not expire.
     */
    public static class NextRunAndExpire {
        private final Timestamp expire;
        private final Timestamp nextRun;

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

    /**
     * Used as the next run of the shared "never" value, so callers that always read a next run get
     * a non-null timestamp.
     */
    private static final Timestamp farFuture = new Timestamp(5470023680000L);

    /**
     * Shared answer for "no schedule": no expire and a next run at farFuture. Every early return
     * hands out this same instance.
     */
    private static final NextRunAndExpire never = new NextRunAndExpire(null, farFuture);

    /**
     * function to get the expire date of the Result, and for when the next run is.
     * parameter types are POJOs
     * @param result    required
     * @param testInstance  required
     * @param testDefinition    required
     * @param resultReceivedDate    required
     * @return the next run and expire; no expire if the TestInstance has no frequency or cron
     */
    public static FedmonLogic.NextRunAndExpire calculateResultNextRunAndExpire(final Result result,
                                                                        final TestInstance testInstance,
                                                                        final TestDefinition testDefinition,
                                                                        final Date resultReceivedDate) {
        // Only the result's created time is used here. A null result throws NullPointerException,
        // but a null created time falls back to resultReceivedDate in the overload.
        return calculateResultNextRunAndExpire(
                result.getCreated(),
                testInstance,
                testDefinition,
                resultReceivedDate);
    }


    /**
     * function to get the expire date of the Result, and for when the next run is.
     * @param resultTimestamp    can be null or strange value
     * @param testInstance  required
     * @param testDefinition    required
     * @param resultReceivedDate    required. this is used in case resultTimestamp is null or strange, in which case resultReceivedDate is used
     * @return the next run and expire; no expire if the TestInstance has no frequency or cron
     */
    public static FedmonLogic.NextRunAndExpire calculateResultNextRunAndExpire(Date resultTimestamp,
                                                                        final TestInstance testInstance,
                                                                        final TestDefinition testDefinition,
                                                                        final Date resultReceivedDate) {
        // Both are dereferenced below, so fail early with a clear message instead of a
        // NullPointerException later.
        if (testInstance == null) {
            throw new IllegalArgumentException("result TestInstance must be non null");
        }
        if (testDefinition == null) {
            throw new IllegalArgumentException("result TestDefinition must be non null");
        }

        Frequency frequency = testInstance.getFrequency();

        if (frequency == null) {
            LOG.debug("TestInstance has no frequency: will assume no nextRun and no expire. ti="+testInstance.getName()+" id="+testInstance.getId());
            return never;
        }

        String cronline = frequency.getCron();
        if(cronline==null) {
            LOG.debug("TestInstance frequency has no cron: will assume no nextRun and no expire. ti="+testInstance.getName()+" id="+testInstance.getId());
            return never;
        }

        // Accepted window for the sender's timestamp is 5 minutes before to 2 minutes after
        // receipt. Example: received at 12:00:00 accepts 11:55:00 to 12:02:00, ends included,
        // since after and before are strict.
        Date pastDate = new Date(resultReceivedDate.getTime() - (5*60*1000));//subtract 5 minutes
        Date futureDate = new Date(resultReceivedDate.getTime() + (2*60*1000));//add 2 minutes

        //if the result has a timestamp that is suspiciously a lot different from actual time: fall back to resultReceivedDate
        if (resultTimestamp == null || resultTimestamp.after(futureDate) || resultTimestamp.before(pastDate)) {
            // Null lands here too, so the log shows "null".
            LOG.warn("Received result has a suspicious date: "+resultTimestamp);
            //so we throw away the given time since it is suspicious and use received time instead
            resultTimestamp = resultReceivedDate;
        }

        Date nextRun;

        // Checked before building the generator, so this expression never reaches the catch below.
        // Surrounding whitespace is ignored here.
        if (cronline.trim().equals("3 3 31 2 0")) {
            //this cron expression (February 31) never runs: skip it here instead of relying on
            //the IllegalStateException that CronSequenceGenerator throws for it
            return never;
        }

        try {
            //be aware that Spring's CronSequenceGenerator uses a 6 column cron format: we have 5 column here, so we add a 0 column
            CronSequenceGenerator cronSequenceGenerator = new CronSequenceGenerator("0 " + cronline, TimeZone.getTimeZone("UTC"));
            nextRun = cronSequenceGenerator.next(resultTimestamp);
        } catch (IllegalStateException e) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date. (Because this occurs for example for February 31)");
            return never;
        }

        // A null next run is treated like an expression with no future date.
        if (nextRun == null) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date.");
            return never;
        }

        // The expire allows two test durations after the next run, with at least 10 minutes per
        // duration. Example: 3 minutes is raised to 10, giving nextRun + 20 min; 30 minutes gives
        // nextRun + 60 min. Zero and negative values are raised too.
        long timeoutMs = testDefinition.getMaxTestDurationMs();

        if (timeoutMs < 10 * 60 * 1000) {
            //mininum timeout is 10 minutes
            timeoutMs = 10 * 60 * 1000;
        }
        Timestamp expire = new Timestamp(nextRun.getTime() + 2 * timeoutMs);  //NextRun + 2*TestDefinition timeout

        // Converts nextRun to a Timestamp, the type both fields of the pair use.
        return new NextRunAndExpire(expire, new Timestamp(nextRun.getTime()));
    }

    /**
     * initialize a new Result based on a Task, before the test has finished.
     * @param task required
     * @param testInstance  required
     * @param testDefinition    required
     * @return initialized Result
     */
    public static Result initNewResultFromTask(@Nonnull Task task,
                                               @Nonnull TestInstance testInstance,
                                               @Nonnull TestDefinition testDefinition) {
        // The same instant is passed as result time and received time, so the suspicious-date
        // fallback never applies here.
        Timestamp now = new Timestamp(Clock.currentTimeMillis());

        NextRunAndExpire nextRunAndExpire = calculateResultNextRunAndExpire(
                now, //resultTimestamp
                testInstance,
                testDefinition,
                now //resultReceivedDate
        );

        // expire is null when the instance has no frequency or cron. subresults gets a mutable map
        // so addSubResult can fill it while the test runs.
        return new Result(
                null, //id
                task.getId(), //taskId
                now, //created
                nextRunAndExpire.getExpire(), //expire
                null, //logFile
                null, //logUrl
                null, //summary
                new HashMap<>(), //subresults
                testInstance.getId(),
                testDefinition.getId(),
                testInstance.getTestVersion(),
                testInstance.getName(),
                testInstance.getEnabled()
        );
    }

    public static URIBuilder getFedmonExternalReadUriBuilder(Properties config, FedmonApiObject objectName, String pathEnd) {
        String urlObjectName = objectName.getUrlName();
        // Asserts only run with -ea; otherwise a null name would end up as the text "null" in the
        // path.
        assert(urlObjectName != null);

        String baseUrl = config.getProperty("fedmon_origins_external_url_read_base");
        // A missing base URL is a configuration error, reported as an unchecked exception.
        if (baseUrl == null) {
            throw new RuntimeException("fedmon_origins_external_url_read_base config option not set");
        }
        try {
            URIBuilder builder = new URIBuilder(baseUrl);

            String basePath = ("/" + builder.getPath() + "/" ).replaceAll("//", "/");
            String fullPath = basePath + urlObjectName + "/" + pathEnd;
            builder.setPath(fullPath);

            return builder;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invallid URL in configuration: \""+baseUrl+"\"", e);
        }
    }
}
