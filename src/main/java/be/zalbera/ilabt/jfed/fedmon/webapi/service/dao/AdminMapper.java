/*
 * Turns one row of the admin query into an Admin by copying each column into an AdminBuilder and
 * calling create.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class AdminMapper implements ResultSetMapper<Admin> {
    @Override
    public Admin map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return new AdminBuilder()
                .setUseAltEmails(r.getBoolean("use_alt_emails"))
                .setDisableEmails(r.getBoolean("disable_emails"))
                .setDisableProductionTests(r.getBoolean("disable_prod_tests"))
                .setDisableAllTests(r.getBoolean("disable_all_tests"))
                .setMaintenanceMessage(r.getString("maintenance_message")).create();
    }
}
