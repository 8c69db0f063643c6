/*
 * Maps each oauth_access_token row to an OAuthAccessToken through the builder, so a null username,
 * base URL or token column makes create throw IllegalStateException.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class OAuthMapper implements ResultSetMapper<OAuthAccessToken> {

	@Override
	public OAuthAccessToken map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		return new OAuthAccessTokenBuilder()
				.setUsername(r.getString("username"))
				.setServiceProviderBaseUrl(r.getString("service_provider_base_url"))
				.setAccessToken(r.getString("access_token"))
				.create();
	}
}
