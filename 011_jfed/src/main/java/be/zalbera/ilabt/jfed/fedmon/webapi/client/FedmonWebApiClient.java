/*
 * Declares the client contract for the Fedmon web API. It covers generic reads, searches, bulk
 * fetches, and create, update and delete for any full object type keyed by its id class. It also
 * covers operations for tasks, admin settings, resource mappings, server glimpses, test instance
 * statistics and log content. Default methods fill in common flag values and delegate to the
 * full-parameter versions, so an implementation only has to write those. Every operation reports
 * failure through the checked FedmonWebApiClientException.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonBasicObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonFullObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.utils.URIBuilder;

public interface FedmonWebApiClient {
    /**
     * Describes a query for one object type by naming the type and its id class.
     * addToUriParameters receives the request's URI builder and returns a builder carrying the
     * filter's parameters. The caching client uses getObjectClass to choose which cache receives
     * the results.
     */
    public interface FedmonFilter<I, T extends FedmonFullObject<I>> {

        public Class<I> getIdClass();
        public Class<T> getObjectClass();

        URIBuilder addToUriParameters(URIBuilder b);
    }

    /**
     * Checked exception for every client failure. Its constructors mirror those of Exception,
     * including the one that controls suppression and stack trace capture.
     */
    public static class FedmonWebApiClientException extends Exception {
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

    /**
     * No class is passed, so T is inferred from where the caller assigns the result, and it must
     * match the type the URI points to.
     */
    public <I, T extends FedmonFullObject<I>> Optional<T> getByUri(URI uri) throws FedmonWebApiClientException;

    /**
     * Passes false for embedded link objects. In the caching client this is the form that can be
     * answered from the cache.
     */
    default public <I, T extends FedmonFullObject<I>> Optional<T> getById(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        return getById(objectClass, id, false);
    }
    public <I, T extends FedmonFullObject<I>> Optional<T> getById(Class<T> objectClass, I id, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException;


    /**
     * Plain alias for the two-argument getById.
     */
    default public <I, T extends FedmonFullObject<I>> Optional<T> get(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        return getById(objectClass, id);
    }

    //filters / search
    default public <I, T extends FedmonFullObject<I>> List<T> search(FedmonFilter<I, T> filter) throws FedmonWebApiClientException {
        // Passes false for embedded link objects.
        return search(filter, false);
    }
    public <I, T extends FedmonFullObject<I>> List<T> search(FedmonFilter<I, T> filter, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException;

    /**
     * Bulk fetches of every object of a type. The map form keys each object by its id, while
     * getAll is bounded by FedmonBasicObject, so it accepts types that the id-based methods cannot
     * take.
     */
    public <I, T extends FedmonFullObject<I>> Map<I, T> getAllIndexedById(Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException;
    public <T extends FedmonBasicObject> List<T> getAll(Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException;

    /**
     * Passes false for embedded link objects.
     */
    default public <I, T extends FedmonFullObject<I>> Map<I, T> getAllIndexedById(Class<T> objectClass) throws FedmonWebApiClientException {
        return getAllIndexedById(objectClass, false);
    }
    /**
     * Passes false for embedded link objects.
     */
    default public <T extends FedmonBasicObject> List<T> getAll(Class<T> objectClass) throws FedmonWebApiClientException {
        return getAll(objectClass, false);
    }

    /**
     * Create object and return created object (with ID)
     */
    public <I, T extends FedmonFullObject<I>> T create(T object) throws FedmonWebApiClientException;
    public <I, T extends FedmonFullObject<I>> T update(T object) throws FedmonWebApiClientException;
    public <I, T extends FedmonFullObject<I>> void delete(T object) throws FedmonWebApiClientException;

    /**
     * Takes the class and id instead of an object, so a caller can delete without loading the
     * object first.
     */
    public <I, T extends FedmonFullObject<I>> void deleteById(Class<T> objectClass, I id) throws FedmonWebApiClientException;
    public void deleteByUri(URI uri) throws FedmonWebApiClientException;

    public Collection<Task> createTasks(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClientException;

    public Collection<Task> createStressTestTasks(int stresstestCount, int testInstanceId, String runInfo) throws FedmonWebApiClientException;


    public Admin getAdminConfig() throws FedmonWebApiClientException;

    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(UserInfo userInfo) throws FedmonWebApiClientException;


    public void changeAdminKeyValue(String key, boolean value) throws FedmonWebApiClientException;

    public void createResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException;

    public void deleteResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException;

    public Optional<ServerGlimpse> getServerGlimpseByServerId(Integer serverId) throws FedmonWebApiClientException;

    public ServerGlimpse upsert(ServerGlimpse serverGlimpse) throws FedmonWebApiClientException;

    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(Integer testInstanceId) throws FedmonWebApiClientException;

    public List<TestInstanceStatistics> searchTestInstanceStatistics(TestInstanceFilter testInstanceFilter) throws FedmonWebApiClientException;

    public String getStringContent(Log log) throws FedmonWebApiClientException;
    public byte[] getBinaryContent(Log log) throws FedmonWebApiClientException;

    /**
     * Append string content to log, and set status to completed when 'complete' is true
     * @param complete - when true, change status of log to "completed"
     * @throws FedmonWebApiClientException
     */
    public void appendStringContent(Log log, String content, boolean complete) throws FedmonWebApiClientException;
    /**
     * The short form passes complete as true, so it also marks the log completed; pass false
     * explicitly to keep appending to the log afterwards.
     */
    default public void appendStringContent(Log log, String content) throws FedmonWebApiClientException {
        appendStringContent(log, content, true);
    }

    /**
     * Append binary content to log, and set status to completed when 'complete' is true
     * @param complete - when true, change status of log to "completed"
     * @throws FedmonWebApiClientException
     */
    public void appendBinaryContent(Log log, byte[] content, boolean complete) throws FedmonWebApiClientException;
    /**
     * As with strings, the short form passes complete as true and so finishes the log.
     */
    default public void appendBinaryContent(Log log, byte[] content) throws FedmonWebApiClientException {
        appendBinaryContent(log, content, true);
    }

}
