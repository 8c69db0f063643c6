/*
 * Wraps a direct web API client and keeps short-lived in-memory Guava caches so that repeated
 * lookups by id, and of server glimpses by server id, need not reach the server each time. Reads
 * by id go through a per-class cache whose loader calls the direct client. Calls to getAll,
 * getAllIndexedById and search fetch directly and then store each returned object, so later id
 * lookups hit the cache. Create, update and delete first drop the affected entry and then
 * delegate. All other calls pass straight to the direct client. The caches live in this object's
 * fields and are built lazily on first use.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonWebApiCachedClient implements FedmonWebApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiCachedClient.class);

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Kept here and handed to the direct client in the constructor; in the shown code it is not
     * read anywhere else.
     */
    private final FedmonWebApiClientConfig config;
    /**
     * Performs every actual server request; the caches below only hold results that it returned.
     */
    private final FedmonWebApiClientDirect direct;

    /**
     * One cache per object class, keyed by the object's id as passed in. Entries are added by
     * getCache on first use for a class that useCache accepts. Lookups match only ids that are
     * equal by equals, so the id type must be consistent between calls.
     */
    Map<Class, LoadingCache<Object, Optional<? extends JsonLdObjectWithId>>> singleObjectCaches = new HashMap<>();

    //return the cache for a given class. returns null if no caching is done of this type.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> getCache(Class<?> objectClass) {
        // A class that useCache rejects never gets an entry, so for such classes this is null on
        // every call and the method returns null. Callers then fall back to the direct client.
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = singleObjectCaches.get(objectClass);
        if (cache == null && useCache((Class) objectClass)) {
            // Each cache holds up to 1000 entries. An entry expires a fixed time after it was
            // written, for example 30 minutes for Testbed. A later put of the same id restarts
            // that time.
            cache = CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(getCacheExpireTimeMinutes((Class) objectClass), TimeUnit.MINUTES)
                    .build(new CacheLoader<Object, Optional<? extends JsonLdObjectWithId>>() {
                              @Override
                              public Optional<? extends JsonLdObjectWithId> load(Object key) throws FedmonWebApiClientException {
                                  // The loader uses the two-argument getById, without embedded link
                                  // objects. getById with embedded link objects skips the cache.
                                  return direct.getById((Class) objectClass, key);
                              }
                          }
                    );
            // Storing the new cache makes later calls reuse it. Without this, every call would
            // build a fresh empty cache and nothing would ever be found.
            singleObjectCaches.put(objectClass, cache);
        }
        return cache;
    }
    /**
     * Unlike invalidateCache, this only looks the cache up and does not build one when none exists
     * yet.
     */
    private <I, T extends JsonLdObjectWithId<I>> void clearCache(Class<T> objectClass) {
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = singleObjectCaches.get(objectClass);
        if (cache != null) {
            cache.invalidateAll();
        }
    }
    /**
     * A separate cache for ServerGlimpse keyed by server id rather than by object id. It is built
     * on first request, with a 10 minute expiry.
     */
    private LoadingCache<Integer, Optional<ServerGlimpse>> serverGlimpseCache = null;
    private LoadingCache<Integer, Optional<ServerGlimpse>> getServerGlimpseCache() {
        if (serverGlimpseCache == null) {
            serverGlimpseCache = CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(getCacheExpireTimeMinutes(ServerGlimpse.class), TimeUnit.MINUTES)
                    .build(new CacheLoader<Integer, Optional<ServerGlimpse>>() {
                               @Override
                               public Optional<ServerGlimpse> load(Integer serverId) throws FedmonWebApiClientException {
                                   return direct.getServerGlimpseByServerId(serverId);
                               }
                           }
                    );
        }
        return serverGlimpseCache;
    }

    /**
     * Exactly nine classes answer true: TestInstance, TestDefinition, User, Testbed, Server,
     * Service, Frequency, Result and ServerGlimpse. TestInstanceStatistics and any other class
     * answer false. Matching uses equals on the class, so a subclass of a listed class is not
     * cached.
     */
    private <I, T extends JsonLdObjectWithId<I>> boolean useCache(Class<T> objectClass) {
        // will just check series of if
        if (objectClass.equals(TestInstance.class)) {
            return true;
        }
        if (objectClass.equals(TestDefinition.class)) {
            return true;
        }
        if (objectClass.equals(User.class)) {
            return true;
        }
        if (objectClass.equals(Testbed.class)) {
            return true;
        }
        if (objectClass.equals(Server.class)) {
            return true;
        }
        if (objectClass.equals(Service.class)) {
            return true;
        }
        if (objectClass.equals(Frequency.class)) {
            return true;
        }
        if (objectClass.equals(Result.class)) {
            return true;
        }
        if (objectClass.equals(ServerGlimpse.class)) {
            return true;
        }
        if (objectClass.equals(TestInstanceStatistics.class)) {
            return false;
        }
        return false;
    }

    /**
     * Every class that useCache accepts has a case here, so getCache never reaches the throw at
     * the end. Calling this for any other class does throw. TestInstanceStatistics has a 2 minute
     * value, but useCache rejects it, so no cache is built for it.
     */
    private <T extends JsonLdObject> int getCacheExpireTimeMinutes(Class<T> objectClass) {
        if (objectClass.equals(TestInstance.class)) {
            return 30;
        }
        if (objectClass.equals(TestDefinition.class)) {
            return 30;
        }
        if (objectClass.equals(User.class)) {
            return 30;
        }
        if (objectClass.equals(Testbed.class)) {
            return 30;
        }
        if (objectClass.equals(Server.class)) {
            return 30;
        }
        if (objectClass.equals(Service.class)) {
            return 30;
        }
        if (objectClass.equals(Frequency.class)) {
            return 30;
        }
        if (objectClass.equals(Result.class)) {
            return 30;
        }
        if (objectClass.equals(ServerGlimpse.class)) {
            return 10;
        }
        if (objectClass.equals(TestInstanceStatistics.class)) {
            return 2;
        }

        throw new RuntimeException("Should not be cached!");
    }

    /**
     * The direct client is created once from the same config and is used for the whole life of
     * this object.
     */
    public FedmonWebApiCachedClient(FedmonWebApiClientConfig config) {
        this.config = config;
        direct = new FedmonWebApiClientDirect(config);
    }

    /**
     * The URI path neither reads nor fills any cache.
     */
    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> Optional<T> getByUri(@Nonnull URI uri) throws FedmonWebApiClientException {
        // not cached
        return direct.getByUri(uri);
    }

    /**
     * Goes through getCache, so for a cacheable class with no cache yet this builds an empty one
     * first. For a class that useCache rejects, nothing happens.
     */
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void invalidateCache(Class<T> objectClass) throws FedmonWebApiClientException {
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(objectClass);
        if (cache != null) {
            cache.invalidateAll();
        }
    }
    /**
     * Drops the single entry for this id, so the next getById without embedded link objects
     * reloads it through the loader.
     */
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void invalidateCacheForId(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(objectClass);
        if (cache != null) {
            cache.invalidate(id);
        }
    }

    /**
     * Only calls with withEmbeddedLinkObjects false use the cache. For example,
     * getById(Testbed.class, 7, false) loads through the direct two-argument getById and stores
     * the result under 7. A repeat call within 30 minutes returns the stored value without a
     * request. With withEmbeddedLinkObjects true, every call goes to the server.
     */
    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> Optional<T> getById(
            @Nonnull Class<T> objectClass, @Nonnull I id, boolean withEmbeddedLinkObjects
    ) throws FedmonWebApiClientException {
        try {
            LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(objectClass);
            if (cache != null && !withEmbeddedLinkObjects) {
                // cached!
                Optional<T> res = (Optional<T>) cache.get(id); // might throw ExecutionException
                // The loader can return an empty Optional, which Guava stores like any other
                // value. Dropping it here means absent objects are not remembered, and this call
                // then asks the server once more directly.
                if (res.isPresent()) {
                    return res;
                } else {
                    // result is not available, so invalidate and fetch directly
                    cache.invalidate(id);
                    return direct.getById(objectClass, id, withEmbeddedLinkObjects);
                }
            } else {
                // not cached
                return direct.getById(objectClass, id, withEmbeddedLinkObjects);
            }
        } catch (ExecutionException e) {
            // A failure inside the loader reaches here wrapped in ExecutionException. It is
            // rethrown as the client's own exception with the original as its cause.
            throw new FedmonWebApiClientException("Exception while cache fetched actual object", e);
        }
    }

    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(
            @Nonnull FedmonFilter<I, T> filter,
            boolean withEmbeddedLinkObjects
    ) throws FedmonWebApiClientException {
        // Same as the three-argument form with full set to false, so results are still stored in
        // the cache.
        return search(filter, withEmbeddedLinkObjects, false);
    }

    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(
            @Nonnull FedmonFilter<I, T> filter,
            boolean withEmbeddedLinkObjects,
            boolean full
    ) throws FedmonWebApiClientException {
        // install returned object in cache
        List<T> res = direct.search(filter, withEmbeddedLinkObjects, full); // may throw FedmonWebApiClientException
        // The cache is chosen by the filter's object class. If the direct call throws, nothing is
        // stored.
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(filter.getObjectClass());
        if (cache != null) {
            for (T f : res) {
                // Each result overwrites any older entry for its id and restarts that entry's
                // expiry time.
                cache.put(f.getId(), Optional.of(f));
            }
        }
        return res;
    }

    @Override
    @Nonnull
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> Map<I, T> getAllIndexedById(
            @Nonnull Class<T> objectClass,
            boolean withEmbeddedLinkObjects
    ) throws FedmonWebApiClientException {
        // install returned object in cache
        Map<I, T> res = direct.getAllIndexedById(objectClass, withEmbeddedLinkObjects); // may throw FedmonWebApiClientException
        // Every value in the returned map is stored under its own getId, so a following getById
        // for any of those ids is served from the cache.
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(objectClass);
        if (cache != null) {
            for (T i : res.values()) {
                cache.put(i.getId(), Optional.of(i));
            }
        }
        return res;
    }

    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> List<T> getAll(@Nonnull Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        // install returned objects in cache
        List<T> res = direct.getAll(objectClass, withEmbeddedLinkObjects); // may throw FedmonWebApiClientException
        // getAll only requires objects with a URI, so id-based caching applies only when the class
        // also has ids. Other classes are returned without being stored.
        if (JsonLdObjectWithId.class.isAssignableFrom(objectClass)) {
            Class<? extends JsonLdObjectWithId> fullObjectClass = (Class<? extends JsonLdObjectWithId>) objectClass;
            LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(fullObjectClass);
            if (cache != null) {
                for (T i : res) {
                    JsonLdObjectWithId f = (JsonLdObjectWithId) i;
                    cache.put(f.getId(), Optional.of(f));
                }
            }
        }
        // Glimpses are also stored in their own cache, keyed by getServerId. This is the same key
        // that getServerGlimpseByServerId and upsert use.
        if (ServerGlimpse.class.equals(objectClass)) {
            LoadingCache<Integer, Optional<ServerGlimpse>> cache = getServerGlimpseCache();
            if (cache != null) {
                for (T i : res) {
                    ServerGlimpse f = (ServerGlimpse) i;
                    cache.put(f.getServerId(), Optional.of(f));
                }
            }
        }
        return res;
    }


    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> T create(@Nonnull T object) throws FedmonWebApiClientException {
        // invalidate probably wrong cache item
        if (object instanceof JsonLdObjectWithId) {
            JsonLdObjectWithId<?> f = (JsonLdObjectWithId<?>) object;
            // A new object without an id cannot have a cache entry yet, so only one that already
            // carries an id has a stale entry dropped.
            if (f.getId() != null) {// only if it already has an ID
                // The runtime class of the object picks the cache, so an object whose class is not
                // exactly one of the cached classes gets no cache and nothing is invalidated.
                LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(object.getClass());
                if (cache != null) {
                    cache.invalidate(f.getId());
                }
            }
        }
        // not cached
        return direct.create(object);
    }

    @Override
    @Nonnull
    public <T extends JsonLdObjectWithUri> T update(@Nonnull T object) throws FedmonWebApiClientException {
        // invalidate old item
        if (object instanceof JsonLdObjectWithId) {
            JsonLdObjectWithId<?> f = (JsonLdObjectWithId<?>) object;
            // The entry is dropped before the direct update runs, so even when the update fails
            // the next read goes to the server.
            LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(f.getClass());
            if (cache != null && f.getId() != null) {
                cache.invalidate(f.getId());
            }
        }
        // not cached
        return direct.update(object);
    }

    @Override
    public <T extends JsonLdObjectWithUri> void delete(@Nonnull T object) throws FedmonWebApiClientException {
        // invalidate deleted item
        if (object instanceof JsonLdObjectWithId) {
            JsonLdObjectWithId<?> f = (JsonLdObjectWithId<?>) object;
            // Deleting removes the id's entry before the request. Without this, getById could keep
            // returning the deleted object until the entry expires.
            LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(f.getClass());
            if (cache != null && f.getId() != null) {
                cache.invalidate(f.getId());
            }
        }
        // not cached
        direct.delete(object);
    }

    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void deleteById(
            @Nonnull Class<T> objectClass, @Nonnull I id
    ) throws FedmonWebApiClientException {
        // invalidate deleted item
        LoadingCache<Object, Optional<? extends JsonLdObjectWithId>> cache = getCache(objectClass);
        // The entry is removed even if the direct delete then fails, which only costs one extra
        // reload.
        if (cache != null) {
            cache.invalidate(id);
        }
        // not cached
        direct.deleteById(objectClass, id);
    }

    /**
     * No cache entry is dropped here, because a URI alone does not give the class and id used as
     * cache keys.
     */
    @Override
    public void deleteByUri(@Nonnull URI uri) throws FedmonWebApiClientException {
        // not cached
        direct.deleteByUri(uri);
    }

    /**
     * Task creation is neither cached nor touches any cache entries.
     */
    @Override
    @Nonnull
    public Collection<Task> createTasks(int maxCount, @Nonnull String runInfo, TestInstanceFilter filter) throws FedmonWebApiClientException {
        // not cached
        return direct.createTasks(maxCount, runInfo, filter);
    }

    @Override
    @Nonnull
    public Collection<Task> createStressTestTasks(int stresstestCount, int testInstanceId, @Nonnull String runInfo) throws FedmonWebApiClientException {
        // not cached
        return direct.createStressTestTasks(stresstestCount, testInstanceId, runInfo);
    }

    /**
     * Admin settings are read fresh on every call, so a change made through changeAdminKeyValue is
     * visible right away.
     */
    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        // not cached
        return direct.getAdminConfig();
    }

    @Override
    @Nonnull
    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(@Nonnull UserInfo userInfo) throws FedmonWebApiClientException {
        // not cached
        return direct.getJFedExperimenterGuiConfig(userInfo);
    }

    @Override
    public void changeAdminKeyValue(@Nonnull String key, boolean value) throws FedmonWebApiClientException {
        // not cached
        direct.changeAdminKeyValue(key, value);
    }

    /**
     * Resource mappings have no cache, so creating or deleting one needs no invalidation.
     */
    @Override
    public void createResourceMapping(@Nonnull ResourceMapping mapping) throws FedmonWebApiClientException {
        // not cached
        direct.createResourceMapping(mapping);
    }

    @Override
    public void deleteResourceMapping(@Nonnull ResourceMapping mapping) throws FedmonWebApiClientException {
        // not cached
        direct.deleteResourceMapping(mapping);
    }

    /**
     * Follows the same pattern as getById, but keyed by server id and with a 10 minute expiry. A
     * glimpse for server 3 is loaded once and reused for 10 minutes. An empty result is dropped
     * and fetched again directly.
     */
    @Override
    @Nonnull
    public Optional<ServerGlimpse> getServerGlimpseByServerId(@Nonnull Integer serverId) throws FedmonWebApiClientException {
        try {
            LoadingCache<Integer, Optional<ServerGlimpse>> cache = getServerGlimpseCache();
            if (cache != null) {
                // cached!
                Optional<ServerGlimpse> res = cache.get(serverId); // might throw ExecutionException
                if (res.isPresent()) {
                    return res;
                } else {
                    // result is not available, so invalidate and fetch directly
                    cache.invalidate(serverId);
                    return direct.getServerGlimpseByServerId(serverId);
                }
            } else {
                // not cached
                return direct.getServerGlimpseByServerId(serverId);
            }
        } catch (ExecutionException e) {
            // Loader failures arrive wrapped in ExecutionException and are rethrown as the
            // client's own exception with the cause attached.
            throw new FedmonWebApiClientException("Exception while cache fetched ServerGlimpse", e);
        }
    }

    /**
     * Not cached. The cached glimpse for the same server is dropped, so the next lookup reloads it.
     */
    @Override
    @Nonnull
    public ServerGlimpse upsert(@Nonnull ServerGlimpse serverGlimpse) throws FedmonWebApiClientException {
        // Invalidating before the request means a failed upsert still leaves no possibly stale
        // glimpse behind.
        getServerGlimpseCache().invalidate(serverGlimpse.getServerId());
        return direct.upsert(serverGlimpse);
    }

    /**
     * useCache rejects TestInstanceStatistics, so statistics are always read straight from the
     * server.
     */
    @Override
    @Nonnull
    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        // not cached
        return direct.getTestInstanceStatisticsByTestInstanceId(testInstanceId);
    }

    @Override
    @Nonnull
    public List<TestInstanceStatistics> searchTestInstanceStatistics(@Nonnull TestInstanceFilter testInstanceFilter) throws FedmonWebApiClientException {
        // not cached
        return direct.searchTestInstanceStatistics(testInstanceFilter);
    }

    /**
     * No statistics cache exists, so changing the next run time needs no invalidation and later
     * reads see the new value.
     */
    @Override
    @Nonnull
    public TestInstanceStatistics updateTestInstanceStatisticsNextRun(@Nonnull Integer testInstanceId, @Nonnull Timestamp nextRun) throws FedmonWebApiClientException {
        // not cached
        return direct.updateTestInstanceStatisticsNextRun(testInstanceId, nextRun);
    }

    /**
     * Same as above: the change goes straight to the server and no cached copy can hide it.
     */
    @Override
    @Nonnull
    public TestInstanceStatistics setTestInstanceStatisticsRunNow(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        // not cached
        return direct.setTestInstanceStatisticsRunNow(testInstanceId);
    }

    /**
     * Log contents are never cached, so appended content is seen on the next read.
     */
    @Override
    @Nonnull
    public String getStringContent(@Nonnull Log log) throws FedmonWebApiClientException {
        // not cached
        return direct.getStringContent(log);
    }

    @Override
    @Nonnull
    public byte[] getBinaryContent(@Nonnull Log log) throws FedmonWebApiClientException {
        // not cached
        return direct.getBinaryContent(log);
    }

    /**
     * The complete flag is passed through unchanged; appending touches no cache.
     */
    @Override
    public void appendStringContent(@Nonnull Log log, @Nonnull String content, boolean complete) throws FedmonWebApiClientException {
        // not cached
        direct.appendStringContent(log, content, complete);
    }

    @Override
    public void appendBinaryContent(@Nonnull Log log, @Nonnull byte[] content, boolean complete) throws FedmonWebApiClientException {
        // not cached
        direct.appendBinaryContent(log, content, complete);
    }

    /**
     * Image bytes are fetched on every call, and null passes through as returned by the direct
     * client.
     */
    @Override
    @Nullable
    public byte[] getImageData(@Nonnull Graph graph) throws FedmonWebApiClientException {
        // not cached
        return direct.getImageData(graph);
    }

    /**
     * Setting image data goes straight to the server, and no cache is involved.
     */
    @Override
    public void setImageData(@Nonnull Graph graph, byte[] imageData) throws FedmonWebApiClientException {
        // not cached
        direct.setImageData(graph, imageData);
    }
}
