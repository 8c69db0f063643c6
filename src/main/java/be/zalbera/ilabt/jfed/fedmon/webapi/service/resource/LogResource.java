/*
 * Exposes log metadata as JSON and the log body as raw bytes under a content sub-path. Every Log
 * returned goes through withUris, which sets its content link. Each write first passes
 * assureWriteAccess. create and update re-read the stored log through get, so the reply shows the
 * stored state, and a missing id becomes 404. Appending refuses complete logs and mismatched media
 * types before it streams the body to the DAO.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import com.codahale.metrics.annotation.Timed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Logs of test runs (POST/PUT need CREATE_TASK_AND_RESULT). The content is at /log/{id}/content:
 * GET returns it with the log's media type, POST appends the request body to it.
 */
@Path("/log")
@Produces(MediaType.APPLICATION_JSON)
public class LogResource {
    private final LogDao logDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public LogResource(LogDao logDao, FedmonWebApiServiceConfiguration configuration) {
        this.logDao = logDao;
        this.configuration = configuration;
    }

    public static MediaType logMediaTypeToJerseyMediaType(Log.LogMediaType mediaType) {
        // A null log media type is served as application/octet-stream. MediaType.valueOf throws
        // IllegalArgumentException for a string it cannot parse.
        return MediaType.valueOf(mediaType == null ? MediaType.APPLICATION_OCTET_STREAM : mediaType.getHttpMediaTypeString());
    }

    private void assureWriteAccess(HttpServletRequest request) {
        // Either CREATE_TASK_AND_RESULT or ADMIN is enough. Otherwise the call defers to
        // assureAccessAllowed for CREATE_TASK_AND_RESULT, whose refusal decides the error.
        if (!configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT, FedmonAccess.ADMIN))
            configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
    }

    private Log withUris(Log log) {
        // The content link is this log's own URI with "/content" appended, for example ".../log/7"
        // gives ".../log/7/content".
        final URI uri = configuration.getUriTool().getUriUsingFedmonObject(Log.class, log.getId());
        return configuration.getUriTool().setUriRecursive(new LogBuilder(log).setContent(URI.create(uri + "/content")), true).create();
    }

    @GET
    @Path("{id}")
    @Timed
    public Log get(@NotNull @PathParam("id") Long id) {
        final Log res = logDao.getById(id);
        if (res == null)
            throw new NotFoundException("There is no log with id=" + id);
        return withUris(res);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public Response create(@NotNull Log log, @Context HttpServletRequest request) {
        assureWriteAccess(request);
        // The id returned by insert is read back through get, so the reply carries the stored
        // fields and the content URI.
        final Long id = logDao.insert(log);
        final Log res = get(id);
        // 200 with the whole log: the web API client reads the content URI of the created log from the reply
        // (on 201 it only keeps the id from the Location header)
        return Response.ok(res).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public Log update(@NotNull @PathParam("id") Long id, @NotNull Log log, @Context HttpServletRequest request) {
        assureWriteAccess(request);
        get(id);
        // The get just above throws 404 for an unknown id before anything is written. Only these
        // four fields of the body are stored; the body's other fields do not reach the DAO.
        logDao.updateFields(id, log.getStopTime(), log.getComplete(), log.getResultId(), log.getTaskId());
        return get(id);
    }

    @GET
    @Path("{id}/content")
    @Produces(MediaType.WILDCARD)
    @Timed
    public Response getContent(@NotNull @PathParam("id") Long id) {
        final LogDao.ContentAndType content = logDao.getContentById(id);
        if (content == null)
            throw new NotFoundException("There is no log with id=" + id);
        // A log that exists but has no content yet is returned as an empty body with status 200.
        return Response.ok(content.getContent() == null ? new byte[0] : content.getContent(), logMediaTypeToJerseyMediaType(content.getMediaType())).build();
    }

    @POST
    @Path("{id}/content")
    @Consumes(MediaType.WILDCARD)
    @Timed
    public void appendContent(@NotNull @PathParam("id") Long id, InputStream body, @Context HttpServletRequest request) throws IOException {
        // no reply body (204): the web API client checks that appending returns no data
        assureWriteAccess(request);
        // Loads the log for the checks below, and throws 404 when the id is unknown.
        final Log log = get(id);
        // a complete log takes no more content, and content of another media type than the log's is refused
        if (Boolean.TRUE.equals(log.getComplete()))
            throw new WebApplicationException("Log " + id + " is complete", Response.Status.CONFLICT);
        // The type check is skipped when the request has no Content-Type or the log has no media
        // type. isCompatible lets wildcard types match.
        if (request.getContentType() != null && log.getMediaType() != null
                && !MediaType.valueOf(request.getContentType()).isCompatible(logMediaTypeToJerseyMediaType(log.getMediaType())))
            throw new WebApplicationException("Log " + id + " holds " + log.getMediaType() + " content", Response.Status.UNSUPPORTED_MEDIA_TYPE);
        // A log without a media type has its appended content recorded as TEXT.
        logDao.appendContent(id, body, log.getMediaType() == null ? Log.LogMediaType.TEXT.name() : log.getMediaType().name());
    }
}
