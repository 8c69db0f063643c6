/*
 * Read-only JSON endpoints under /frequency. They list every frequency or fetch one by integer ID
 * from the frequency DAO. Each result goes through addUris, where the configuration's URI tool
 * fills in URIs recursively.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/frequency")
@Produces(MediaType.APPLICATION_JSON)
public class FrequencyResource {

    @Context
    UriInfo uriInfo;

    private final FrequencyDao frequencyDAO;

    private final FedmonWebApiServiceConfiguration configuration;

    public FrequencyResource(FrequencyDao frequencyDAO, FedmonWebApiServiceConfiguration configuration) {
        this.frequencyDAO = frequencyDAO;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<Frequency> all() {
        List<Frequency> resBase = frequencyDAO.findAll();
        // A null from the DAO is answered with null (an empty response), not an empty list.
        if (resBase == null)
            return null;

        List<Frequency> res = new ArrayList<>();
        for (Frequency base : resBase) {
            res.add(addUris(uriInfo, base));
        }

        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Frequency get(@NotNull @PathParam("id") Integer id) {
        Frequency res = frequencyDAO.findById(id);
        // An unknown ID gives 404 naming that ID.
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        return addUris(uriInfo, res);
    }

    /**
     * The uriInfo argument is only asserted non-null and is not otherwise used. The result is
     * whatever setUriRecursive returns for orig. These asserts only run when assertions are
     * enabled.
     */
    public Frequency addUris(UriInfo uriInfo, Frequency orig) {
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;

        return configuration.getUriTool().setUriRecursive(orig);
    }
}
