/*
 * Turns a row from the getAll query in JFedUserStatisticsDao into a JFedUserStatistic. The
 * stats_jsonstr text is parsed into UserInfo with a shared Dropwizard ObjectMapper, and the login
 * timestamp becomes an Instant. A null JSON column throws IllegalStateException. Unparseable JSON
 * is logged at debug level and rethrown as a RuntimeException, which stops the whole query.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedUserStatisticsMapper implements ResultSetMapper<JFedUserStatisticsDao.JFedUserStatistic> {
    private static final Logger LOG = LoggerFactory.getLogger(JFedUserStatisticsMapper.class);

    /**
     * A single static instance is used for every row; Jackson ObjectMapper supports concurrent
     * reads once it is configured.
     */
    private static final ObjectMapper mapper = Jackson.newObjectMapper();


    @Override
    public JFedUserStatisticsDao.JFedUserStatistic map(final int index, final ResultSet resultSet, final StatementContext context) throws SQLException {
        final String userInfoJsonStr = resultSet.getString("stats_jsonstr");
        if (userInfoJsonStr == null)
            throw new IllegalStateException("DB contains null for stats/stats_jsonstr");

        final UserInfo userInfo;
        try {
            userInfo = mapper.readValue(userInfoJsonStr, UserInfo.class);
        } catch (IOException e) {
            LOG.debug("Bad JSON: " + userInfoJsonStr);
            throw new RuntimeException("Failed to convert JSON for \"stats\" in DB to UserInfo", e);
        }

        final Instant login = resultSet.getTimestamp("login").toInstant();

        return new JFedUserStatisticsDao.JFedUserStatistic(login, userInfo);
    }
}
