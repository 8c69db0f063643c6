package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Logs of test runs: their fields, and their content (bytes, appended to while a test runs).
 */
public class LogDao {
    private static final String COLUMNS = "id, name, task_id, result_id, start, stop, live, complete, size, media_type";

    private final DBI dbi;

    public LogDao(DBI dbi) {
        this.dbi = dbi;
    }

    /** The content of a log with its media type. */
    public static class ContentAndType {
        private final byte[] content;
        private final Log.LogMediaType mediaType;

        public ContentAndType(byte[] content, Log.LogMediaType mediaType) {
            this.content = content;
            this.mediaType = mediaType;
        }

        public byte[] getContent() { return content; }

        public Log.LogMediaType getMediaType() { return mediaType; }
    }

    private static class LogMapper implements ResultSetMapper<Log> {
        @Override
        public Log map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            final LogBuilder b = new LogBuilder()
                    .setName(r.getString("name"))
                    .setTaskId(r.getObject("task_id") == null ? null : r.getLong("task_id"))
                    .setResultId(r.getObject("result_id") == null ? null : r.getLong("result_id"))
                    .setStartTime(r.getTimestamp("start"))
                    .setStopTime(r.getTimestamp("stop"))
                    .setLive((Boolean) r.getObject("live"))
                    .setComplete((Boolean) r.getObject("complete"))
                    .setSize(r.getObject("size") == null ? null : r.getLong("size"));
            if (r.getString("media_type") != null)
                b.setMediaType(Log.LogMediaType.valueOf(r.getString("media_type").toUpperCase()));
            b.setId(r.getLong("id"));
            return b.create();
        }
    }

    public Log getById(Long id) {
        return dbi.withHandle(h -> h.createQuery("SELECT " + COLUMNS + " FROM log WHERE id = :id").bind("id", id)
                .map(new LogMapper()).first());
    }

    /** Stores a new log (without content) and returns its ID. */
    public Long insert(Log log) {
        return dbi.withHandle(h -> h.createQuery("INSERT INTO log (name, task_id, result_id, start, stop, live, complete, size, media_type, content) "
                + "VALUES (:name, :taskId, :resultId, :start, :stop, :live, :complete, 0, :mediaType, ''::bytea) RETURNING id")
                .bind("name", log.getName()).bind("taskId", log.getTaskId()).bind("resultId", log.getResultId())
                // a new log starts now unless told otherwise, and is not complete
                .bind("start", log.getStartTime() == null ? Clock.nowTimestamp() : log.getStartTime()).bind("stop", log.getStopTime())
                .bind("live", log.getLive()).bind("complete", log.getComplete() == null ? Boolean.FALSE : log.getComplete())
                .bind("mediaType", log.getMediaType() == null ? null : log.getMediaType().name())
                .map((i, r, c) -> r.getLong(1)).first());
    }

    public int updateFields(Long id, Timestamp stop, Boolean complete, Long resultId, Long taskId) {
        return dbi.withHandle(h -> h.createStatement("UPDATE log SET stop = :stop, complete = :complete, result_id = :resultId, task_id = :taskId "
                + "WHERE id = :id").bind("id", id).bind("stop", stop).bind("complete", complete).bind("resultId", resultId)
                .bind("taskId", taskId).execute());
    }

    /**
     * Appends the bytes to the content of the log, unless the log is complete. A live log stays open for more content;
     * any other log is complete after the append, with its stop time set.
     * @return the number of logs changed (0 if there is no such log, or it is complete)
     */
    public int appendContent(Long id, InputStream content, String mediaType) throws IOException {
        final byte[] bytes = content.readAllBytes();
        return dbi.withHandle(h -> h.createStatement("UPDATE log SET content = COALESCE(content, ''::bytea) || :bytes, "
                + "size = COALESCE(size, 0) + :length, media_type = COALESCE(media_type, :mediaType), "
                + "complete = NOT COALESCE(live, false), stop = CASE WHEN live THEN stop ELSE COALESCE(stop, :now) END "
                + "WHERE id = :id AND complete IS NOT TRUE")
                .bind("id", id).bind("bytes", bytes).bind("length", (long) bytes.length).bind("mediaType", mediaType)
                .bind("now", Clock.nowTimestamp()).execute());
    }

    public ContentAndType getContentById(Long id) {
        return dbi.withHandle(h -> h.createQuery("SELECT media_type, encode(content, 'base64') AS contentb64 FROM log WHERE id = :id")
                .bind("id", id).map(new LogContentMapper()).first());
    }

    /** Nothing to release: every call uses its own connection. */
    public void close() {
    }
}
