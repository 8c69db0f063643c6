/*
 * JDBI access to the oauth_access_token table, where each row is keyed by username together with
 * service provider base URL. Reads go through OAuthMapper. Writes bind the token's getters by
 * property name, so :accessToken comes from getAccessToken.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(OAuthMapper.class)
public interface OAuthDao {

    @SqlQuery("SELECT username,service_provider_base_url,access_token,insert_time FROM oauth_access_token WHERE username=:username AND service_provider_base_url=:serviceProviderBaseUrl")
    OAuthAccessToken get(@Bind("username") String username, @Bind("serviceProviderBaseUrl") String serviceProviderBaseUrl);

    /**
     * insert_time is selected, but OAuthMapper does not read it.
     */
    @SqlQuery("SELECT username,service_provider_base_url,access_token,insert_time FROM oauth_access_token")
    List<OAuthAccessToken> getAll();

    @SqlUpdate("INSERT INTO oauth_access_token (username,service_provider_base_url,access_token,insert_time) VALUES (:username,:serviceProviderBaseUrl,:accessToken,DEFAULT)")
    int insert(@BindBean OAuthAccessToken token);

    /**
     * Refreshes insert_time to NOW(); returns the number of rows changed, which is 0 when no row
     * matches the pair.
     */
    @SqlUpdate("UPDATE oauth_access_token SET access_token=:accessToken,insert_time=NOW() WHERE username=:username AND service_provider_base_url=:serviceProviderBaseUrl")
    int update(@BindBean OAuthAccessToken token);

    @SqlUpdate("DELETE FROM oauth_access_token  WHERE username=:username AND service_provider_base_url=:serviceProviderBaseUrl")
    int delete(@BindBean OAuthAccessToken token);

    /**
     * Runs the same statement as the bean overload, for callers that hold only the two key values.
     */
    @SqlUpdate("DELETE FROM oauth_access_token  WHERE username=:username AND service_provider_base_url=:serviceProviderBaseUrl")
    int delete(@Bind("username") String username, @Bind("serviceProviderBaseUrl") String serviceProviderBaseUrl);
}
