/*
 * Keeps one observable list of references to API call results. At startup it is filled from a disk
 * cache, when one is in use, and after that it grows as the logger reports each new result.
 * Results are registered with the cache on the reporting thread, but the list itself is only
 * appended on the JavaFX thread. Readers can get a snapshot copy, read-only views, the size
 * property, or a mapped view that fetches the full details from the cache for each index.
 */
package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallIdGenerator;
import be.zalbera.ilabt.jfed.log.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An observable list of all ApiCallDetails objects.
 * It UI thread safe.
 */
@Singleton
public class AllApiCallsList implements ResultListener {
    private static final Logger LOG = LoggerFactory.getLogger(AllApiCallsList.class);
    private final ListProperty<ApiCallDetailsRef> allCalls;
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    private final ApiCallDetailsCache cache;

    @Inject
    public AllApiCallsList(be.zalbera.ilabt.jfed.log.Logger logger, ApiCallDetailsCache cache) {
        this.logger = logger;
        this.cache = cache;
        this.allCalls = new SimpleListProperty<>(FXCollections.observableArrayList());
        // Only a disk cache has saved calls to restore, so with any other cache the list starts
        // empty.
        if (cache instanceof DiskApiCallDetailsCache) {
            DiskApiCallDetailsCache diskCache = (DiskApiCallDetailsCache) cache;
            // New calls must not take the ids of the saved ones (a saved file with that id would win).
            diskCache.loadExisting().stream().mapToInt(ApiCallDetailsRef::getId).max().ifPresent(ApiCallIdGenerator::skipPast);
            // The list is filled only after flushOld and reduceOld have run, so it holds the saved
            // calls as they stand after those two steps.
            diskCache.flushOld();
            diskCache.reduceOld();
            this.allCalls.addAll(diskCache.loadExisting());
        }
        // The listener is registered last, so onResult cannot run before the ids are skipped and
        // the saved calls are in the list.
        this.logger.addResultListener(this);
    }

    @Override
    public void onResult(ApiCallDetails result) {
        try {
            // If the cache throws, the catch below logs the error and returns, so the logger never
            // sees the exception and the call is left out of the list.
            ApiCallDetailsRef ref = cache.registerApiCallDetails(result);

            // This data can be read by the UI thread and is handled by an ObservableList allCalls,
            // which is thread safe because the addition to the list is done on the UI thread now.
            Platform.runLater(() -> {
                // This lock is shared with getCalls, so a snapshot is never copied while an add is
                // in progress.
                synchronized (allCalls) {
                    allCalls.add(ref);
                }
            });
        } catch (Exception e) {
            LOG.error("AllApiCallsList failed to log a call", e);
        }
    }

    public List<ApiCallDetailsRef> getCalls() {
        synchronized (allCalls) {
            // The copy is a snapshot: calls added later do not show up in it, and changing it does
            // not change the list.
            return new ArrayList<>(allCalls);
        }
    }

    public ObservableList<ApiCallDetailsRef> getObservableCalls() {
        return FXCollections.unmodifiableObservableList(allCalls);
    }

    public ReadOnlyIntegerProperty getObservableCallsSize() {
        return allCalls.sizeProperty();
    }

    public ObservableList<SerializableApiCallDetails> getObservablSerializableCalls() {
        // Nothing is stored in this view; every get asks the cache again for the full details of
        // the ref at that index.
        return FXCollections.unmodifiableObservableList(new TransformationList<SerializableApiCallDetails, ApiCallDetailsRef>(allCalls) {

            @Override
            public int size() {
                return getSource().size();
            }

            @Override
            public SerializableApiCallDetails get(int index) {
                return cache.getFullApiDetails(getSource().get(index));
            }

            @Override
            protected void sourceChanged(ListChangeListener.Change<? extends ApiCallDetailsRef> c) {
                // Source and view indices are equal, so each change is forwarded with the same
                // positions and range.
                ListChangeListener.Change<? extends SerializableApiCallDetails> newChange = new ListChangeListener.Change<SerializableApiCallDetails>(this) {
                    @Override
                    public boolean next() {
                        return c.next();
                    }

                    @Override
                    public void reset() {
                        c.reset();
                    }

                    @Override
                    public int getFrom() {
                        return c.getFrom();
                    }

                    @Override
                    public int getTo() {
                        return c.getTo();
                    }

                    @Override
                    public List<SerializableApiCallDetails> getRemoved() {
                        // TODO fix getting removed
                        return Collections.emptyList();
                    }

                    @Override
                    protected int[] getPermutation() {
                        return new int[0];
                    }
                };

                fireChange(newChange);
            }

            @Override
            public int getSourceIndex(int index) {
                // Each view element maps one to one onto the source element at the same index.
                return index;
            }

            @Override
            public int getViewIndex(int index) {
                return index;
            }
        });
    }

    public ApiCallDetailsCache getCache() {
        return this.cache;
    }

}
