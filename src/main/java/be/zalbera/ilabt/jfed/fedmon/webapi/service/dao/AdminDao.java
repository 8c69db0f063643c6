/*
 * Reads and writes the admin settings row marked active_config through JDBI SQL-object
 * annotations, and AdminMapper turns the selected columns into an Admin.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;

import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(AdminMapper.class)
public interface AdminDao {
    /**
     * Only rows flagged active_config are read. If several are flagged, LIMIT 1 keeps one of them,
     * and with no ORDER BY the database chooses which.
     */
    @SqlQuery("SELECT \n" +
            "    \"use_alt_emails\",\n" +
            "    \"disable_emails\",\n" +
            "    \"disable_prod_tests\",\n" +
            "    \"disable_all_tests\",\n" +
            "    \"maintenance_message\" \n" +
            " FROM admin \n" +
            " WHERE active_config IS true\n" +
            " LIMIT 1"
            )
    Admin get();
    /**
     * The Admin's bean properties fill the named parameters. Every row flagged active_config is
     * overwritten, not only the one get returns.
     */
    @SqlUpdate("UPDATE admin SET \n" +
               "  use_alt_emails=:useAltEmails,\n" +
               "  disable_emails=:disableEmails,\n" +
               "  disable_prod_tests=:disableProductionTests,\n" +
               "  disable_all_tests=:disableAllTests,\n" +
               "  maintenance_message=:maintenanceMessage \n" +
               " WHERE active_config IS true")
    public void update(@BindBean Admin admin);
}
