/*
 * Reads and writes rows of sfa_user: id, username, authority URN, a PEM column and a self-test
 * flag. Rows are mapped through UserMapper, and inserts and updates take their values from a User
 * bean.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(UserMapper.class)
public interface UserDao {
    @SqlQuery("SELECT id,username,pem,user_authority_urn,selftest_failed  FROM sfa_user WHERE id=:id")
    User findById(@NotNull @Bind("id") final String id);
    
    @SqlQuery("SELECT id,username,pem,user_authority_urn,selftest_failed FROM sfa_user")
    List<User> findAll();
    
    @SqlUpdate("INSERT INTO sfa_user" +
            "      (id,username,user_authority_urn,pem,selftest_failed) \n" +
            " VALUES (:id,:username,:authorityUrn,:privateKeyAndCertPem,:selfTestFailed) ")
    void insert(@BindBean final User user);
    
    /**
     * Matches by id only; when no row has that id nothing changes, and since the method is void
     * this is not reported.
     */
    @SqlUpdate("UPDATE sfa_user " +
            " SET username=:username," +
            "     user_authority_urn=:authorityUrn," +
            "     pem=:privateKeyAndCertPem," +
            "     selftest_failed=:selfTestFailed" +
            " WHERE id=:id")
    void update(@Nonnull @BindBean final User user);
}
