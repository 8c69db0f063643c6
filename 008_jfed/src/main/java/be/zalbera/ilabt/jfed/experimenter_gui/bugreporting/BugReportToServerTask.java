/*
 * Submits a bug report to a web API as a JavaFX background Task. It waits for the composer's
 * preparation, creates the report through a FedmonWebApiClientDirect, then posts each API call
 * detail the composer hands out as a JSON body to a call endpoint built from the id the server
 * returned. The client gets a config that forwards URI builders, trust store and user credentials
 * to the supplied config but returns a null logger. Progress is re-read from the composer after
 * each step, and the task's value is the created report's id.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javafx.concurrent.Task;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportToServerTask extends Task<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(BugReportToServerTask.class);

    /**
     * Call uploads go to this base plus "/{id}/call"; for a created id of 42 that is
     * ".../bugreport/42/call".
     */
    private static final String BUG_REPORT_URL = "https://bugreport-api.example/bugreport";

    private final BugReportComposer bugReportComposer;

    private final FedmonWebApiClientDirect fedmonWebApiClient;

    public BugReportToServerTask(BugReportComposer bugReportComposer, FedmonWebApiClientConfig origFedmonWebApiClientConfig) {
        this.bugReportComposer = bugReportComposer;

        FedmonWebApiClientConfig noLoggingFedmonWebApiClientConfig = new FedmonWebApiClientConfig() {
            @Override
            public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, boolean includes) {
                return origFedmonWebApiClientConfig.getUriBuilder(objectClass, includes);
            }

            @Override
            public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, String jsonLdId, boolean includes) {
                return origFedmonWebApiClientConfig.getUriBuilder(objectClass, jsonLdId, includes);
            }

            @Override
            public JFedTrustStore getTrustStore() {
                return origFedmonWebApiClientConfig.getTrustStore();
            }

            @Override
            public List<X509Certificate> getUserCertificateChain() {
                return origFedmonWebApiClientConfig.getUserCertificateChain();
            }

            @Override
            public PrivateKey getUserPrivateKey() {
                return origFedmonWebApiClientConfig.getUserPrivateKey();
            }

            // This method has no @Override, so it replaces the original config's logger only if
            // FedmonWebApiClientConfig declares getLogger with exactly this signature.
            public be.zalbera.ilabt.jfed.log.Logger getLogger() {
                return null;
            }
        };

        // Built once per task, so every request this task makes goes through the same client and
        // config.
        this.fedmonWebApiClient = new FedmonWebApiClientDirect(noLoggingFedmonWebApiClientConfig);

        // The title is set at construction, so it is already there when the task is shown, before
        // call() starts.
        updateTitle("Submit bugreport '" + bugReportComposer.getSubject() + "'");
    }

    @Override
    protected Integer call() throws Exception {
        if (!bugReportComposer.isPreparationFinished()) {
            updateMessage("Waiting for connectivity tests to finish");
            // workDone of -1 shows an indeterminate bar during the wait, whose length is unknown.
            updateProgress(-1, 0);
            String dotsString = "";
            while (!bugReportComposer.isPreparationFinished()) {
                dotsString += ".";
                if (dotsString.length() > 3)
                    dotsString = ".";
                updateMessage("Waiting for connectivity tests to finish" + dotsString);
                Thread.sleep(800);
            }
        }

        updateMessage("Preparing bug report");
        // Progress restarts at 0 of the composer's total here because the composer's own counter
        // moves while createBugReport runs.
        updateProgress(0, bugReportComposer.getTotalProgress());
        BugReport bugReport = bugReportComposer.createBugReport();
        updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());

        updateMessage("Sending bug report to Server");
        // The server's copy of the report is what supplies the id; the local bugReport has none to
        // use.
        BugReport createdBugReport = fedmonWebApiClient.create(bugReport);
        // Held in a local so the callback below can build URIs from it, as lambdas capture only
        // effectively final locals.
        Integer createdId = createdBugReport.getId();
        updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());

        updateMessage("Sending call logs to Server");
        // The id argument is not used: every detail goes to the same call endpoint of the created
        // report, one POST per detail.
        bugReportComposer.iterateOverApiCallDetails((id, detail) -> {

            String callCreateUriString = BUG_REPORT_URL + "/" + createdId + "/call";
            URI callCreateUri;
            try {
                callCreateUri = new URI(callCreateUriString);
            } catch (URISyntaxException e) {
                LOG.error("Failed to create bugreport call URI: \"" + callCreateUriString + "\"", e);
                // The URI error is logged with the offending string and then rethrown unchanged
                // out of the callback.
                throw e;
            }

            final String jsonData;
            try {
                jsonData = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(detail);
            } catch (JsonProcessingException e) {
                failed();
                LOG.error("Error converting call detail to JSON", e);
                // A serialization failure ends the callback with an unchecked exception that
                // carries the Jackson error as its cause.
                throw new RuntimeException("Error converting call detail to JSON", e);
            }
            // The body is sent as application/json with an explicit UTF-8 charset.
            StringEntity callDataEntity = new StringEntity(jsonData, ContentType.create("application/json", "UTF-8"));


            try {
                // create call
                fedmonWebApiClient.contactServer(callCreateUri, callDataEntity, FedmonWebApiClientDirect.HttpMethod.POST, null, null);

            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                // TODO: deal with exception
                LOG.error("Server error: Failed to create bugreport @ " + callCreateUri.toASCIIString(), e);
                // The server error is logged with the target URI and then rethrown unchanged.
                throw e;
            }

            // Updated after each posted detail, so the bar advances once per call log sent.
            updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());
        });

        // This is the same id that was placed in createdId above.
        return createdBugReport.getId();
    }


    /// file body that keeps track of how many bytes have been written
    private static class FileBodyWithProgress extends FileBody {
        /**
         * A FileBody that counts the bytes of the file written to the request body, so a
         * percentage can be read while the upload runs.
         */
        private FileBodyWithProgress(File file, String mimeType, String charset) {
            super(file, mimeType, charset);
        }

        /**
         * Null until writeTo runs; each writeTo replaces it with a new counting stream, so the
         * count restarts at zero on every write.
         */
        private OutputStreamProgress outstream;

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The target stream is wrapped before the parent's writeTo sees it, so every byte the
            // parent writes passes through the counter.
            this.outstream = new OutputStreamProgress(outstream);
            super.writeTo(this.outstream);
        }

        /**
         * get progress (%)
         *
         * @return progress %
         */
        public int getProgress() {
            // Before any write has started there is nothing to measure, so progress is 0.
            if (this.outstream == null)
                return 0;

            long contentLength = this.getContentLength();
            // An unknown or zero content length returns 0, which also keeps the division below
            // from dividing by zero.
            if (contentLength <= 0)
                return 0;
            long writtenLength = this.outstream.getWrittenLength();
            // Multiplying before dividing keeps integer division from flooring to 0; for 250 of
            // 1000 bytes, 100 * 250 / 1000 gives 25.
            return (int) (100 * writtenLength / contentLength);
        }




    }

    /**
     * Forwards every write, flush and close to the wrapped stream and counts how many bytes have
     * been written through it.
     */
    private static class OutputStreamProgress extends OutputStream {

        private final OutputStream outstream;
        /**
         * An AtomicLong, so another thread can read the count while the writing thread is still
         * adding to it.
         */
        private final AtomicLong bytesWritten = new AtomicLong(0);

        public OutputStreamProgress(OutputStream outstream) {
            this.outstream = outstream;
        }

        @Override
        public void write(int b) throws IOException {
            outstream.write(b);
            // The count is added only after the wrapped write returns, so bytes from a write that
            // throws are not counted.
            bytesWritten.incrementAndGet();
        }

        @Override
        public void write(byte[] b) throws IOException {
            outstream.write(b);
            // The whole array is counted, matching a write of b.length bytes.
            bytesWritten.addAndGet(b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            outstream.write(b, off, len);
            // Only len bytes are counted, not the array's size, since only the slice from off is
            // written.
            bytesWritten.addAndGet(len);
        }

        @Override
        public void flush() throws IOException {
            outstream.flush();
        }

        @Override
        public void close() throws IOException {
            outstream.close();
        }

        public long getWrittenLength(){
            // Gives the bytes written so far, read atomically.
            return bytesWritten.get();
        }
    }

    @Override
    protected void failed() {
        // Only logs: the message, or "no exception" when none is set, plus the exception as the
        // last argument so SLF4J prints its stack trace.
        LOG.error("Writing bugreport to server failed: {}", getException() != null ? getException().getMessage() : "no exception", getException());
    }

}
