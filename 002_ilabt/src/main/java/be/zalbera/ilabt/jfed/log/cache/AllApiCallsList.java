/*
 * Collects a reference to every API call result that the injected logger reports, keeping them in
 * arrival order in a JavaFX observable list. The constructor subscribes to the logger. Each result
 * is first registered with the cache to get a reference, and that reference is then appended on
 * the JavaFX application thread. Reads and writes of the list lock on the list itself, so getCalls
 * returns a consistent snapshot. The observable views give UI code live access, and the
 * serializable view fetches full details from the same cache on every read.
 */
package be.zalbera.ilabt.jfed.log.cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ResultListener;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps references to all logged API calls, in the order their results arrive
 */
@Singleton
public class AllApiCallsList implements ResultListener
{
    private static final Logger LOG = LoggerFactory.getLogger(AllApiCallsList.class);

    private final ObservableList<ApiCallDetailsRef> allCalls;

    private final be.zalbera.ilabt.jfed.log.Logger logger;
    private final ApiCallDetailsCache cache;

    @Inject
    public AllApiCallsList(be.zalbera.ilabt.jfed.log.Logger logger, ApiCallDetailsCache cache)
    {
        this.logger = logger;
        this.cache = cache;
        allCalls = FXCollections.observableArrayList();
        // From here on, each result the logger reports reaches onResult.
        this.logger.addResultListener(this);
    }

    @Override
    public void onResult(ApiCallDetails result)
    {
        try
        {
            // Registration with the cache runs on the caller's thread, so the reference exists
            // before the add is scheduled.
            ApiCallDetailsRef ref = cache.registerApiCallDetails(result);

            synchronized (allCalls)
            {
                // The add runs later on the JavaFX thread, under the same lock. getCalls right after
                // onResult may not yet include the new entry.
                Platform.runLater(() -> { synchronized (allCalls) { allCalls.add(ref); } });
            }

        } catch (Exception e)
        {
            // Failures are logged and swallowed, so the logger's caller goes on and that call is
            // simply absent from the list; for example, Platform.runLater throws when the JavaFX
            // toolkit is not running.
            LOG.error("AllApiCallsList failed to log a call", e);

        }
    }

    /**
     * @return a copy of the list of all logged calls
     */
    public List<ApiCallDetailsRef> getCalls()
    {
        ArrayList list;
        synchronized (allCalls)
        {
            // The copy is made under the lock that the JavaFX-thread add also takes, so it never
            // sees a half-applied add.
            list = new ArrayList<>(allCalls);
        }
        return list;
    }

    public ObservableList<ApiCallDetailsRef> getObservableCalls()
    {
        // This is a read-only view that still reflects later adds, which arrive on the JavaFX
        // thread.
        return FXCollections.unmodifiableObservableList(allCalls);
    }

    public ObservableList<SerializableApiCallDetails> getObservablSerializableCalls()
    {
        return FXCollections.unmodifiableObservableList(new TransformationList<SerializableApiCallDetails, ApiCallDetailsRef>(allCalls)
        {
            // Because this is empty, listeners on this view get no change events, even though size
            // and get follow the source.
            @Override
            protected void sourceChanged(ListChangeListener.Change<? extends ApiCallDetailsRef> c)
            {
            }

            @Override
            public int size()
            {
                return getSource().size();
            }

            @Override
            public SerializableApiCallDetails get(int index)
            {
                // Nothing is stored, so each get asks the cache again; reading index 3 twice calls
                // getFullApiDetails twice.
                return cache.getFullApiDetails(getSource().get(index));
            }

            @Override
            public int getSourceIndex(int index)
            {
                // Elements map one-to-one, so view index and source index are equal.
                return index;
            }
        });
    }

    public ApiCallDetailsCache getCache()
    {
        return cache;
    }
}
