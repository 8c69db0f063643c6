package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Reads a stream (e.g. the output of a remote command) line by line on its own thread, until its end: each line
 * goes to the slf4j log at the given level (with a prefix) and, if given, to a live log; the live log is ended
 * when the stream ends.
 */
public class InputStreamToLogsThread extends Thread {
    private final InputStream in;
    private final Logger log;
    private final Level level;
    private final String prefix;
    @Nullable
    private final LimitedLiveLog liveLog;

    public InputStreamToLogsThread(@Nonnull InputStream in, @Nonnull Logger log, @Nonnull Level level, @Nonnull String prefix, @Nullable LimitedLiveLog liveLog) {
        super("InputStreamToLogs-" + prefix.trim());
        setDaemon(true);
        this.in = in;
        this.log = log;
        this.level = level;
        this.prefix = prefix;
        this.liveLog = liveLog;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logLine(prefix + line);
                if (liveLog != null)
                    liveLog.append(line + "\n");
            }
        } catch (IOException e) {
            log.debug(prefix + "stream closed: " + e.getMessage());
        } finally {
            if (liveLog != null)
                liveLog.end();
        }
    }

    private void logLine(String line) {
        switch (level) {
            case ERROR: log.error(line); break;
            case WARN: log.warn(line); break;
            case INFO: log.info(line); break;
            case DEBUG: log.debug(line); break;
            default: log.trace(line);
        }
    }
}
