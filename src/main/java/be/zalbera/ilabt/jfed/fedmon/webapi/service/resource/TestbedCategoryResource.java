/*
 * Lists, reads and creates testbed categories as JSON, and sets URIs on each returned object;
 * creating one needs ADMIN. Creation stores only the name and the GUI filter flag, then replies
 * with the category read back through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Testbed categories (with the testbeds in them); adding one needs ADMIN. */
@Path("/testbedcategory")
@Produces(MediaType.APPLICATION_JSON)
public class TestbedCategoryResource {
    private final TestbedCategoryDao testbedCategoryDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedCategoryResource(TestbedCategoryDao testbedCategoryDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedCategoryDao = testbedCategoryDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<TestbedCategory> getAll() {
        // Each category gets its URIs set, nested objects included.
        return testbedCategoryDao.findAll().stream().map(c -> configuration.getUriTool().setUriRecursive(c)).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    @Timed
    public TestbedCategory get(@NotNull @PathParam("id") Integer id) {
        final TestbedCategory res = testbedCategoryDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no testbed category with id=" + id);
        return configuration.getUriTool().setUriRecursive(res);
    }

    @POST
    @Timed
    public Response create(@NotNull TestbedCategory category, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // Only the name and the GUI filter flag are stored; a null flag counts as false.
        final Integer id = testbedCategoryDao.insertCategory(category.getName(), Boolean.TRUE.equals(category.isGuiFilter()));
        // The reply is read back by ID so that it has the stored values and URIs, and the Location
        // header comes from the URI tool.
        return Response.created(configuration.getUriTool().getUriUsingFedmonObject(TestbedCategory.class, id)).entity(get(id)).build();
    }
}
