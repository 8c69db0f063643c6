package be.zalbera.ilabt.jfed.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.LoggerFactory;

/**
 * The call log: every API call made through it is reported, with its details, to all listeners.
 * Listeners may be added and removed from any thread, also while results are being fired.
 */
@Singleton
public class Logger {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(Logger.class);

    private final List<ResultListener> resultListeners = new CopyOnWriteArrayList<>();

    public Logger() {
    }

    public void addResultListener(ResultListener listener) {
        if (listener != null && !resultListeners.contains(listener))
            resultListeners.add(listener);
    }

    public void removeResultListener(ResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Reports the call to every listener, in the order they were added. A listener that throws is
     * logged and does not keep the others from getting the result.
     */
    public void fireResult(ApiCallDetails result) {
        for (ResultListener listener : resultListeners) {
            try {
                listener.onResult(result);
            } catch (RuntimeException e) {
                LOG.error("ResultListener " + listener + " failed on call #" + (result == null ? null : result.getId()), e);
            }
        }
    }
}
