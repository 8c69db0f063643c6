/*
 * Fans out ESpec run events to registered ESpecLogListener objects, with one public fire method
 * per listener callback. Each fire method wraps its callback in a lambda and passes it to fire,
 * which calls every registered listener in turn and keeps one that throws from blocking the rest.
 * Failure variants first build a FAILURE status through fail, which also writes a warning to the
 * SLF4J log, then hand that same status to each listener. A caller can take one id from
 * getNextLogId, pass it to the pre event and then to the matching post event.
 */
package be.zalbera.ilabt.jfed.espec.util;

import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener.ESpecStepStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the events of an ESpec run to the registered {@link ESpecLogListener}s (and to the log).
 */
public class ESpecLogger {
    private static final Logger LOG = LoggerFactory.getLogger(ESpecLogger.class);
    /**
     * Static, so ids are unique across all ESpecLogger instances in the JVM; incrementAndGet makes
     * the first id 1.
     */
    private static final AtomicLong LOG_ID = new AtomicLong();

    /**
     * A copy-on-write list lets listeners be added or removed while an event is being fired: each
     * fire loop iterates a snapshot, so a change takes effect only from the next event on.
     */
    private final List<ESpecLogListener> listeners = new CopyOnWriteArrayList<>();

    /** A new id to tie the pre and post events of one step together. */
    public static long getNextLogId() {
        return LOG_ID.incrementAndGet();
    }

    /**
     * Adding the same listener twice makes it receive each event twice; removeListener drops one
     * occurrence per call.
     */
    public void addListener(@Nonnull ESpecLogListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@Nonnull ESpecLogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only RuntimeException is caught and logged, so one failing listener does not keep later
     * listeners from the event; an Error still propagates and ends the loop.
     */
    private void fire(Consumer<ESpecLogListener> event) {
        for (ESpecLogListener l : listeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                LOG.warn("ESpecLogListener failed", e);
            }
        }
    }

    private static ESpecStepStatus status(boolean success) {
        // A false flag gives a FAILURE without message or throwable, and unlike fail this writes
        // nothing to the log.
        return success ? ESpecStepStatus.success() : ESpecStepStatus.failure(null, null);
    }

    private static ESpecStepStatus fail(@Nullable String message, @Nullable Throwable t) {
        // With the throwable as last argument, SLF4J fills the placeholder with message and logs t
        // with its stack trace.
        LOG.warn("ESpec step failed: {}", message, t);
        return ESpecStepStatus.failure(message, t);
    }

    public void firePreFileLoad() { fire(ESpecLogListener::onPreFileLoad); }
    public void firePostFileLoad(FileSource s, boolean fast, long size, boolean success) { fire(l -> l.onPostFileLoad(s, fast, size, status(success))); }
    public void firePostFileLoadSuccess(FileSource s, boolean fast, long size) { firePostFileLoad(s, fast, size, true); }
    /**
     * The status is built once, outside the lambda, so the warning is logged once per failed step
     * however many listeners are registered, and all listeners get the same status object.
     */
    public void firePostFileLoadFail(FileSource s, boolean fast, long size, String msg, Throwable t) { ESpecStepStatus st = fail(msg, t); fire(l -> l.onPostFileLoad(s, fast, size, st)); }
    public void firePostFileLoadAll(boolean success) { fire(l -> l.onPostFileLoadAll(success)); }

    public void firePreRSpec() { fire(ESpecLogListener::onPreRSpec); }
    public void fireRequestRSpecKnown(RspecSpec spec, String requestRspec) { fire(l -> l.onRequestRSpecKnown(spec, requestRspec)); }

