/*
 * Reads and writes graph rows with plain JDBC statements on a single JDBI Handle, opened in the
 * constructor and held until close. Each method prepares its own statement on that handle's
 * connection and closes it in a finally block. resultSetToGraph turns metadata rows into Graph
 * objects, while the image bytes are read and written by separate methods. Writes are inserts
 * keyed on id that update the existing row on conflict. Every call on one instance shares the
 * handle, so it stays open until close is called.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO wrapper for graphs
 */
public class GraphDao {
    private static final Logger LOG = LoggerFactory.getLogger(GraphDao.class);

    private final DBI jdbi;
    /**
     * The only handle the methods use; all queries run on its connection.
     */
    private final Handle handle;

    public GraphDao(DBI jdbi) {
        this.jdbi=jdbi;
        // Opening here means constructing a GraphDao takes a connection at once, and that
        // connection is held until close.
        this.handle=jdbi.open();
    }

    public void close() {
        handle.close();
    }

    /**
     * Maps the row the cursor is on, so the caller must already have called rs.next(). The wasNull
     * check after each getter matters most for getLong and getInt, which return 0 for SQL NULL.
     * Without it, a missing period or test instance would read as 0 instead of null. For the
     * String and Timestamp getters, the check just repeats the null they already return.
     */
    private Graph resultSetToGraph(ResultSet rs) throws SQLException {
        GraphBuilder graphBuilder = new GraphBuilder();
        graphBuilder.setId(rs.getString("id"));
        // Only checked when assertions are enabled with -ea. The id column is expected to be
        // non-null.
        assert ! rs.wasNull();

        graphBuilder.setGraphDefinitionId(rs.getString("graph_definition_id"));        if (rs.wasNull()) graphBuilder.setGraphDefinitionId(null);
        graphBuilder.setSubType(rs.getString("sub_type"));        if (rs.wasNull()) graphBuilder.setSubType(null);
        graphBuilder.setPeriodString(rs.getString("period_pretty"));        if (rs.wasNull()) graphBuilder.setPeriodString(null);
        graphBuilder.setDescription(rs.getString("description"));        if (rs.wasNull()) graphBuilder.setDescription(null);
        // Example: a NULL period_in_seconds makes getLong return 0, and wasNull then resets the
        // value to null.
        graphBuilder.setPeriodInSeconds(rs.getLong("period_in_seconds"));        if (rs.wasNull()) graphBuilder.setPeriodInSeconds(null);
        graphBuilder.setTestInstanceId(rs.getInt("test_instance_id"));        if (rs.wasNull()) graphBuilder.setTestInstanceId(null);
        graphBuilder.setTestDefinitionId(rs.getString("test_definition_id"));        if (rs.wasNull()) graphBuilder.setTestDefinitionId(null);
        graphBuilder.setGraphStartTime(rs.getTimestamp("graph_start_time"));        if (rs.wasNull()) graphBuilder.setGraphStartTime(null);
        graphBuilder.setGraphEndTime(rs.getTimestamp("graph_end_time"));        if (rs.wasNull()) graphBuilder.setGraphEndTime(null);
        graphBuilder.setExpire(rs.getTimestamp("expire"));        if (rs.wasNull()) graphBuilder.setExpire(null);

        return graphBuilder.create();
    }

    /**
     * Returns null when no row has the id. Only the first row is mapped. Closing the statement in
     * finally also closes its ResultSet.
     */
    public Graph getById(String id) throws SQLException {
        Connection connection = handle.getConnection();

        final PreparedStatement ps = connection.prepareStatement("" +
                "SELECT id,     graph_definition_id,     sub_type,     period_pretty,     description,     period_in_seconds,     test_instance_id,     test_definition_id,     graph_start_time,     graph_end_time,     expire,     image_data " +
                "FROM graph " +
                "WHERE id=?");
        try {
        ps.setString(1, id);

        ResultSet rs = ps.executeQuery();
        boolean hasNext = rs.next();
        Graph res;
        if (hasNext) {
            res = resultSetToGraph(rs);
        } else {
            res = null;
        }

        return res;
        } finally {
            ps.close();
        }
    }

    @Nonnull
    public List<Graph> getByTestInstanceId(@Nonnull  Integer testInstanceId) throws SQLException {
        assert testInstanceId != null;
        Connection connection = handle.getConnection();

        final PreparedStatement ps = connection.prepareStatement("" +
                "SELECT id,     graph_definition_id,     sub_type,     period_pretty,     description,     period_in_seconds,     test_instance_id,     test_definition_id,     graph_start_time,     graph_end_time,     expire,     image_data " +
                "FROM graph " +
                " WHERE test_instance_id=?");
        assert ps != null;
        try {
        ps.setInt(1, testInstanceId);

        ResultSet rs = ps.executeQuery();

        List<Graph> res = new ArrayList<>();

        while(rs.next()) {
            Graph g = resultSetToGraph(rs);
            res.add(g);
        }

        return res;
        } finally {
            ps.close();
        }
    }

