/*
 * Turns one userurn_configset_map row into a UserConfigSetMapping through its builder, reading the
 * three columns that UserConfigSetMappingDao.findAll selects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMappingBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserConfigSetMappingMapper implements ResultSetMapper<UserConfigSetMapping> {
    @Override
    public UserConfigSetMapping map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // A NULL username_regex stays null, which in the lookup query means any username.
        return new UserConfigSetMappingBuilder()
                .setUserUrnTla(r.getString("urn_tla"))
                .setUsernameRegex(r.getString("username_regex"))
                .setConfigSetId(r.getString("configset_id"))
                .create();
    }
}
