/*
 * Holds PostgreSQL connection settings for one host and database and turns them into JDBC
 * connections. getUrl builds the URL from the host and database name, and getConnection passes
 * that URL to DriverManager together with the stored user name and password.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.replay;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbInfo {
    private final String dbName;
    private final String userName;
    private final String userPass;
    private final String hostname;

    public DbInfo(String hostname, String dbName, String userName, String userPass) {
        this.hostname = hostname;
        this.dbName = dbName;
        this.userName = userName;
        this.userPass = userPass;
    }

    /**
     * Uses the host and database named by the system properties "fedmon.db.host" and "fedmon.db.name"
     * (default host "localhost" and database "fedmon").
     */
    public DbInfo(String userName, String userPass) {
        this(System.getProperty("fedmon.db.host", "localhost"), System.getProperty("fedmon.db.name", "fedmon"), userName, userPass);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    public String getUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append("jdbc:postgresql://");
        sb.append(hostname);
        sb.append("/");
        sb.append(dbName);
        return sb.toString();
    }

    public String getDbName() {
        return dbName;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPass() {
        return userPass;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Each call opens a new connection that the caller owns and must close, as ReplayTask does in
     * its finally blocks.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getUrl(), userName, userPass);
    }
}
