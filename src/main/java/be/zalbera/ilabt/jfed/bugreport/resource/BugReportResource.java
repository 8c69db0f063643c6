/*
 * Serves a REST interface under /bugreport for storing and reading feedback reports, the API calls
 * attached to them and their screenshots, and turns each newly stored report into a tracker issue
 * and notification mails. The read and call-upload endpoints let admins through directly and
 * otherwise require the caller's URN to equal the report's reporter URN. Creating a report runs a
 * fixed sequence: store it to get an id and URI, try to file or comment on an issue through the
 * client from OAuthResource, then send mail according to the outcome recorded in
 * EmailCreationInfo. Returned reports get their links from the configuration's URI tool, and call
 * links use the same id/call/callId shape that the call endpoints serve.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportAccess;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportCallDao;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportDao;
import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/bugreport")
@Produces(MediaType.APPLICATION_JSON)
public class BugReportResource {
     private final static Logger LOG = LoggerFactory.getLogger(BugReportResource.class);
     private final static boolean USE_SECURE_CREATE = false;
     
     @Context
     UriInfo uriInfo;
     
     /**
      * Stores report rows; getBasics serves the ownership checks and get supplies the report
      * returned to callers.
      */
     private final BugReportDao bugReportDao;
     /**
      * Stores the serialized API call details, keyed by report id plus call id.
      */
     private final BugReportCallDao bugReportCallDao;
     /**
      * Source of the sender, recipient, tracker and public-list mail addresses used by
      * sendNewBugReportMail.
      */
     private final JFedBugReportWebApiConfigurationIface bugReportConfiguration;
     /**
      * Decides admin access, resolves the authenticated user's URN and supplies the URI tools that
      * turn ids into links.
      */
     private final AbstractWebApiConfigurationIface webApiConfiguration;
     private final EmailSender emailSender;
     /**
      * Only its tracker client is used; a null client makes report creation skip issue filing.
      */
     private final OAuthResource oAuthResource;

     public BugReportResource(@Nonnull BugReportDao bugReportDao,
                              @Nonnull BugReportCallDao bugReportCallDao,
                              @Nonnull JFedBugReportWebApiConfigurationIface bugReportConfiguration,
                              @Nonnull AbstractWebApiConfigurationIface webApiConfiguration,
                              @Nonnull EmailSender emailSender,
                              @Nonnull OAuthResource oAuthResource) {
          this.bugReportDao = bugReportDao;
          this.bugReportCallDao = bugReportCallDao;
          this.bugReportConfiguration = bugReportConfiguration;
          this.webApiConfiguration = webApiConfiguration;
          this.emailSender = emailSender;
          this.oAuthResource = oAuthResource;
     }

     /**
      * Shared mapper that streams call details as JSON in getCall; the static block configures it
      * once at class load, before any request can reach it.
      */
     private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
     static {
          MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
     }
     
     /**
      * Returns one report with its links and call URIs filled in. Non-admins pass two checks in
      * order: being authenticated, then owning the report. An unauthenticated caller therefore
      * gets 403 whether or not the id exists, while an authenticated one learns of a missing id
      * through 404.
      */
     @GET
     @Path("{bugReportId}")
     @Produces(MediaType.APPLICATION_JSON)
     @Timed
     public BugReport get(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
          final boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
          if (!hasAdminAccess) {
               // get the authenticated user.
               final GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
               if (authenticatedUser==null) {
                    LOG.info("Denied permission to get a BugReport because not authenticated. "
                                     + "bugReportId="+bugReportId+" "
                    );
                    throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
               }
               
               // check if the user owns the bugreport
               final BugReport bugReport = bugReportDao.getBasics(bugReportId);
               if (bugReport == null) {
                    throw new NotFoundException("There is no BugReport with id=" + bugReportId);
               }
               // Ownership is a plain string match between the stored reporter URN and the
               // caller's URN value, so a report with no reporter URN can be read only by admins.
               if (bugReport.getReporterUrn() ==null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                    LOG.info("Denied permission to get bugreport call: "
                                     + "bugReport.getReporterUrn()="+bugReport.getReporterUrn()+" "
                                     + "authenticatedUser="+authenticatedUser+" "
                                     + "bugReportId="+bugReportId+" "
                    );
                    throw new WebApplicationException("Permission denied. You are not authorized to read this bugreport.", Response.Status.FORBIDDEN);
               }
          }

          // Read again for every caller, since the response is built from this result; a row that
          // disappears between the two reads still ends in 404 here.
          BugReport res = bugReportDao.get(bugReportId);
          if (res == null) {
               throw new NotFoundException("There is no BugReport with id=" + bugReportId);
          }

          // Links are set on a builder copy of the stored report, first through the URI tool for
          // the report itself, then for each attached call id.
          BugReportBuilder bugReportBuilder = new BugReportBuilder(res);
          webApiConfiguration.getUriTool(AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS)
                  .setUriRecursive(bugReportBuilder);
          setBugReportCallIdsToURIs(bugReportBuilder, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS);
          return bugReportBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
     }

     /**
      * Admin-only listing; assureAccessAllowed rejects other callers before the DAO is touched.
      * Unlike get, the entries carry links from the URI tool but no call URIs, and they are built
      * without minimization.
      */
     @GET
     @Produces(MediaType.APPLICATION_JSON)
     @Timed
     public List<BugReport> getAll(@Context HttpServletRequest request){
          webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);
          
          List<BugReport> res = bugReportDao.getAllBasics();
          // Only a null result becomes 404; an empty table yields an empty JSON array.
          if (res == null) {
               throw new NotFoundException("There are no bugreports");
          }
          // setUriRecursive hands back the builder it filled, which is what lets it serve as a map
          // step here.
          final List<BugReportBuilder> resBuilder = res.stream()
                  .map(BugReportBuilder::new)
                  .map(brb ->
                          webApiConfiguration.getUriTool(AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS)
                                                  .setUriRecursive(brb))
                  .collect(Collectors.toList());
          return resBuilder.stream().map(BugReportBuilder::create).collect(Collectors.toList());
     }

     /**
      * Returns one stored call either as JSON or as an HTML page. The report basics are read for
      * every caller, admins included, because the HTML writer needs the report alongside the call.
      */
     @GET
     @Path("{bugReportId}/call/{callId}")
     @Produces("*/*")
     @Timed
     public Response getCall(@NotNull @PathParam("bugReportId") Integer bugReportId,
                             @NotNull @PathParam("callId") Integer callId,
                             @Context HttpServletRequest request) {
          final boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
          // Stays null for admins; the later ownership check runs only in the non-admin branch,
          // where this has been set and checked for null.
          GeniUrn authenticatedUser = null;
          if (!hasAdminAccess) {
               // get the authenticated user.
                authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
               if (authenticatedUser==null) {
                    LOG.info("Denied permission to get a BugReport call because not authenticated. "
                                     + "bugReportId="+bugReportId+" "
                                     +"callId="+callId
                    );
                    throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
               }
          }

          // check if the user owns the bugreport
          final BugReport bugReport = bugReportDao.getBasics(bugReportId);
          // For admins too, a missing report is a 404 before the call table is read.
          if (bugReport == null) {
               throw new NotFoundException("There is no BugReport with id=" + bugReportId);
          }
          if (!hasAdminAccess) {
               if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                    LOG.info("Denied permission to get bugreport call: "
                                     + "bugReport.getReporterUrn()="+bugReport.getReporterUrn()+" "
                                     + "authenticatedUser="+authenticatedUser+" "
                                     + "bugReportId="+bugReportId+" "
                                     + "callId="+callId
                    );
                    throw new WebApplicationException("Permission denied. You are not authorized to get calls of this bugreport.", Response.Status.FORBIDDEN);
               }
          }

          SerializableApiCallDetails res = bugReportCallDao.get(bugReportId, callId);
          if (res == null) {
               throw new NotFoundException("There is no SerializableApiCallDetails with bugReportId=" + bugReportId + " callId=" + callId);
          }

          // json or html?
          boolean acceptJson = false;
          // Negotiation is an exact, case-insensitive match on the whole Accept header:
          // "Application/JSON" yields JSON, but "application/json, text/html" or a missing header
          // yields HTML.
          String acceptHeader = request.getHeader("Accept");
          if (acceptHeader != null) {
               acceptJson = acceptHeader.equalsIgnoreCase("application/json");
          }

          if (acceptJson) {
               // Serialization is deferred until the response is written, so it happens after the
               // 200 status has been chosen.
               final StreamingOutput stream = new StreamingOutput() {
                    @Override
                    public void write(OutputStream os) throws IOException, WebApplicationException {
                         MAPPER.writer().writeValue(os,res);
                    }
               };
               return Response.ok(stream, "application/json").build();
          } else {
               final BugReportCallHtmlWriter htmlWriter = new BugReportCallHtmlWriter(bugReport,res);
               final StreamingOutput stream = new StreamingOutput() {
                    @Override
                    public void write(OutputStream os) throws IOException, WebApplicationException {
                         // Encodes the HTML as UTF-8 onto the response stream.
                         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, "UTF-8");
                         htmlWriter.toHtml(outputStreamWriter,false);
                    }
               };
               return Response.ok(stream, "text/html").build();
          }
     }

     /**
      * Lists the calls attached to a report under the same admin-or-owner rule as get. A report
      * whose call id list is null yields an empty list without consulting the call table;
      * otherwise the call DAO returns its minimal form of the calls stored under the report id.
      */
     @GET
     @Path("{bugReportId}/call")
     @Produces(MediaType.APPLICATION_JSON)
     @Timed
     public List<SerializableApiCallDetails> getAllCalls(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
          final boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
          if (!hasAdminAccess) {
               // get the authenticated user.
               final GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
               if (authenticatedUser == null) {
                    LOG.info("Denied permission to get all BugReport calls because not authenticated. "
                                     + "bugReportId=" + bugReportId + " "
                    );
                    throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
               }

               // check if the user owns the bugreport
               final BugReport bugReport = bugReportDao.getBasics(bugReportId);
               if (bugReport == null) {
                    throw new NotFoundException("There is no BugReport with id=" + bugReportId);
               }
               if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                    LOG.info("Denied permission to get all bugreport calls: "
                                     + "bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " "
                                     + "authenticatedUser=" + authenticatedUser + " "
                                     + "bugReportId=" + bugReportId
                    );
                    throw new WebApplicationException("Permission denied. You are not authorized to get all calls of this bugreport.", Response.Status.FORBIDDEN);
               }
          }

          // get the bugreport and check the callIds.
          final BugReport bugReport = bugReportDao.get(bugReportId);
          if (bugReport == null) {
               throw new NotFoundException("There is no BugReport with id=" + bugReportId);
          }
          if (bugReport.getApiCallDetailIds() == null) {
               return Collections.emptyList();
          }

          // FIXME?  the bugReport.getApiCallDetailIds() is not used here.  Maybe check the ids themselfes?

          return bugReportCallDao.getMinimalAllForBugReport(bugReportId);
     }

     /**
      * Serves the stored screenshot as PNG bytes after the same admin-or-owner check. The
      * screenshot is held as a Base64 string on the report and decoded on each request.
      */
     @GET
     @Path("{bugReportId}/screenshot")
     @Produces("image/png")
     @Timed
     public Response getScreenshot(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
          final boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
          if (!hasAdminAccess) {
               // get the authenticated user.
               final GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
               if (authenticatedUser == null) {
                    LOG.info("Denied permission to get all BugReport calls because not authenticated. "
                                     + "bugReportId=" + bugReportId + " "
                    );
                    throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
               }

               // check if the user owns the bugreport
               final BugReport bugReport = bugReportDao.getBasics(bugReportId);
               if (bugReport == null) {
                    throw new NotFoundException("There is no BugReport with id=" + bugReportId);
               }
               if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                    LOG.info("Denied permission to get all bugreport calls: "
                                     + "bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " "
                                     + "authenticatedUser=" + authenticatedUser + " "
                                     + "bugReportId=" + bugReportId
                    );
                    throw new WebApplicationException("Permission denied. You are not authorized to get all calls of this bugreport.", Response.Status.FORBIDDEN);
               }
          }

          // get the bugreport and check the screenshot.
          final BugReport bugReport = bugReportDao.get(bugReportId);
          if (bugReport == null) {
               throw new NotFoundException("There is no BugReport with id=" + bugReportId);
          }
          // A missing or blank screenshot is answered with a plain-text 404 response rather than
          // an exception, so the body says what is absent.
          if (bugReport.getScreenshot() == null || bugReport.getScreenshot().trim().isEmpty()) {
               return Response.status(Response.Status.NOT_FOUND)
                              .entity("This bugreport contains no screenshot")
                              .type(MediaType.TEXT_PLAIN_TYPE)
                              .build();
          }
          // Commons Codec decodes the stored Base64 text; a null result is reported as a server
          // error, since the report row itself exists.
          byte[] decodedImage = Base64.decodeBase64(bugReport.getScreenshot());
          if (decodedImage == null) {
               throw new WebApplicationException("The stored screenshot could not be decoded", Response.Status.INTERNAL_SERVER_ERROR);
          }

          // The decoded bytes are labeled image/png without their format being inspected.
          return Response.ok(decodedImage, "image/png").build();
     }

     /**
      * Outcome of storing a new report, filled by createdBugReport and read by the issue and mail
      * steps. bugreportViewerUri may be null, and each of its readers checks for that.
      */
     private static class CreatedBugReportInfo {
          /**
           * Database id returned by the DAO insert; it also appears in issue summaries and mail
           * subjects.
           */
          private Integer newId;
          private URI newUri;
          private String newUriAsString;
          /**
           * Link to the report in the external viewer, built from the last path segment of newUri;
           * null when that URI cannot be formed.
           */
          private URI bugreportViewerUri;
     }

     /**
      * Carries the result of the issue step to sendNewBugReportMail. The defaults mean mail is
      * sent and copied to the tracker's mail addresses, with no issue key or link.
      */
     private static class EmailCreationInfo {
          private boolean sendEmailNeeded = true;
          /**
           * Issue key shown in parentheses in the admin mail subject; null when no issue was
           * created or found.
           */
          private String issueKeyInEmailSubject = null;
          /**
           * Browse link appended to the admin mail body only when it is non-null.
           */
          private String issueUriForEmail = null;
          /**
           * True makes the tracker mail addresses recipients; false, set once an issue was created
           * or commented on, moves them to reply-to instead.
           */
          private boolean sendEmailToJira = true;
     }

     /**
      * Stores a new report and returns 201 with its API URI as Location. The insert comes first
      * because the new id and URI are embedded in the issue and the mails. Any exception escaping
      * createJiraIssue is reported to the admin and replaced by withoutJiraIssue settings, so a
      * tracker failure still ends in a mail and a 201 response.
      */
     @POST
     @Consumes({MediaType.APPLICATION_JSON})
     @Timed
     public Response insert(@NotNull BugReport bugReport, @Context HttpServletRequest request) {
          webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);

          final CreatedBugReportInfo createdBugReportInfo = createdBugReport(bugReport);
          EmailCreationInfo emailCreationInfo;

          try {
               emailCreationInfo = createJiraIssue(bugReport, createdBugReportInfo);
          } catch (Exception e) {
               LOG.error("Failed to create jira issue. Will fall back to safe email settings.");
               emailSender.sendToAdmin("Error in createJiraIssue", "There was an internal error while processing calling createJiraIssue.\n" +
                                                                   "The fallback was triggered, so a mail will still be sent.\n" +
                                                                   "\n" +
                                                                   "Stacktrace:\n" +
                                                                   IOUtils.exceptionToStacktraceString(e));
               emailCreationInfo = withoutJiraIssue(bugReport, createdBugReportInfo);
          }

          // Mail errors are caught inside sendNewBugReportMail, so reaching the return does not
          // depend on delivery.
          sendNewBugReportMail(bugReport, createdBugReportInfo, emailCreationInfo);

          return Response.created(createdBugReportInfo.newUri).build();
     }

     /**
      * Inserts the report and derives its URIs. Example: if newUri ends in "/bugreport/42", the
      * text after the last slash is "42" and the viewer URI is the fixed viewer base plus "42";
      * with no slash, the bare base is used. A URISyntaxException leaves the viewer URI null
      * instead of failing the request.
      */
     @Nonnull
     private CreatedBugReportInfo createdBugReport(@NotNull BugReport bugReport) {
          final CreatedBugReportInfo createdBugReportInfo = new CreatedBugReportInfo();
          // DAO exceptions are not caught here, so a failed insert aborts insert() before any
          // issue or mail work.
          createdBugReportInfo.newId = bugReportDao.insert(bugReport);
          createdBugReportInfo.newUri = getBugReportURI(createdBugReportInfo.newId, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS);
          createdBugReportInfo.newUriAsString = createdBugReportInfo.newUri.toASCIIString();
          int lastSlashIndex = createdBugReportInfo.newUriAsString.lastIndexOf('/');
          try {
               if (lastSlashIndex != -1) {
                    final String issueId = createdBugReportInfo.newUriAsString.substring(lastSlashIndex + 1);
                    createdBugReportInfo.bugreportViewerUri = new URI("https://monitor.example/bugreport/" + issueId); //FIXME move to config?
               } else {
                    createdBugReportInfo.bugreportViewerUri = new URI("https://monitor.example/bugreport/"); //FIXME move to config?
               }
          } catch (URISyntaxException e) {
               LOG.error("Should not occur", e);
               createdBugReportInfo.bugreportViewerUri = null;
          }
          return createdBugReportInfo;
     }

     /**
      * Files the report with the tracker and records what the mail step should do; without a
      * client it falls back to withoutJiraIssue. Uncaught-exception reports are matched by summary
      * against existing issues and are either commented on or filed with links to related issues.
      * Every other report becomes a new issue whose type follows the report type. A failure inside
      * either branch mails the admin and clears the key and link.
      */
     @Nonnull
     private EmailCreationInfo createJiraIssue(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo) {
          final EmailCreationInfo emailCreationInfo = new EmailCreationInfo();

          final JiraClient jiraClient = oAuthResource.getJiraClient();
          if (jiraClient == null) {
               LOG.info("Jira client disabled: will not try to create jira issue");
               return withoutJiraIssue(bugReport, createdBugReportInfo);
          }

          if (bugReport.getReportType() == BugReport.ReportType.UNCAUGHT_EXCEPTION) {
               final String stackTraceFull;
               final String stackTracePartial;
               // For these reports the subject holds the stack trace text, used both as the
               // summary search term and as the new issue's summary.
               stackTraceFull = bugReport.getSubject();

               // the part before the last "@" is used to find related issues
               final int atLocation = stackTraceFull.lastIndexOf("@");
               stackTracePartial = atLocation != -1 ? stackTraceFull.substring(0, atLocation) : stackTraceFull;

               try {
                    // An exact summary match means the same error was already filed, so the first
                    // matching key gets a comment with the new report's links instead of a second
                    // issue.
                    final List<String> issueKeys = jiraClient.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(stackTraceFull), true);
                    if (!issueKeys.isEmpty()) {
                         // duplicate => add a comment to the existing issue
                         emailCreationInfo.issueKeyInEmailSubject = issueKeys.get(0);

                         jiraClient.addComment(issueKeys.get(0),
                                               "Another bugreport had the same error: " + createdBugReportInfo.newUri.toASCIIString() + "  " + (createdBugReportInfo.bugreportViewerUri==null ? "" : createdBugReportInfo.bugreportViewerUri.toASCIIString()));
                         // Clearing this keeps the tracker mail addresses out of the recipients,
                         // since the tracker already holds the report.
                         emailCreationInfo.sendEmailToJira = false;
                    } else {
                         //check if something is related, and report those.
                         List<String> relatedIssueKeys = jiraClient.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(stackTracePartial), true);

                         emailCreationInfo.issueKeyInEmailSubject = jiraClient.createIssue("FEDIBBTDEV",
                                                                                           bugReport.getSubject(),
                                                                                           createIssueDescription(bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri),
                                                                                           "Bug",
                                                                                           Arrays.asList("uncaught_exception"),
                                                                                           Collections.singletonList("jFed experimenter GUI"),
                                                                                           "", //no parentKey
                                                                                           null, //no targetVersions
                                                                                           relatedIssueKeys);
                         emailCreationInfo.sendEmailToJira = false;
                    }

                    // FINALLY, create a link to the issue into the email
                    if (emailCreationInfo.issueKeyInEmailSubject != null) {
                         emailCreationInfo.issueUriForEmail = "https://jira.example/browse/" + emailCreationInfo.issueKeyInEmailSubject;
                    }
               } catch (Exception e) {
                    emailSender.sendToAdmin("Error processing UNCAUGHT_EXCEPTION",
                                            "There was an internal error while processing an UNCAUGHT_EXCEPTION:\n\n" +
                                            IOUtils.exceptionToStacktraceString(e));

                    // Clearing both hides the issue from the mail subject and body;
                    // sendEmailToJira keeps whatever value the try reached, which is true unless
                    // the tracker call had already returned.
                    emailCreationInfo.issueKeyInEmailSubject = null;
                    emailCreationInfo.issueUriForEmail = null;
               }
          } else {
               // not an uncaught exception => just create a bug/task/question/...

               try {
                    // Example: id 42, reporter resource name "u1" and subject "Crash" give the
                    // summary "FB #42 (u1): Crash"; when parse yields null, the name is "?".
                    final GeniUrn userUrn = GeniUrn.parse(bugReport.getReporterUrn());
                    final String username = (userUrn == null ? "?" : userUrn.getEncodedResourceName());
                    final String summary = "FB #" + createdBugReportInfo.newId + " (" + username + "): " + bugReport.getSubject();

                    // set categories
                    String issueTypeName = "Bug";
                    boolean aboutExperimenterGui = false;
                    if (bugReport.getReportType() != null) {
                         switch (bugReport.getReportType()) {
                              case CONNECTIVITY:
                                   issueTypeName = "Task";
                                   break;
                              case FEATURE:
                                   issueTypeName = "New Feature";
                                   break;
                              case QUESTION:
                                   issueTypeName = "Task";
                                   break;
                              case BUG:
                                   issueTypeName = "Bug";
                                   aboutExperimenterGui = true;
                                   break;
                              case OTHER:
                                   issueTypeName = "Task";
                                   break;
                              default:
                                   issueTypeName = "Bug";
                                   break;
                         }
                    }
                    final List<String> components = aboutExperimenterGui ? Collections.singletonList("jFed experimenter GUI") : Collections.emptyList();

                    emailCreationInfo.issueKeyInEmailSubject = jiraClient.createIssue("FEDIBBTDEV",
                                                                                      summary,
                                                                                      createIssueDescription(bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri),
                                                                                      issueTypeName,
                                                                                      Collections.singletonList("fedmon_feedback"),
                                                                                      components,
                                                                                      "", //no parentKey
                                                                                      null, //no targetVersions
                                                                                      null //no relates to
                    );
                    // Reached only after createIssue has returned, so the tracker addresses move
                    // to reply-to for the mail.
                    emailCreationInfo.sendEmailToJira = false;

                    // FINALLY, create a link to the issue into the email
                    emailCreationInfo.issueUriForEmail = "https://jira.example/browse/" + emailCreationInfo.issueKeyInEmailSubject;
               } catch (Exception e) {
                    // Mirrors the uncaught-exception branch: the admin gets the stack trace, and
                    // the mail goes out without an issue reference.
                    emailSender.sendToAdmin("Error processing fedmon feedback",
                                            "There was an internal error while processing fedmon feedback:\n\n" +
                                            IOUtils.exceptionToStacktraceString(e));

                    emailCreationInfo.issueKeyInEmailSubject = null;
                    emailCreationInfo.issueUriForEmail = null;
               }
          }
          return emailCreationInfo;
     }

     /**
      * Settings used when no issue is filed, whether because there is no client or after a
      * failure: mail is sent, the tracker mail addresses are recipients, and no key or link
      * appears.
      */
     @Nonnull
     private EmailCreationInfo withoutJiraIssue(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo) {
          final EmailCreationInfo emailCreationInfo = new EmailCreationInfo();
          emailCreationInfo.issueKeyInEmailSubject = null;
          emailCreationInfo.issueUriForEmail = null;
          emailCreationInfo.sendEmailNeeded = true;
          emailCreationInfo.sendEmailToJira = true;
          return emailCreationInfo;
     }

     /**
      * Sends the admin mail and, when requested and allowed, a second mail to the public list.
      * Recipients are the configured tos plus the tracker addresses, either as recipients or, when
      * sendEmailToJira is false, as reply-to together with the sender and the user. Everything is
      * wrapped in a catch-all, so mail trouble is logged and reported to the admin instead of
      * failing the request.
      */
     private void sendNewBugReportMail(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo, EmailCreationInfo emailCreationInfo) {
          if (emailCreationInfo.sendEmailNeeded) {
               try {
                    // Copied so that the addAll calls below never alter the configured list.
                    List<InternetAddress> tos = new ArrayList<>(bugReportConfiguration.getBugReportTos());
                    List<InternetAddress> replyTos = new ArrayList<>();

                    // extra addresses if enabled
                    if (bugReportConfiguration.getBugReportJiraAddresses() != null) {
                         if (emailCreationInfo.sendEmailToJira) {
                              tos.addAll(bugReportConfiguration.getBugReportJiraAddresses());
                         } else {
                              // enabled, but not going to jira => add jira to the reply-to addresses.
                              replyTos.add(bugReportConfiguration.getBugReportFrom());
                              replyTos.addAll(bugReportConfiguration.getBugReportJiraAddresses());
                         }
                    }

                    // Two CC variants: the empty one is used for the admin mail when the report
                    // also goes to the public list, where the user is CC'd instead.
                    List<InternetAddress> ccsWithoutUser = new ArrayList<>();
                    List<InternetAddress> ccsWithUser = new ArrayList<>();

                    // The user is CC'd only with a non-blank address that parses, and never for
                    // uncaught-exception reports.
                    if (bugReport.getMail() != null && !bugReport.getMail().trim().isEmpty()) {
                         if (!bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                              try {
                                   final InternetAddress userAddress = new InternetAddress(bugReport.getMail());

                                   // email the user (CC)
                                   ccsWithUser.add(userAddress);

                                   // reply-to/user
                                   if (!replyTos.isEmpty()) {
                                        // The user joins reply-to only when reply-to is already in
                                        // use, so an empty list stays empty and the user is
                                        // reached through CC alone.
                                        replyTos.add(userAddress);
                                   }
                              } catch (AddressException e) {
                                   LOG.warn("Invalid user email address \"" + bugReport.getMail() + "\". Will not try to CC to user.", e);
                              }
                         } else {
                              LOG.debug("Skipped adding user email because this is an UNCAUGHT_EXCEPTION bugreport.");
                         }
                    }

                    // Only reporters whose URN starts with this wall2 user prefix have their
                    // report forwarded to the public list; createMailBody warns admins about the
                    // others.
                    final boolean isWall2User = bugReport.getReporterUrn() != null && bugReport.getReporterUrn().startsWith("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+");

                    String body = createMailBody(false, bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri);
                    // Example: id 42 with issue key KEY-7 gives "#42 (KEY-7)", and without a key
                    // just "#42".
                    String idHelper = "#" + createdBugReportInfo.newId + ( emailCreationInfo.issueKeyInEmailSubject ==null ? "" : " ("+ emailCreationInfo.issueKeyInEmailSubject +")" );
                    String subject = "jFed Feedback " + idHelper + ": " + bugReport.getSubject();
                    if (bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                         subject = "jFed UncaughtEx " + idHelper + ": " + bugReport.getSubject();
                    }

                    // Appended to the body only when a browse link exists; the null check happens
                    // at the send call.
                    String jiraLinkLine = "jFed admins can access the Jira issue: " + emailCreationInfo.issueUriForEmail + "\n";

                    // Admin mail: full body, issue key in the subject, and the user left out of CC
                    // when the public list will carry the report.
                    emailSender.sendTo(bugReportConfiguration.getBugReportFrom(), replyTos, tos, bugReport.getPostOnPublicListOrDefault() ? ccsWithoutUser : ccsWithUser, subject, body + (emailCreationInfo.issueUriForEmail ==null ? "" : jiraLinkLine));

                    //send also to public list
                    if (bugReport.getPostOnPublicListOrDefault()) {
                         // tos and replyTos are extended in place, so the public mail also reaches
                         // the admin recipients and any tracker addresses added earlier.
                         if (isWall2User) {
                              tos.addAll(bugReportConfiguration.getBugReportPublicTos());
                              if (!replyTos.isEmpty()) {
                                   replyTos.addAll(bugReportConfiguration.getBugReportPublicTos());
                              }
                              // The public version uses the reduced body and a subject without the
                              // issue key.
                              body = createMailBody(true, bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri);
                              subject = "jFed Feedback #" + createdBugReportInfo.newId + ": " + bugReport.getSubject();
                              if (bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                                   subject = "jFed UncaughtEx #" + createdBugReportInfo.newId + ": " + bugReport.getSubject();
                              }

                              emailSender.sendTo(bugReportConfiguration.getBugReportFrom(), replyTos, tos, ccsWithUser, subject, body);
                         } else {
                              LOG.info("Skipping public list mail because user is not a wall2 user.");
                         }
                    }
               } catch (Throwable t) {
                    LOG.error("Something went wrong sending a mail to the admin about a new bugreport", t);
                    try {
                         //FIXME better to mail already mentioned infos about the bugreport...
                         emailSender.sendExceptionToAdmin("bugreport.create " + createdBugReportInfo.newId, t);
                    } catch (Throwable t2) {
                         LOG.error("Something went wrong sending a mail to the admin about the error creating a new bugreport", t2);
                    }
               }
          }
     }

     /**
      * Builds the issue text in the tracker's wiki markup: square brackets make links, double
      * braces monospace text, quote blocks wrap the description, exclamation marks embed an image
      * and double question marks mark a citation. Type and target lines are left out when they
      * equal OTHER, and testbeds become nested bullet items.
      */
     @Nonnull
     private String createIssueDescription(@Nonnull BugReport bugReport, @Nonnull URI newUri, @Nullable URI bugreportViewerUri) {
          String desc = "";

          desc += "BugReport json: [" + newUri.toASCIIString() + "]\n";
          if (bugreportViewerUri != null) {
               desc += "BugReport view: [" + bugreportViewerUri.toASCIIString() + "]\n";
          }
          desc += "\n";
          desc += "User email: [mailto:" + bugReport.getMail() + "]\n";
          desc += "User URN: {{" + bugReport.getReporterUrn() + "}} ([Wall2 Users|https://users.example/showuser_list.php3])\n";
          desc += "\n";
          desc += "Feedback:\n";
          if (!bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.OTHER)) {
               desc += "* Type: {{" + bugReport.getReportTypeOrDefault().getHrn() + "}}\n";
          }
          if (!bugReport.getReportTargetOrDefault().equals(BugReport.ReportTarget.OTHER)) {
               desc += "* About: {{" + bugReport.getReportTargetOrDefault().getHrn() + "}}\n";
          }
          if (bugReport.getRelatedTestbeds() != null && !bugReport.getRelatedTestbeds().isEmpty()) {
               desc += "* Related testbeds:\n";
               desc += bugReport.getRelatedTestbeds().stream()
                                .map(GeniUrn::getValue)
                                .map(s -> "** {{"+s+"}}")
                                .collect(Collectors.joining("\n")) + "\n";
          }
          desc += "* Description:\n";
          desc += "{quote}\n";
          desc += bugReport.getDescription() + "\n";
          desc += "{quote}\n";
          desc += "* jFed Version: " + bugReport.getVersion() + "\n";
          desc += "* jFed Environment: " + bugReport.getEnvironment() + "\n";
          desc += "* Send to mailinglist: " + (bugReport.getPostOnPublicListOrDefault() ? "??Yes??" : "??No??") + "\n";
          // A null id list is shown as unknown rather than as zero.
          desc += "* Included calls: " + (bugReport.getApiCallDetailIds() == null ? "Unknown (at time of issue creation)" : bugReport.getApiCallDetailIds().size() + "") + "\n";
          // This is the path getScreenshot serves, so the embedded image is fetched from this API.
          final String screenshotUri = newUri.toASCIIString() + "/screenshot";
          if (bugReport.getScreenshot() != null && !bugReport.getScreenshot().trim().isEmpty()) {
               desc += "* Includes screenshot: Yes:\n";
               desc += "!" + screenshotUri + "|align=right, vspace=4!\n";
          } else {
               desc += "* Includes screenshot: No\n";
          }
          desc += "\n\n";

          return desc;
     }

     /**
      * Builds the plain-text mail body. The public-list variant keeps the sender line, feedback
      * fields and description, but drops the details block with URN, version, environment, counts
      * and admin links.
      */
     @Nonnull
     private String createMailBody(boolean publicList, @Nonnull BugReport bugReport, @Nonnull URI newUri, @Nullable URI bugreportViewerUri) {
          String body = "The jFed Experimenter GUI sent feedback for user " + bugReport.getMail() + "\n\n";

          body += "Feedback:\n";
          if (!bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.OTHER)) {
               body += "  Type: " + bugReport.getReportTypeOrDefault().getHrn() + "\n";
          }
          if (!bugReport.getReportTargetOrDefault().equals(BugReport.ReportTarget.OTHER)) {
               body += "  About: " + bugReport.getReportTargetOrDefault().getHrn() + "\n";
          }
          if (bugReport.getRelatedTestbeds() != null && !bugReport.getRelatedTestbeds().isEmpty()) {
               // The continuation indent is twenty spaces, the length of the prefix, so each
               // further testbed URN lines up under the first.
               final String prefix = "  Related testbeds: ";
               String spaces = "                    ";
               body += prefix + bugReport.getRelatedTestbeds().stream()
                                         .map(GeniUrn::getValue)
                                         .collect(Collectors.joining("\n" + spaces)) + "\n";
          }
          body += "\n";
          String descriptionPrefix = "Description: ";
          // The description goes through TextUtil.indent with level 3 to set it off under its
          // heading.
          body += descriptionPrefix + "\n"
                  + TextUtil.indent(3, bugReport.getDescription())
                  + "\n";
          body += "\n\n";

          if (!publicList) {
               // Uses the same prefix test as sendNewBugReportMail, so the warning appears exactly
               // when the public mail will be skipped.
               final boolean isWall2User = bugReport.getReporterUrn() != null && bugReport.getReporterUrn().startsWith("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+"); //FIXME load prefix from config

               body += "Details:\n";
               body += "  User URN: " + bugReport.getReporterUrn() ;
               body += "\n";
               if (!isWall2User && bugReport.getPostOnPublicListOrDefault()) {
                    body += "            **WARNING** This is not a wall2 user, yet a mail to the public list was requested. (will not send mail to public list)";
                    body += "\n";
               }
               body += "  User email: " + bugReport.getMail() + "\n";
               body += "  jFed Version: " + bugReport.getVersion() + "\n";
               body += "  jFed Environment: " + bugReport.getEnvironment() + "\n";
               body += "  Send to mailinglist: " + (bugReport.getPostOnPublicListOrDefault() ? "Yes" : "No") + "\n";
               body += "  Included calls: " + (bugReport.getApiCallDetailIds() == null ? "Unknown (at time of this mail)" : bugReport.getApiCallDetailIds().size() + "") + "\n";
               final String screenshotUri = newUri.toASCIIString() + "/screenshot";
               // The screenshot line appears only when a screenshot exists, and then it carries
               // the path getScreenshot serves.
               if (bugReport.getScreenshot() != null && !bugReport.getScreenshot().trim().isEmpty()) {
                    body += "  Includes screenshot: " + ((bugReport.getScreenshot() == null || bugReport.getScreenshot().trim().isEmpty()) ? "No" : "Yes: " + screenshotUri) + "\n";
               }
               body += "\n\n";

               // The API and viewer links appear in this branch only, so the public list never
               // receives them.
               body += "jFed admins can find additional details at: " + newUri.toASCIIString();
               if (bugreportViewerUri != null) {
                    body += " and " + bugreportViewerUri.toASCIIString();
               }
               body += "\n";
          }

          return body;
     }

     /**
      * Attaches one serialized API call to a report under the same admin-or-owner rule as the
      * readers. The call id is taken from the body itself, and the Location header is built from a
      * string such as "42/call/7" through the URI tool, matching getCall's path.
      */
     @POST
     @Path("{bugReportId}/call")
     @Consumes({MediaType.APPLICATION_JSON})
     @Timed
     public Response insertCall(@NotNull @PathParam("bugReportId") Integer bugReportId,
                                @NotNull SerializableApiCallDetails serializableApiCallDetails,
                                @Context HttpServletRequest request) {
          final boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
          if (!hasAdminAccess) {
               // get the authenticated user.
               final GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
               if (authenticatedUser == null) {
                    LOG.info("Denied permission to add a BugReport call because not authenticated. "
                                     + "bugReportId=" + bugReportId + " "
                    );
                    throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
               }

               // check if the user owns the bugreport
               final BugReport bugReport = bugReportDao.getBasics(bugReportId);
               if (bugReport == null) {
                    throw new NotFoundException("There is no BugReport with id=" + bugReportId);
               }
               if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                    LOG.info("Denied permission to add bugreport call: "
                                     + "bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " "
                                     + "authenticatedUser=" + authenticatedUser + " "
                                     + "bugReportId=" + bugReportId
                    );
                    throw new WebApplicationException("Permission denied. You are not authorized to add calls to this bugreport.", Response.Status.FORBIDDEN);
               }
          }

          final int callId = serializableApiCallDetails.getId();
          final int rowsInserted = bugReportCallDao.insert(bugReportId, callId, serializableApiCallDetails);
          // Any count other than exactly one, including zero, is treated as a failed store and
          // answered with 500.
          if (rowsInserted != 1) {
               throw new WebApplicationException("Could not include call. rowsInserted=" + rowsInserted, Response.Status.INTERNAL_SERVER_ERROR);
          }

          return Response.created(getBugReportCallURI(bugReportId, callId, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS)).build();
     }

     @DELETE
     @Path("{id}")
     @Timed
     public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
          webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);

          // NOT YET IMPLEMENTED
          throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
     }

     @DELETE
     @Path("{bugReportId}/call/{callId}")
     @Timed
     public void deleteCall(@NotNull @PathParam("bugReportId") Integer bugReportId, @NotNull @PathParam("callId") Integer callId, @Context HttpServletRequest request) {
          webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);

          // NOT YET IMPLEMENTED
          throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
     }

     /**
      * Asks the URI tool of the given type for the report's address; createdBugReport and get use
      * the authenticated HTTPS form.
      */
     private URI getBugReportURI(int bugReportId, AbstractWebApiConfigurationIface.UriType uriType) {
          return webApiConfiguration.getUriTool(uriType)
                  .getUriUsingFedmonObject(BugReport.class, bugReportId);
     }

     /**
      * Reuses the report URI mechanism with a composite id string; for example, 42 and 7 become
      * "42/call/7", matching this resource's call endpoint paths.
      */
     private URI getBugReportCallURI(int bugReportId, int callId, AbstractWebApiConfigurationIface.UriType uriType) {
          return webApiConfiguration.getUriTool(uriType)
                  .getUriUsingFedmonObject(BugReport.class, bugReportId + "/call/" + callId);
     }

     /**
      * Converts the call ids on a builder into call URIs. Nothing is set when the builder has no
      * id or no id list, so the builder keeps whatever call URIs it already had.
      */
     private void setBugReportCallIdsToURIs(BugReportBuilder bugReportBuilder, AbstractWebApiConfigurationIface.UriType uriType) {
          if (bugReportBuilder.getId() == null || bugReportBuilder.getApiCallDetailIds() == null) {
               return;
          }
          // FIXME if the bugreport is meant for minimization for SHARED_ID,
          //    the references to calls should be SHARED_ID as well.  => set this also?
          bugReportBuilder.setApiCallDetailUris(bugReportBuilder.getApiCallDetailIds().stream()
                                                        .map(callId -> getBugReportCallURI(bugReportBuilder.getId(), callId, uriType))
                                                        .collect(Collectors.toList()));
     }
}
