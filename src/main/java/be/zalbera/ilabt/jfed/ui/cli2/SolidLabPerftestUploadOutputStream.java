/*
 * Collects bytes written to the stream in memory and sends them in chunks to an HTTP artifact
 * endpoint. A shared scheduler calls triggerUpload every 500 ms, and every write calls it too.
 * When new data exists and more than 2 s have passed since the last upload, addUpload takes a copy
 * of the buffer, empties it, tags the chunk with its offset in the whole stream and queues it on a
 * shared single-thread executor. The first chunk (offset 0) is POSTed to create the artifact, and
 * the "data" URL from the reply is kept in appendUrl. Later chunks are PATCHed to that URL. All
 * instance state is guarded by the buffer's monitor, and the static cleanup stops both executors
 * and waits for queued uploads.
 */
package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.library.JSonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolidLabPerftestUploadOutputStream extends OutputStream {
    private final static Logger LOGGER = LoggerFactory.getLogger(SolidLabPerftestUploadOutputStream.class);

    /**
     * One queued chunk: a copy of the buffer plus the position of its first byte in the whole
     * stream. A startByte of 0 makes upload POST a new artifact instead of PATCHing.
     */
    private static class Upload {
        private final long startByte;
        public final byte[] content;

        public Upload(long startByte, byte[] content) {
            this.startByte = startByte;
            this.content = content;
        }
    }

    @Nonnull
    private final String artifactUploadUrl;

    @Nullable
    private final String artifactAuthToken;

    @Nullable
    private final String artifactExtraId;

    @Nonnull
    private final String attachType;

    @Nonnull
    private final String subType;

    @Nonnull
    private final String description;

    @Nonnull
    private final String contentType;

    /**
     * Holds the bytes written since the last addUpload. Its monitor is also the lock for
     * lastWrite, lastUpload, bytesQueuedForUpload and closed.
     */
    @Nonnull
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Static, so it is shared by every instance. With one thread, chunks are sent strictly one
     * after another, so an instance's POST completes and sets appendUrl before its first PATCH
     * runs.
     */
    @Nonnull
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Static single-thread scheduler that runs the periodic triggerUpload of every open instance.
     */
    @Nonnull
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Nonnull
    private final ScheduledFuture<?> periodicUpload;

    /**
     * Both are epoch milliseconds, and 0 means nothing has been written or uploaded yet.
     */
    private long lastWrite = 0;
    private long lastUpload = 0;

    /**
     * Running total of bytes already handed to uploads, which becomes the startByte of the next
     * chunk.
     */
    private long bytesQueuedForUpload = 0;
    private boolean closed = false;

    /**
     * Set from the POST reply on the upload thread, and read by later PATCH uploads on that same
     * thread.
     */
    @Nullable
    private String appendUrl = null;

    @Nonnull
    private static String validateArtifactUploadUrl(@Nonnull String artifactUploadUrl) {
        if (!(artifactUploadUrl.startsWith("http://") || artifactUploadUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("artifactUploadUrl \"" + artifactUploadUrl + "\" is not valid (not an URL)");
        }
        if (!(artifactUploadUrl.contains("/experiment/") || artifactUploadUrl.contains("/testenv/") || artifactUploadUrl.contains("/perftest/"))) {
            throw new IllegalArgumentException("artifactUploadUrl \"" + artifactUploadUrl + "\" is not valid (missing object)");
        }
        if (!artifactUploadUrl.endsWith("/")) {
            artifactUploadUrl += "/";
        }
        if (artifactUploadUrl.endsWith("/experiment/") || artifactUploadUrl.endsWith("/testenv/") || artifactUploadUrl.endsWith("/perftest/")) {
            throw new IllegalArgumentException("artifactUploadUrl \"" + artifactUploadUrl + "\" is not valid (missing object ID)");
        }

        if (!artifactUploadUrl.endsWith("/artifact/")) {
            artifactUploadUrl += "artifact/";
        }

        return artifactUploadUrl.substring(0, artifactUploadUrl.length() - 1); // remove ending /
    }

    /**
     * Constructor
     *
     * @param location    "URL" for upload to SolidLab Perftest-logging API at URL
     *                    URL format is OBJ-url [&lt;X-Solidlab-Perftest-Auth&gt; [&lt;extra ID&gt;]]
     *                    OBJ must be "experiment" or "testenv" or "perftest", and URL must end with /OBJ/ID
     * @param attachType  Content of X-Solidlab-Artifact-Type header
     * @param subType     Content of X-Solidlab-Artifact-Subtype header
     * @param description Base of content of X-Solidlab-Artifact-Description header (extra info may be added at end)
     * @param contentType Content of Content-Type header
     */
    public SolidLabPerftestUploadOutputStream(@Nonnull String location, @Nonnull String attachType, @Nonnull String subType, @Nonnull String description, @Nonnull String contentType) {
        // Parts are split on single spaces after trimming the ends. "URL TOKEN RUN" gives all
        // three fields. Two spaces in a row create an empty part, so "URL  TOKEN" yields an empty
        // token and "TOKEN" as the extra ID.
        String[] locationParts = location.strip().split(" ");
        if (locationParts.length == 1) {
            this.artifactUploadUrl = validateArtifactUploadUrl(locationParts[0]);
            this.artifactAuthToken = null;
            this.artifactExtraId = null;
        } else if (locationParts.length == 2) {
            this.artifactUploadUrl = validateArtifactUploadUrl(locationParts[0]);
            this.artifactAuthToken = locationParts[1];
            this.artifactExtraId = null;
        } else if (locationParts.length == 3) {
            this.artifactUploadUrl = validateArtifactUploadUrl(locationParts[0]);
            this.artifactAuthToken = locationParts[1];
            this.artifactExtraId = locationParts[2];
        } else {
            throw new IllegalArgumentException("location is not a valid artifact location: '" + location + "'");
        }
        this.attachType = attachType;
        this.subType = subType;
        // The extra ID is appended to the description header so uploads from different CLI runs
        // can be told apart.
        if (this.artifactExtraId != null) {
            this.description = description + " (CLI run ID " + this.artifactExtraId + ")";
        } else {
            this.description = description;
        }
        this.contentType = contentType;

        // Polling starts as soon as the stream exists. The fixed delay means a slow triggerUpload
        // never overlaps itself, and close cancels this future.
        this.periodicUpload = scheduler.scheduleWithFixedDelay(this::triggerUpload, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * this function is periodically called to upload buffer to server, if needed
     */
    public void triggerUpload() {
        long now = System.currentTimeMillis();
        synchronized (this.buffer) {
            // On the first call, lastUpload is set one second before the last write. Example: a
            // first write at T with the scheduler not yet run gives lastUpload = T-1000, so the
            // chunk goes out on the first trigger after T+1000. If the scheduler runs before any
            // write, lastUpload becomes -1000 and stays nonzero, so the first write uploads at
            // once.
            if (this.lastUpload == 0) {
                this.lastUpload = this.lastWrite - 1000L;
            }
            // Upload only when something was written since the last upload (>= also counts a write
            // in the same millisecond), more than 2 s have passed, and bytes are waiting. This
            // limits each instance to roughly one chunk per 2 s. lastUpload is updated before
            // queuing so the next call sees the new time.
            if (this.lastWrite >= this.lastUpload && ((now - this.lastUpload) > 2000L) && this.buffer.size() > 0) {
                this.lastUpload = now;
                addUpload();
            } else {
                LOGGER.trace("nothing to upload now lw=" + this.lastWrite + " lu=" + this.lastUpload + " n=" + now + " n-w=" + (now - this.lastWrite) + " s=" + this.buffer.size());
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // triggerUpload runs on the writer's thread while this lock is held. Its own synchronized
        // block reenters the same monitor, so this does not deadlock.
        synchronized (this.buffer) {
            this.buffer.write(b);
            this.lastWrite = System.currentTimeMillis();
            triggerUpload();
        }
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        synchronized (this.buffer) {
            this.buffer.write(b, off, len);
            this.lastWrite = System.currentTimeMillis();
            triggerUpload();
            LOGGER.trace("wrote " + len + " bytes");
        }
    }

    /**
     * Runs on the upload executor thread, building a fresh client for each chunk with a 2 s
     * connect timeout and a 3 s socket timeout.
     */
    public void upload(@Nonnull Upload upload) {
        CloseableHttpClient httpclient = null;
        try {
            HttpClientBuilder clientBuilder = HttpClients.custom();
            clientBuilder.setUserAgent("jFedCLI2");
            clientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(2000)
                    .setSocketTimeout(3000)
                    .build());
            httpclient = clientBuilder.build();

            // Only the first chunk can start at 0, because addUpload queues non-empty chunks only
            // and the offset only grows.
            if (upload.startByte == 0) {
                // initial upload
                HttpPost call = new HttpPost(artifactUploadUrl);
                call.addHeader("Accept", "application/json");
                call.setHeader("Content-Type", contentType);
                call.setHeader("X-Solidlab-Artifact-Type", attachType);
                call.setHeader("X-Solidlab-Artifact-Subtype", subType);
                call.setHeader("X-Solidlab-Artifact-Description", description);

                if (artifactAuthToken != null) {
                    call.setHeader("X-Solidlab-Perftest-Auth", artifactAuthToken);
                }
                call.setEntity(new ByteArrayEntity(upload.content));
                LOGGER.debug("Executing POST with " + upload.content.length + " bytes in body");
                CloseableHttpResponse response = httpclient.execute(call);
                LOGGER.debug("POST reply status = " + response.getStatusLine().getStatusCode());

                HttpEntity entity = response.getEntity();
                // The body is read before being consumed, because both the error message and the
                // JSON parse below need it.
                String body = (entity != null) ? IOUtils.streamToString(entity.getContent(), "UTF-8") : null;
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

                // A non-2xx reply becomes an IOException, which the catch below logs and swallows.
                if (response.getStatusLine().getStatusCode() < 200
                        || response.getStatusLine().getStatusCode() >= 300) {
                    String authInfo = (artifactAuthToken == null) ?
                            " without X-Solidlab-Perftest-Auth" :
                            " with X-Solidlab-Perftest-Auth";
                    throw new IOException("Got error reply for /artifact POST (" + artifactUploadUrl + " " + authInfo + "): " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " body=" + body);
                }

                // The reply must be a JSON object whose "data" field is an http(s) URL ending in
                // "/data". That URL is kept as the target for all later PATCH calls.
                Object o = JSonHelper.jsonStringToXmlRpcLikeObject(body);

                if (!(o instanceof Map)) {
                    throw new IOException("Got invalid reply for /artifact POST (" + artifactUploadUrl + "): " + body);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> j = (Map<String, Object>) o;

                String artifactObjUrl = (String) j.get("@id");
                appendUrl = (String) j.get("data");
                if (!((appendUrl.startsWith("https://") || appendUrl.startsWith("http://")) && appendUrl.endsWith("/data"))) {
                    throw new IOException("Got invalid reply for /artifact POST (" + artifactUploadUrl + "): " + body);
                }
                LOGGER.debug("POST reply appendUrl = " + appendUrl);
            } else {
                // append to artifact
                HttpPatch call = new HttpPatch(appendUrl);
                call.addHeader("Accept", "*/*");
                call.setHeader("Content-Type", contentType);
                // The header tells the server where this chunk starts. Example: after a first
                // chunk of 120 bytes, the second chunk is sent with "120-".
                call.setHeader("X-Update-Range", upload.startByte + "-");

                if (artifactAuthToken != null) {
                    call.setHeader("X-Solidlab-Perftest-Auth", artifactAuthToken);
                }
                call.setEntity(new ByteArrayEntity(upload.content));
                LOGGER.debug("Executing PATCH with " + upload.content.length + " bytes in body");
                CloseableHttpResponse response = httpclient.execute(call);
                LOGGER.debug("PATCH reply status = " + response.getStatusLine().getStatusCode());

                if (!(response.getStatusLine().getStatusCode() >= 200
                        && response.getStatusLine().getStatusCode() < 300)) {
                    // On a PATCH, the body is read only when the status is an error, so it can go
                    // into the exception message.
                    HttpEntity entity = response.getEntity();
                    String body = (entity != null) ? IOUtils.streamToString(entity.getContent(), "UTF-8") : null;
                    if (entity != null) {
                        EntityUtils.consume(entity);
                    }

                    String authInfo = (artifactAuthToken == null) ?
                            " without X-Solidlab-Perftest-Auth" :
                            " with X-Solidlab-Perftest-Auth";
                    throw new IOException("Got error reply for /artifact PATCH (" + appendUrl + authInfo + "): " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " body=" + body);
                }
                // Releases the response content on success so the connection can be closed
                // cleanly.
                EntityUtils.consume(response.getEntity());
            }
        } catch (IOException | RuntimeException e) {
            // IO and runtime errors are logged and dropped, so the executor thread goes on to the
            // next queued chunk. A failed chunk is not retried.
            LOGGER.error("Will ignore error uploading logs", e);
        } finally {
            // The client is closed whether the request succeeded or failed, and a close error is
            // only logged at debug level.
            if (httpclient != null) {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    LOGGER.debug("Error closing upload client", e);
                }
            }
        }
    }

    /**
     * Copying, resetting and assigning the offset all happen under one lock, so bytes written
     * meanwhile go into the next chunk and offsets stay contiguous. Example: chunks of 100 and 50
     * bytes get startByte 0 and 100.
     */
    public void addUpload() {
        synchronized (buffer) {
            if (buffer.size() > 0) {
                LOGGER.debug("submitting upload of " + buffer.size() + " bytes");
                byte[] content = buffer.toByteArray();
                buffer.reset();
                // the start offset of this upload is the number of bytes queued before it;
                // the single-threaded executor keeps uploads in submission order
                final Upload upload = new Upload(bytesQueuedForUpload, content);
                bytesQueuedForUpload += content.length;
                // Uses the same monitor that cleanup holds while calling shutdown, so a submit and
                // a shutdown do not interleave.
                synchronized (uploadExecutor) {
                    uploadExecutor.submit(() -> {
                        upload(upload);
                    });
                }
            } else {
                LOGGER.trace("nothing to upload");
            }
        }
    }

    /**
     * Queues whatever is buffered right away, ignoring the 2 s spacing. It returns as soon as the
     * chunk is queued, without waiting for the HTTP call.
     */
    @Override
    public void flush() throws IOException {
        super.flush();
        buffer.flush();
        addUpload();
    }

    /**
     * Cancels the periodic trigger first, without interrupting a run in progress, so no timed
     * upload races the final one. It then queues the remaining bytes once, guarded by closed, so a
     * second close does nothing. The last upload is only queued here, and cleanup waits for it.
     */
    @Override
    public void close() throws IOException {
        try {
            this.periodicUpload.cancel(false);
            while (!this.periodicUpload.isCancelled()) {
                LOGGER.warn("Waiting for SolidLabUploadOutputStream periodicUpload.isCancelled");
                Thread.sleep(20);
                this.periodicUpload.cancel(false);
            }
        } catch (InterruptedException ignored) {

        }
        synchronized (buffer) {
            if (closed) {
                return;
            }
            LOGGER.debug("Closing SolidLabUploadOutputStream");
            closed = true;
            super.close();
            buffer.close();
            addUpload();
        }
    }

    /**
     * Stops the shared scheduler, then shuts down the upload executor and blocks until every
     * queued chunk has been sent. It waits in 1-minute rounds and ignores interrupts. Both
     * executors are static finals that are never recreated, so this belongs at program end, after
     * every stream is closed.
     */
    public static void cleanup() {
        scheduler.shutdown();
        synchronized (uploadExecutor) {
            uploadExecutor.shutdown();
        }

        while (!uploadExecutor.isTerminated()) {
            try {
                uploadExecutor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException ignored) {

            }
        }
    }
}
