/*
 * Maps user URNs to GUI config set ids. A rule matches on the URN's TLA and an optional username
 * regex, and each rule is one row of userurn_configset_map. The interface looks up the config sets
 * for a user, lists all rules, and inserts or deletes one rule.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMapping;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(UserConfigSetMappingMapper.class)
public interface UserConfigSetMappingDao {
    //TODO: make case insensitive for tla?
    @SqlQuery("SELECT configset_id FROM userurn_configset_map WHERE :userUrnTla = urn_tla AND (username_regex IS NULL OR :userUrnName ~ username_regex)")
    Collection<String> getGuiConfigSetIdFromUserUrn(@NotNull @Bind("userUrnTla") final String userUrnTla, @NotNull @Bind("userUrnName") final String userUrnName);

    @SqlQuery("SELECT urn_tla,username_regex,configset_id FROM userurn_configset_map")
    List<UserConfigSetMapping> findAll();
    
    @SqlUpdate("INSERT INTO userurn_configset_map" +
            "      (urn_tla,username_regex,configset_id) \n" +
            " VALUES (:userUrnTla,:usernameRegex,:configSetId) ")
    void insert(@BindBean final UserConfigSetMapping userConfigSetMapping);
    
    /**
     * IS NOT DISTINCT FROM treats two NULLs as equal, so a rule stored with a NULL TLA or regex
     * can still be deleted. Returns the number of rows removed, which is 0 when nothing matched.
     */
    @SqlUpdate("DELETE FROM userurn_configset_map " +
            " WHERE urn_tla IS NOT DISTINCT FROM :userUrnTla AND " +
            "     username_regex IS NOT DISTINCT FROM :usernameRegex AND " +
            "     configset_id=:configSetId")
    int delete(@Nonnull @BindBean final UserConfigSetMapping userConfigSetMapping);
}
