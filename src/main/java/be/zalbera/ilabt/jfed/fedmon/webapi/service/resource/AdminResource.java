/*
 * Serves one admin settings record as JSON. GET reads it from the admin DAO and stamps it with the
 * request's absolute URI. PUT needs admin access: it writes the submitted record, may force all
 * tasks into a cancelling state, and then answers by calling get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/admin")
@Produces(MediaType.APPLICATION_JSON)
public class AdminResource {

    @Context
    UriInfo uriInfo;

    private final AdminDao adminDAO;

    private final TaskDao taskDAO;

    private final FedmonWebApiServiceConfiguration configuration;

    public AdminResource(AdminDao adminDAO, TaskDao taskDAO, FedmonWebApiServiceConfiguration configuration) {
        this.adminDAO = adminDAO;
        this.taskDAO = taskDAO;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public Admin get() {
        Admin res = adminDAO.get();
        // When the DAO has no record the method returns null, which JAX-RS sends as an empty 204
        // response rather than a 404.
        if (res == null)
            return null;

        AdminBuilder adminBuilder = new AdminBuilder(res);
        adminBuilder.setUri(uriInfo.getAbsolutePathBuilder().build());
        return adminBuilder.create();
    }

    @PUT
    @Timed
    public Admin set(@NotNull Admin admin, @Context HttpServletRequest request) {

        // The access check runs before any write, so the record is only updated once this call has
        // returned.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // if setting to "disable all tests", also set all running tests to "cancelling" state.
        adminDAO.update(admin);
        // The flag is read from the submitted body, not the stored record, and the cancel
        // timestamp is the moment the request is handled.
        if (admin.getDisableAllTests()) {
            taskDAO.forceCancellingStateAll(new Timestamp(System.currentTimeMillis()));
        }

        // The reply is the re-read record with its URI set, not the submitted body.
        return get();
    }

}