    public void firePreDir() { fire(ESpecLogListener::onPreDir); }
    /**
     * Same name as firePreDir() but fires the per-node event onPreDirNode.
     */
    public void firePreDir(String nodeClientId) { fire(l -> l.onPreDirNode(nodeClientId)); }
    public void firePreDir(long id, DirSpec d, String path, String node) { fire(l -> l.onPreDir(id, d, path, node)); }
    /**
     * Takes a fresh id from getNextLogId instead of one passed in, so this post event carries an
     * id of its own; firePostDirSuccess and firePostDirFail use the caller's id.
     */
    public void firePostDir(DirSpec d, String path, String node, boolean success) { long id = getNextLogId(); fire(l -> l.onPostDir(id, d, path, node, status(success))); }
    public void firePostDirSuccess(long id, DirSpec d, String path, String node) { fire(l -> l.onPostDir(id, d, path, node, ESpecStepStatus.success())); }
    public void firePostDirFail(long id, DirSpec d, String path, String node, String msg, Throwable t) { ESpecStepStatus st = fail(msg, t); fire(l -> l.onPostDir(id, d, path, node, st)); }
    public void firePostDirNode(String node, boolean success) { fire(l -> l.onPostDirNode(node, success)); }
    public void firePostDirAll(boolean success) { fire(l -> l.onPostDirAll(success)); }

    public void firePreUpload() { fire(ESpecLogListener::onPreUpload); }
    public void firePreUpload(String nodeClientId) { fire(l -> l.onPreUploadNode(nodeClientId)); }
    public void firePreUpload(long id, UploadLikeSpec u, String path, String node, UploadProgressTracker tracker) { fire(l -> l.onPreUpload(id, u, path, node, tracker)); }
    /**
     * As in firePostDir, the id is drawn here, not taken from the caller.
     */
    public void firePostUpload(UploadLikeSpec u, String path, String node, boolean success) { long id = getNextLogId(); fire(l -> l.onPostUpload(id, u, path, node, status(success))); }
    public void firePostUploadSuccess(long id, UploadLikeSpec u, String path, String node) { fire(l -> l.onPostUpload(id, u, path, node, ESpecStepStatus.success())); }
    public void firePostUploadFail(long id, UploadLikeSpec u, String path, String node, String msg, Throwable t) { ESpecStepStatus st = fail(msg, t); fire(l -> l.onPostUpload(id, u, path, node, st)); }
    public void firePostUploadNode(String node, boolean success) { fire(l -> l.onPostUploadNode(node, success)); }
    public void firePostUploadAll(boolean success) { fire(l -> l.onPostUploadAll(success)); }

    public void firePreExecute() { fire(ESpecLogListener::onPreExecute); }
    public void firePreExecute(long id, ExecuteSpec e, String path, @Nullable String logPath, String node, LimitedLiveLog log) { fire(l -> l.onPreExecute(id, e, path, logPath, node, log)); }
    public void firePostExecuteSuccess(long id, ExecuteSpec e, String path, @Nullable String logPath, String node, int exit) { fire(l -> l.onPostExecute(id, e, path, logPath, node, exit, ESpecStepStatus.success())); }
    /**
     * The failure status and the exit status travel separately, and the listener receives both.
     */
    public void firePostExecuteFail(long id, ExecuteSpec e, String path, @Nullable String logPath, String node, int exit, String msg, Throwable t) { ESpecStepStatus st = fail(msg, t); fire(l -> l.onPostExecute(id, e, path, logPath, node, exit, st)); }
    public void firePostExecuteStepAll(ExecuteSpec e, boolean success) { fire(l -> l.onPostExecuteStepAll(e, success)); }
    public void firePostExecuteAll(boolean success) { fire(l -> l.onPostExecuteAll(success)); }

    public void firePreAnsible() { fire(ESpecLogListener::onPreAnsible); }
    public void firePreAnsiblePlaybook(long id, AnsiblePlaybookSpec p, String path, @Nullable String logPath, String node, LimitedLiveLog log) { fire(l -> l.onPreAnsiblePlaybook(id, p, path, logPath, node, log)); }
    public void firePostAnsiblePlaybookSuccess(long id, AnsiblePlaybookSpec p, String path, @Nullable String logPath, String node) { fire(l -> l.onPostAnsiblePlaybook(id, p, path, logPath, node, ESpecStepStatus.success())); }
    public void firePostAnsiblePlaybookFail(long id, AnsiblePlaybookSpec p, String path, @Nullable String logPath, String node, String msg, Throwable t) { ESpecStepStatus st = fail(msg, t); fire(l -> l.onPostAnsiblePlaybook(id, p, path, logPath, node, st)); }
    public void firePostAnsibleAll(boolean success) { fire(l -> l.onPostAnsibleAll(success)); }
}
