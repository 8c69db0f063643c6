/*
 * Gathers the fields of a LogLineDD in mutable form and builds the record with create. The fields
 * can come from an existing record, from individual setters, or directly from a logback
 * ILoggingEvent. A single static ThrowableProxyConverter, set up once when the class loads, turns
 * an event's throwable into text. createAll converts a list of builders, which
 * ServerResourceMethodDDBuilder uses for its log lines.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogLineDDBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(LogLineDDBuilder.class);

    private String level;
    private Timestamp date;
    private String thread;
    private String loggerName;
    private String message;
    private String stacktrace;

    public LogLineDDBuilder() {
    }

    public LogLineDDBuilder(LogLineDD orig) {
        this.level = orig.getLevel();
        this.date = orig.getDate();
        this.thread = orig.getThread();
        this.loggerName = orig.getLoggerName();
        this.message = orig.getMessage();
        this.stacktrace = orig.getStacktrace();
    }

    // renders the full stack trace of a logging event's throwable
    private static final ThrowableProxyConverter converter;
    static {
        converter = new ThrowableProxyConverter();
        // The "full" option asks for every stack frame. start must run before convert is used, and
        // because the converter is static, every builder shares this one instance.
        converter.setOptionList(Arrays.asList("full"));
        converter.start();
    }

    public LogLineDDBuilder(ILoggingEvent loggingEvent) {
        // The level is stored in its string form, for example "INFO", and stays null when the
        // event has none.
        this.level = loggingEvent.getLevel() == null ? null : loggingEvent.getLevel() + "";
        this.date = new Timestamp(loggingEvent.getTimeStamp());
        this.thread = loggingEvent.getThreadName();
        this.loggerName = loggingEvent.getLoggerName();
        // The formatted message already has its arguments filled in, so "x={}" logged with 5
        // becomes "x=5".
        this.message = loggingEvent.getFormattedMessage();
        // Only events that carry a throwable get a stacktrace. The rest keep null, so the key is
        // omitted from the JSON.
        if (loggingEvent.getThrowableProxy() != null) {
            this.stacktrace = converter.convert(loggingEvent);
        } else {
            this.stacktrace = null;
        }
    }

    public LogLineDDBuilder setLevel(String level) {
        this.level = level;
        return this;
    }

    public LogLineDDBuilder setDate(Timestamp date) {
        this.date = date;
        return this;
    }

    public LogLineDDBuilder setThread(String thread) {
        this.thread = thread;
        return this;
    }

    public LogLineDDBuilder setLoggerName(String loggerName) {
        this.loggerName = loggerName;
        return this;
    }

    public LogLineDDBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public LogLineDDBuilder setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
        return this;
    }

    public LogLineDD create() {
        return new LogLineDD(level, date, thread, loggerName, message, stacktrace);
    }

    /**
     * Returns null for null input. Otherwise it returns one record per builder, in the same order,
     * and an empty list gives an empty result.
     */
    public static List<LogLineDD> createAll(@Nullable List<LogLineDDBuilder> builders) {
        if (builders == null) {
            return null;
        }
        List<LogLineDD> res = new ArrayList<>();
        for (LogLineDDBuilder b : builders) {
            res.add(b.create());
        }
        return res;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes a freshly created LogLineDD, so the text matches what create returns now.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.create());
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
