/*
 * Writes the bug report to a temporary file through the inherited file task, then uploads that
 * file as a multipart POST and returns the server's response body as the task result. Progress
 * runs on one 0..1 scale. The file-writing stage fills the first 70% through the overridden
 * updateProgress. The upload fills the rest through updateToServerProgress, fed by a byte-counting
 * stream wrapped around the request body while a separate thread runs the POST. The temporary file
 * is deleted after the upload attempt, whether it succeeds or fails.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportToServerTask extends BugReportToFileTask {
    private final static Logger LOG = LoggerFactory.getLogger(BugReportToServerTask.class);

    private static final String BUG_REPORT_URL = "https://bugreports.example/submit.php";
    /**
     * Built once when the class loads and shared by every upload; a failure here surfaces as an
     * error while initialising the class.
     */
    private static final SSLConnectionSocketFactory unsafeSslSocketFactory = createUnsafeSslConnectionSocketFactory();

    /**
     * Fraction of the overall progress bar given to writing the file; the upload gets the
     * remaining 0.3.
     */
    private static final double PARENT_SHARE_IN_PROGRESS = 0.7;

    private static SSLConnectionSocketFactory createUnsafeSslConnectionSocketFactory() {
        try {
            final SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Passing null for key managers, trust managers and random source makes the context
            // use the platform defaults for each; the factory below adds the library's default
            // hostname verifier.
            sslcontext.init(null, null, null);
            return new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (NoSuchAlgorithmException|KeyManagementException e) {
            throw new RuntimeException("Could not create an unsafe connection manager", e);
        }
    }

    public BugReportToServerTask(BugReportComposer bugReportComposer) {
        // The temporary file is created before the parent constructor runs, because it is passed
        // in as the parent's output file.
        super(bugReportComposer, createTempFile());
    }

    private static File createTempFile() {
        try {
            File file = File.createTempFile("bug-report", ".xml");
            // Removed at JVM exit as a fallback; call() also deletes it once the upload attempt
            // ends.
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            LOG.error("Could not create temporary bug report file", e);
            throw new RuntimeException("Could not create temporary bug report file", e);
        }
    }

    @Override
    protected String call() throws Exception {
        // Blocks until the report file is completely written; its success message is discarded,
        // and any failure propagates before an upload is attempted.
        super.call();

        // The try-with-resources closes the client, and the finally clause deletes the temporary
        // file even when writing or posting throws.
        try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(unsafeSslSocketFactory).build()) {
            // we make a new client for every upload
            HttpPost httpPost = new HttpPost(BUG_REPORT_URL);

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // The single part, named "bugreport", takes its MIME type and charset from the
            // library's XML content type constant.
            FileBodyWithProgress fileBodyWithProgress = new FileBodyWithProgress(this.outputFile, ContentType.APPLICATION_XML.getMimeType(), ContentType.APPLICATION_XML.getCharset().toString());
            multipartEntityBuilder.addPart("bugreport", fileBodyWithProgress);
            httpPost.setEntity(multipartEntityBuilder.build());

            // if we would execute in the same thread, the progress would not get updated
            FutureTask<HttpResponse> posterTask = new FutureTask<>(() -> httpClient.execute(httpPost));
            Thread thread = new Thread(posterTask, "BugReportPoster");
            thread.start();

            // Polls every 500 ms while the POST runs. The file body reports 0-100 percent,
            // measured against a total of 101, so even 100 percent gives 0.7 + 0.3 * 100 / 101 ≈
            // 0.997.
            while (!posterTask.isDone()) {
                updateToServerProgress(fileBodyWithProgress.getProgress(), 101);
                Thread.sleep(500);
            }
            updateMessage("Waiting for response from server");
            // get() rethrows any failure of the POST, wrapped in an ExecutionException, so the
            // task fails with it.
            HttpResponse response = posterTask.get();

            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 200-299 fails the task, with the status code and reason phrase in
            // the message.
            if (statusCode < 200 || statusCode >= 300)
                throw new IOException("bug report server returned " + statusCode + ": " + response.getStatusLine().getReasonPhrase());

            HttpEntity entity = response.getEntity();
            // A successful response without a body yields a null task result rather than a
            // failure.
            if (entity == null) {
                LOG.error("bug report server did not return info. {}: {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                return null;
            }

            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"))) {
                String line;
                // Lines are joined without separators, so a multi-line response comes back as a
                // single line.
                while ((line = reader.readLine()) != null)
                    result.append(line);
                return result.toString();
            } catch (IOException ex) {
                LOG.error("Error while reading from bug report server", ex);
                // A read error after a successful status also yields null rather than failing the
                // task.
                return null;
            }
        } finally {
            // clean up, the file was temporary anyway
            outputFile.delete();
        }
    }

    @Override
    protected void updateProgress(long workDone, long totalWork) {
        // Receives the parent's progress calls. The value -1 is passed through as indeterminate.
        // Otherwise the parent's fraction is scaled into the first 70%: 50 of 200 gives 0.7 * 50 /
        // 200 = 0.175.
        if (workDone == -1)
            super.updateProgress(-1, 0);
        else
            super.updateProgress(PARENT_SHARE_IN_PROGRESS * workDone / totalWork, 1);
    }

    private void updateToServerProgress(long workDone, long totalWork) {
        assert workDone <= totalWork : "Received work done of " + workDone + " while total work is " + totalWork;
        // Maps upload progress into the range 0.7 to 1: 50 of 101 gives 0.7 + 0.3 * 50 / 101 ≈
        // 0.849. The assert only runs when assertions are enabled.
        super.updateProgress(PARENT_SHARE_IN_PROGRESS + (1 - PARENT_SHARE_IN_PROGRESS) * (1.0*workDone/totalWork), 1);
    }

    @Override
    protected void updateStartFileWriteMessage() {
        updateMessage("Preparing bug report");
    }

    @Override
    protected void updateEndFileWriteMessage() {
        // Shown once the file is complete, just before the upload starts.
        updateMessage("Sending bug report to server");
    }


    /**
     * File body whose writeTo wraps the target stream in a byte counter, so another thread can
     * read upload progress while the client sends the file.
     */
    private static class FileBodyWithProgress extends FileBody {
        private OutputStreamProgress outstream;

        private FileBodyWithProgress(File file, String mimeType, String charset) {
            super(file, mimeType, charset);
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            // A new counter is created on each writeTo, so progress restarts from zero if the
            // entity is written again.
            this.outstream = new OutputStreamProgress(outstream);
            super.writeTo(this.outstream);
        }

        /**
         *  This method may be used to calculate how much information has been transferred between client and server.
         * @return 0-100 progress
         */
        public int getProgress() {
            // Before the client starts writing the body, progress is 0.
            if (outstream == null)
                return 0;

            long contentLength = getContentLength();
            if (contentLength <= 0) // Prevent division by zero and negative values
                return 0;

            long writtenLength = outstream.getWrittenLength();
            // Multiplies before dividing in long arithmetic, so small fractions are not truncated
            // to zero first: 5000 of 20000 bytes gives 100 * 5000 / 20000 = 25.
            return (int) (100 * writtenLength / contentLength);
        }
    }

    /**
     * Output stream decorator that forwards each write and counts the bytes passed on. The count
     * grows only after the wrapped write returns, so a write that throws is not counted.
     */
    private static class OutputStreamProgress extends OutputStream {
        private final OutputStream outstream;
        /**
         * Volatile so the polling thread reads the latest count written by the posting thread.
         */
        private volatile long bytesWritten = 0;

        public OutputStreamProgress(final OutputStream outstream) {
            this.outstream = outstream;
        }

        @Override
        public void write(int b) throws IOException {
            this.outstream.write(b);
            this.bytesWritten ++;
        }

        @Override
        public void write(byte[] b) throws IOException {
            this.outstream.write(b);
            // Counts the whole array length, matching what write(byte[]) forwards.
            this.bytesWritten += b.length;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.outstream.write(b, off, len);
            this.bytesWritten += len;
        }

        @Override
        public void flush() throws IOException {
            this.outstream.flush();
        }

        @Override
        public void close() throws IOException {
            this.outstream.close();
        }

        public long getWrittenLength() {
            return bytesWritten;
        }
    }

    @Override
    protected void failed() {
        // Logs the failure; unlike the parent's version, it does not name the file.
        LOG.error("Writing bugreport to server failed: {}", getException()==null?"no error":getException().getMessage(),  getException());
    }
}
