/*
 * Declares the contract of a client for the Fedmon web API: generic lookup, search, create, update
 * and delete of JSON-LD objects identified by URI or by typed ID, plus calls for tasks, admin
 * settings, resource mappings, server glimpses, test instance statistics, log content and graph
 * images. Every call reports failure as the checked FedmonWebApiClientException. The default
 * methods only forward to a fuller overload, passing false for read and expandReferences and true
 * for waitForServer, so an implementation has to provide just the full forms. Searches take a
 * FedmonFilter, which names the result type and adds its own query parameters to the request URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;

public interface FedmonWebApiClient {
    interface FedmonFilter<I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> {
        @Nonnull
        Class<I> getIdClass();
        @Nonnull
        Class<T> getObjectClass();
        /**
         * Do something like uriBuilder.add("parameter", "value");
         * @param uriBuilder The builder to be changed
         * @return The builder with the filter parameters added
         */
        @Nonnull
        URIBuilder addToUriParameters(@Nonnull URIBuilder uriBuilder);
    }

    /**
     * Checked exception for every operation in this interface; each constructor only forwards to
     * the matching Exception constructor, so a cause passed in is kept as getCause().
     */
    class FedmonWebApiClientException extends Exception {
        public FedmonWebApiClientException() {
        }

        public FedmonWebApiClientException(String message) {
            super(message);
        }

        public FedmonWebApiClientException(String message, Throwable cause) {
            super(message, cause);
        }

        public FedmonWebApiClientException(Throwable cause) {
            super(cause);
        }

        public FedmonWebApiClientException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    @Nonnull
    <T extends JsonLdObjectWithUri> Optional<T> getByUri(@Nonnull URI uri) throws FedmonWebApiClientException;

    /**
     * Forwards to the three-argument getById with read set to false.
     */
    @Nonnull
    default <I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri> Optional<T> getById(@Nonnull Class<T> objectClass, @Nonnull I id)
            throws FedmonWebApiClientException {
        return getById(objectClass, id, false);
    }

    @Nonnull
    <I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri> Optional<T> getById(@Nonnull Class<T> objectClass, @Nonnull I id, boolean read)
            throws FedmonWebApiClientException;

    /**
     * Alias for getById(objectClass, id), so it also ends in getById with read false.
     */
    @Nonnull
    default <I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri> Optional<T> get(@Nonnull Class<T> objectClass, @Nonnull I id) throws FedmonWebApiClientException {
        return getById(objectClass, id);
    }

    /**
     * Apply a filter to the endpoint for the given objectClass
     * @param filter The filter to apply
     * @param <I> The ID class of the Fedmon Object (e.g. Long)
     * @param <T> The object that will be in the result list (e.g. be....json.Result)
     * @return The result (an empty list if none)
     */
    @Nonnull
    default <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter)
            throws FedmonWebApiClientException {
        return search(filter, false);
    }

    /**
     * Apply a filter to the endpoint for the given objectClass
     * @param filter The filter to apply
     * @param <I> The ID class of the Fedmon Object (e.g. Long)
     * @param <T> The object that will be in the result list (e.g. be....json.Result)
     * @param expandReferences if referenced objects should be resolved & expanded in same HTTP call
     * @return The result (an empty list if none)
     */
    @Nonnull
    <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean expandReferences)
            throws FedmonWebApiClientException;

    /**
     * Same as the two-argument search plus a read flag; search(filter) passes false for
     * expandReferences, and only this overload lets the caller choose read.
     */
    @Nonnull
    <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean expandReferences, boolean read)
            throws FedmonWebApiClientException;

    @Nonnull
    <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> Map<I, T> getAllIndexedById(@Nonnull Class<T> objectClass, boolean read)
            throws FedmonWebApiClientException;

    @Nonnull
    <T extends JsonLdObjectWithUri> List<T> getAll(@Nonnull Class<T> objectClass, boolean read)
            throws FedmonWebApiClientException;

    /**
     * Forwards with read false; getAll(objectClass) below does the same for the list form.
     */
    @Nonnull
    default <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> Map<I, T> getAllIndexedById(@Nonnull Class<T> objectClass) throws FedmonWebApiClientException {
        return getAllIndexedById(objectClass, false);
    }

    @Nonnull
    default <T extends JsonLdObjectWithUri> List<T> getAll(Class<T> objectClass)
            throws FedmonWebApiClientException {
        return getAll(objectClass, false);
    }

    /**
     * Both create and update return a non-null object of the same type as their argument.
     */
    @Nonnull
    <T extends JsonLdObjectWithUri> T create(@Nonnull T object) throws FedmonWebApiClientException;

    @Nonnull
    <T extends JsonLdObjectWithUri> T update(@Nonnull T object) throws FedmonWebApiClientException;

    <T extends JsonLdObjectWithUri> void delete(@Nonnull T object) throws FedmonWebApiClientException;

    <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void deleteById(@Nonnull Class<T> objectClass, @Nonnull I id)
            throws FedmonWebApiClientException;

    /**
     * delete and deleteById sit beside this URI-based form; none of the three returns a value, and
     * failure is signalled only by the exception.
     */
    void deleteByUri(@Nonnull URI uri) throws FedmonWebApiClientException;

    // ------------------------------------

    @Nonnull
    Collection<Task> createTasks(int count, @Nonnull String type, @Nullable TestInstanceFilter filter)
            throws FedmonWebApiClientException;

    @Nonnull
    Collection<Task> createStressTestTasks(int tcount, int cycles, @Nonnull String serverRole)
            throws FedmonWebApiClientException;

    // ------------------------------------

    /**
     * Get (read) the admin config.
     */
    @Nullable
    Admin getAdminConfig() throws FedmonWebApiClientException;

    // ------------------------------------

    /**
     * Get (read) the ExperimenterGUI Config for a specific user
     */
    @Nonnull
    JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(@Nonnull UserInfo userInfo) throws FedmonWebApiClientException;

    // ------------------------------------

    void changeAdminKeyValue(@Nonnull String key, boolean value) throws FedmonWebApiClientException;

    void createResourceMapping(@Nonnull ResourceMapping resourceMapping) throws FedmonWebApiClientException;

    void deleteResourceMapping(@Nonnull ResourceMapping resourceMapping) throws FedmonWebApiClientException;

    // ------------------------------------

    @Nonnull
    Optional<ServerGlimpse> getServerGlimpseByServerId(@Nonnull Integer serverId) throws FedmonWebApiClientException;

    /**
     * Returns a non-null ServerGlimpse, whereas the lookup by server ID above yields an Optional.
     */
    @Nonnull
    ServerGlimpse upsert(@Nonnull ServerGlimpse serverGlimpse) throws FedmonWebApiClientException;

    // ------------------------------------

    @Nonnull
    Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException;

    @Nonnull
    List<TestInstanceStatistics> searchTestInstanceStatistics(@Nonnull TestInstanceFilter filter) throws FedmonWebApiClientException;

    /**
     * Both statistics updates take the test instance ID and return the resulting statistics
     * object, which is non-null by annotation.
     */
    @Nonnull
    TestInstanceStatistics updateTestInstanceStatisticsNextRun(@Nonnull Integer testInstanceId, @Nonnull Timestamp nextRun) throws FedmonWebApiClientException;
    @Nonnull
    TestInstanceStatistics setTestInstanceStatisticsRunNow(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException;

    // ------------------------------------

    /**
     * See also appendStringContent(@Nonnull Log log, @Nonnull String content)
     * @param log The log to get the content of.
     */
    @Nonnull
    String getStringContent(@Nonnull Log log) throws FedmonWebApiClientException;
    /**
     * Binary counterpart of getStringContent for the same Log.
     */
    @Nonnull
    byte[] getBinaryContent(@Nonnull Log log) throws FedmonWebApiClientException;

    /**
     * waitForServer is passed through as given; the two-argument defaults below always pass true.
     */
    void appendStringContent(@Nonnull Log log, @Nonnull String content, boolean waitForServer) throws FedmonWebApiClientException;
    void appendBinaryContent(@Nonnull Log log, @Nonnull byte[] content, boolean waitForServer) throws FedmonWebApiClientException;

    /**
     * Waits for the server, as true is passed for waitForServer; the binary default below does the
     * same.
     */
    default void appendStringContent(@Nonnull Log log, @Nonnull String content) throws FedmonWebApiClientException {
        appendStringContent(log, content, true);
    }
    default void appendBinaryContent(@Nonnull Log log, @Nonnull byte[] content) throws FedmonWebApiClientException {
        appendBinaryContent(log, content, true);
    }

    // ------------------------------------

    @Nullable
    byte[] getImageData(@Nonnull Graph graph) throws FedmonWebApiClientException;

    /**
     * imageData carries no nullness annotation, while getImageData may return null.
     */
    void setImageData(@Nonnull Graph graph, byte[] imageData) throws FedmonWebApiClientException;
}
