/*
 * Serves graph metadata and PNG images under /graph. The JSON reads (search by test instance, get
 * by ID) and the JSON upsert all decorate the graph the same way: its own URI and its /image URI
 * from getUri, then the URI tool, then a minimized form. Image bytes are stored and served
 * separately under {id}/image. PUT stores the raw body; GET streams it back, with 404 for an
 * unknown graph and 204 for empty content. Both writes need CREATE_TASK_AND_RESULT access, checked
 * before any validation or DAO call.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GraphDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/graph")
@Produces(MediaType.APPLICATION_JSON)
public class GraphResource {

    private static final Logger LOG = LoggerFactory.getLogger(GraphResource.class);

    @Context
    UriInfo uriInfo;

    private final GraphDao graphDAO;

    private final FedmonWebApiServiceConfiguration configuration;

    public GraphResource(GraphDao graphDAO, FedmonWebApiServiceConfiguration configuration) {
        this.graphDAO = graphDAO;
        this.configuration = configuration;
    }

    /**
     * Builds URIs from the configured base URL and adds a slash only when it is missing. For
     * example, base "x/api" with ID "a-1" and imageUri true gives "x/api/graph/a-1/image". A null
     * ID gives "x/api/graph" whatever imageUri is.
     */
    private URI getUri(String graphId, boolean imageUri) {
        try {
            String slash = configuration.getBaseUrl().endsWith("/") ? "" : "/";
            if (graphId == null) {
                return new URI(configuration.getBaseUrl() + slash + "graph");
            }
            if (imageUri) { // for /image URI for raw (png) image content
                return new URI(configuration.getBaseUrl() + slash + "graph/" + graphId + "/image");
            }
            return new URI(configuration.getBaseUrl() + slash + "graph/" + graphId);
        } catch (URISyntaxException e) {
            // should not happen if config (baseUrl) is ok
            throw new WebApplicationException("Failed to construct URI. Server misconfiguration? baseUrl=\"" + configuration.getBaseUrl() + "\"", e);
        }
    }

    @GET
    @Timed
    public List<Graph> search(@Nonnull @QueryParam("testinstanceid") Integer testInstanceId) throws SQLException {

        // Only checked when assertions are enabled; @Nonnull alone does not make JAX-RS reject a
        // missing query parameter.
        assert testInstanceId != null;

        List<Graph> resBase = graphDAO.getByTestInstanceId(testInstanceId);

        // The DAO result is used without a null check and is sized to match.
        List<Graph> res = new ArrayList<>(resBase.size());
        for (Graph r : resBase) {
            GraphBuilder graphBuilder = new GraphBuilder(r);
            graphBuilder.setUri(getUri(r.getId(), false));
            graphBuilder.setImageUri(getUri(r.getId(), true));
            graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
            // The same decoration as getGraph and upsertGraph, so every JSON graph response has
            // the same shape.
            res.add(graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Graph getGraph(@NotNull @PathParam("id") String id) throws SQLException {
        Graph res = graphDAO.getById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        GraphBuilder graphBuilder = new GraphBuilder(res);
        graphBuilder.setUri(getUri(id, false));
        graphBuilder.setImageUri(getUri(id, true));
        graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
        return graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @GET
    @Path("{id}/image")
    @Produces("image/png")
    @Timed
    public Response getContent(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) throws SQLException {

        // The DAO result picks the reply. Null gives a plain-text 404. A zero-length array gives
        // 204. Any bytes are streamed back as PNG.
        byte[] res = graphDAO.getImageDataById(id);
        if (res == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("Graph " + id + " does not exist").type(MediaType.TEXT_PLAIN_TYPE).build();
        } else if (res.length == 0) {
            // content is empty, so just return 204
            return Response.noContent().build();
        } else {

            final byte[] finalRes = res;

            // The stored bytes are written in a single call when JAX-RS writes the response body.
            StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException, WebApplicationException {
                    os.write(finalRes);
                }
            };

            return Response.ok(stream, new MediaType("image", "png")).build();
        }

    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public Graph upsertGraph(@NotNull Graph graph, @Context HttpServletRequest request) throws SQLException {

        // Access is checked before validation, so a caller without access learns nothing about the
        // body's validity.
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        if (graph.getId() == null || graph.getId().trim().isEmpty())
            throw new BadRequestException("Graph requires an ID");
        // The method has no @PathParam, so the path ID is read from the injected UriInfo for the
        // match check.
        String pathId = uriInfo.getPathParameters().getFirst("id");
        if (!graph.getId().equals(pathId))
            throw new BadRequestException("Graph ID \"" + graph.getId() + "\" does not match URL id \"" + pathId + "\"");
        // An ID must contain a hyphen. For example, "abc" is rejected and "abc-1" passes.
        if (!graph.getId().contains("-")) {
            throw new BadRequestException("Graph ID \"" + graph.getId() + "\" is invalid");
        }
        if (graph.getGraphDefinitionId() == null || graph.getGraphDefinitionId().trim().isEmpty())
            throw new BadRequestException("Graph requires a graphDefinitionId");
        if (graph.getPeriodString() == null || graph.getPeriodString().trim().isEmpty())
            throw new BadRequestException("Graph requires a periodString");

        // Zero changed rows counts as failure: it is logged and answered with 500.
        int changedRows = graphDAO.upsertFields(graph);
        if (changedRows == 0) {
            String msg = "Error upserting Graph (graphDAO.upsertFields returned 0)";
            LOG.error(msg);
            throw new InternalServerErrorException(msg);
        }

        // The reply is built from the submitted graph and is not re-read from the DAO.
        GraphBuilder graphBuilder = new GraphBuilder(graph);
        graphBuilder.setUri(getUri(graph.getId(), false));
        graphBuilder.setImageUri(getUri(graph.getId(), true));
        graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
        return graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @PUT
    @Path("{id}/image")
    @Consumes("image/png")
    @Timed
    public Response setContent(
            @NotNull @PathParam("id") String id,
            byte[] imageData,
            @Context HttpServletRequest httpServletRequest
    ) throws SQLException {

        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, httpServletRequest);

        // Whatever the reason, a zero row count from the DAO below gives 500 rather than 404.
        InputStream appendedIS = new ByteArrayInputStream(imageData);

        int rowsChanged = graphDAO.updateImageData(id, appendedIS);
        if (rowsChanged == 0) {
            LOG.error("Could not set image data for graph " + id);
            throw new WebApplicationException("Could not set image data for graph " + id, Response.Status.INTERNAL_SERVER_ERROR);
        } else {
            // A successful store answers 204 with no body.
            return Response.noContent().build();
        }
    }

}
