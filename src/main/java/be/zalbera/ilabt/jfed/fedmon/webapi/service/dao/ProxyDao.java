/*
 * Read-only access to proxy rows: both queries select COLUMNS, and ProxyMapper copies each column
 * into a ProxyBuilder through the matching setter.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/** Proxies (SSH jump hosts) that testbeds use. */
@RegisterMapper(ProxyDao.ProxyMapper.class)
public interface ProxyDao {
    /**
     * These names must match those read by ProxyMapper; a column added here is ignored until the
     * mapper sets it.
     */
    String COLUMNS = "id, name, type, hostname, port_range, host_key, username_pattern";

    @SqlQuery("SELECT " + COLUMNS + " FROM proxy ORDER BY id")
    List<Proxy> findAll();

    /**
     * A single-row query; jdbi gives null when no proxy has this ID.
     */
    @SqlQuery("SELECT " + COLUMNS + " FROM proxy WHERE id = :id")
    Proxy findById(@Bind("id") Integer id);

    class ProxyMapper implements ResultSetMapper<Proxy> {
        @Override
        public Proxy map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            final ProxyBuilder b = new ProxyBuilder();
            // getInt reads a SQL NULL as 0, so the ID set here is never null.
            b.setId(r.getInt("id"));
            b.setName(r.getString("name"));
            b.setType(r.getString("type"));
            b.setHostname(r.getString("hostname"));
            b.setPortRange(r.getString("port_range"));
            b.setHostKey(r.getString("host_key"));
            b.setUsernamePattern(r.getString("username_pattern"));
            return b.create();
        }
    }
}