    /**
     * There are three outcomes: null when no row has the id, an empty array when the row exists
     * but image_data is NULL, and the stored bytes otherwise. This lets a caller tell a missing
     * graph from a missing image.
     */
    public byte[] getImageDataById(String id) throws SQLException {
        Connection connection = handle.getConnection();

        final PreparedStatement ps = connection.prepareStatement("" +
                "SELECT image_data " +
                "FROM graph " +
                "WHERE id=?");
        try {
        ps.setString(1, id);

        ResultSet rs = ps.executeQuery();
        boolean hasNext = rs.next();
        byte[] res;
        if (!hasNext) {
            res = null;
        } else  {
            res = rs.getBytes("image_data");
            if (res == null)
                res = new byte[0];
        }

        return res;
        } finally {
            ps.close();
        }
    }
    /**
     * A null content stores SQL NULL. Since this is an UPDATE, it returns 0 and stores nothing
     * unless a graph row with the id already exists, for example one created by upsertFields.
     */
    public int updateImageData(String id, InputStream content) throws SQLException {
        Connection connection = handle.getConnection();

        final PreparedStatement ps = connection.prepareStatement("UPDATE graph SET image_data=? " +
                " WHERE id=?");
        try {
        if (content == null) {
            ps.setNull(1, Types.BINARY);
        } else {
            ps.setBinaryStream(1, content);
        }
        ps.setString(2, id);

        // The driver reads the stream while executing. The stream is not closed here, so the
        // caller keeps ownership of it.
        return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Copies each time value into a new Timestamp through getTime and keeps null as null. All
     * other fields pass through unchanged.
     */
    public int upsertFields(Graph graph) throws SQLException {
        return upsertFields(graph.getId(),
                graph.getGraphDefinitionId(),
                graph.getSubType(),
                graph.getPeriodString(),
                graph.getDescription(),
                graph.getPeriodInSeconds(),
                graph.getTestInstanceId(),
                graph.getTestDefinitionId(),
                graph.getGraphStartTime() == null ? null : new Timestamp(graph.getGraphStartTime().getTime()),
                graph.getGraphEndTime() == null ? null : new Timestamp(graph.getGraphEndTime().getTime()),
                graph.getExpire() == null ? null : new Timestamp(graph.getExpire().getTime())
        );
    }

    /**
     * Inserts the row, or on an id conflict overwrites every listed field. image_data is neither
     * inserted nor touched, so an image already stored for the id survives an upsert. PostgreSQL
     * reports 1 affected row both for an insert and for a conflict update.
     */
    public int upsertFields(String id, String graphDefinitionId, String subType, String periodString, String description, Long periodInSeconds, Integer testInstanceId, String testDefinitionId, Timestamp graphStartTime, Timestamp graphEndTime, Timestamp expire) throws SQLException {
        Connection connection = handle.getConnection();

        final PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO graph (id," +
                        "  graph_definition_id," +
                        " sub_type," +
                        " period_pretty," +
                        "  description," +
                        " period_in_seconds," +
                        "  test_instance_id," +
                        " test_definition_id," +
                        "  graph_start_time," +
                        " graph_end_time," +
                        "  expire" +
                        ") VALUES " +
                        " (?," + // 1
                        "  ?," + // 2
                        "?," + // 3
                        "?," + // 4
                        "  ?," + // 5
                        "?," + // 6
                        "  ?," + // 7
                        "?," + // 8
                        "  ?," + // 9
                        "?," + // 10
                        "  ?" + // 11
                        ") " +
                        "ON CONFLICT (id) DO UPDATE SET " +
                        "  graph_definition_id=EXCLUDED.graph_definition_id," +
                        "  sub_type=EXCLUDED.sub_type," +
                        "  period_pretty=EXCLUDED.period_pretty," +
                        "  description=EXCLUDED.description," +
                        "  period_in_seconds=EXCLUDED.period_in_seconds," +
                        "  test_instance_id=EXCLUDED.test_instance_id," +
                        "  test_definition_id=EXCLUDED.test_definition_id," +
                        "  graph_start_time=EXCLUDED.graph_start_time," +
                        "  graph_end_time=EXCLUDED.graph_end_time," +
                        "  expire=EXCLUDED.expire ");
        try {
        // The id is required, but the assert only runs with -ea; otherwise a null id is passed
        // straight to setString.
        assert id != null;
        ps.setString(1, id);                          // 1


        // Every nullable parameter gets an explicit setNull with a SQL type. For the boxed Long
        // and Integer this also avoids unboxing null: setLong(6, periodInSeconds) with a null
        // value would throw NullPointerException.
        if (graphDefinitionId == null) {            ps.setNull(2, Types.VARCHAR);        } else {            ps.setString(2, graphDefinitionId);        }                //2
        if (subType == null) {            ps.setNull(3, Types.VARCHAR);        } else {            ps.setString(3, subType);        } //3
        if (periodString == null) {            ps.setNull(4, Types.VARCHAR);        } else {            ps.setString(4, periodString);        } //4
        if (description == null) {            ps.setNull(5, Types.VARCHAR);        } else {            ps.setString(5, description);        } //5
        if (periodInSeconds == null) {            ps.setNull(6, Types.DECIMAL);        } else {            ps.setLong(6, periodInSeconds);        } //6
        if (testInstanceId == null) {            ps.setNull(7, Types.DECIMAL);        } else {            ps.setInt(7, testInstanceId);        } //7
        if (testDefinitionId == null) {            ps.setNull(8, Types.VARCHAR);        } else {            ps.setString(8, testDefinitionId);        } //8
        if (graphStartTime == null) {            ps.setNull(9, Types.TIMESTAMP);        } else {            ps.setTimestamp(9, graphStartTime);        } //9
        if (graphEndTime == null) {            ps.setNull(10, Types.TIMESTAMP);        } else {            ps.setTimestamp(10, graphEndTime);        } //10
        if (expire == null) {            ps.setNull(11, Types.TIMESTAMP);        } else {            ps.setTimestamp(11, expire);        } //11

        return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
