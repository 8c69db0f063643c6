/*
 * Maps one user row into a User through UserBuilder, copying the id, username, authority URN, the
 * PEM key-and-certificate text and the self-test flag; getBoolean gives false when selftest_failed
 * is NULL.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserMapper implements ResultSetMapper<User> {

    @Override
    public User map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return new UserBuilder()
                .setId(r.getString("id"))
                .setUsername(r.getString("username"))
                .setAuthorityUrn(r.getString("user_authority_urn"))
                .setPrivateKeyAndCertPem(r.getString("pem"))
                .setSelfTestFailed(r.getBoolean("selftest_failed"))
                .create();
    }
}
