/*
 * Read-only listing and lookup of proxies by integer id, with no access check. Each proxy returned
 * passes through setUriRecursive so it carries its links, and an unknown id gives 404.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** Proxies (jump hosts) used to reach testbeds. */
@Path("/proxy")
@Produces(MediaType.APPLICATION_JSON)
public class ProxyResource {
    private final ProxyDao proxyDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public ProxyResource(ProxyDao proxyDao, FedmonWebApiServiceConfiguration configuration) {
        this.proxyDao = proxyDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<Proxy> getAll() {
        return proxyDao.findAll().stream().map(p -> configuration.getUriTool().setUriRecursive(p)).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    @Timed
    public Proxy get(@NotNull @PathParam("id") Integer id) {
        // A null result from the DAO means no proxy has this id, which becomes a 404 instead of an
        // empty body.
        final Proxy res = proxyDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no proxy with id=" + id);
        return configuration.getUriTool().setUriRecursive(res);
    }
}
