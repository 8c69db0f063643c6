package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import java.time.Instant;
import java.util.Date;

/**
 * One line of the jFed log included in a bug report. A report gives its time as a date ("datetime") or as
 * milliseconds since the epoch ("time"); both set the same moment. The getters are the properties the log table and
 * list show.
 */
public class LogLine {
    private Instant time;
    private String level;
    private String threadName;
    private String className;
    private String message;
    private String exception;

    public Date getDateTime() {
        return time == null ? null : Date.from(time);
    }

    public void setDateTime(Date dateTime) {
        this.time = dateTime == null ? null : dateTime.toInstant();
    }

    public Instant getTime() {
        return time;
    }

    public void setTime(long timeMs) {
        this.time = Instant.ofEpochMilli(timeMs);
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
