/*
 * Wraps a direct Fedmon web API client with Guava caches so that repeated lookups by id skip the
 * network. Each object class that useCache approves gets its own loading cache, built on first use
 * and kept in a shared map. Server glimpses get a separate cache keyed by server id. On a cache
 * miss the loader fetches through the direct client. Bulk reads (search, getAll,
 * getAllIndexedById) go to the server and then put every result into the matching cache. Create,
 * update, delete and deleteById drop the affected id before sending the change, and operations
 * with no cache behind them forward to the direct client unchanged.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonBasicObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonFullObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonWebApiCachedClient implements FedmonWebApiClient{

    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiCachedClient.class);
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private final FedmonWebApiClientConfig config;
    private final FedmonWebApiClientDirect direct;

    /**
     * Per-class id caches, keyed by the exact class object and filled lazily by getCache. Each
     * entry maps an id to the Optional the direct client returned for it.
     */
    Map<Class, LoadingCache<Object, Optional<? extends FedmonFullObject>>> singleObjectCaches = new HashMap<>();
    /**
     * Empties the existing cache for the class. Unlike invalidateCache it only reads the map, so
     * it never builds a cache and does nothing for a class that has none yet.
     */
    private <I, T extends FedmonFullObject<I>> void clearCache(Class<T> objectClass) {
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = singleObjectCaches.get(objectClass);
        if (cache != null)
            cache.invalidateAll();
    }
    /**
     * Returns the class's cache, building it on the first call for a class that useCache approves.
     * The cache holds at most 1000 entries, and each entry expires a set number of minutes after
     * it was written (30 for Testbed, for example). For any other class it returns null, and every
     * caller then goes straight to the direct client.
     */
    private <I, T extends FedmonFullObject<I>> LoadingCache<Object, Optional<? extends FedmonFullObject>> getCache(Class<T> objectClass) {
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = singleObjectCaches.get(objectClass);
        if (cache == null && useCache(objectClass)) {
            cache = CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(getCacheExpireTimeMinutes(objectClass), TimeUnit.MINUTES)
                    .build(
                            new CacheLoader<Object, Optional<? extends FedmonFullObject>>() {
                                // Runs on a miss with the requested id. A
                                // FedmonWebApiClientException thrown here reaches callers of get
                                // wrapped in an ExecutionException.
                                @Override
                                public Optional<T> load(Object key) throws FedmonWebApiClientException {
                                    return direct.getById(objectClass, key);
                                }
                            });
            singleObjectCaches.put(objectClass, cache);
        }
        return cache;
    }
    /**
     * Kept apart because glimpses are looked up by server id rather than by an id of their own. It
     * is built on first use with a 10-minute expiry and the same 1000-entry limit.
     */
    private LoadingCache<Integer, Optional<ServerGlimpse>> serverGlimpseCache = null;
    private LoadingCache<Integer, Optional<ServerGlimpse>> getServerGlimpseCache() {
        if (serverGlimpseCache == null) {
            serverGlimpseCache = CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(getCacheExpireTimeMinutes(ServerGlimpse.class), TimeUnit.MINUTES)
                    .build(
                            new CacheLoader<Integer, Optional<ServerGlimpse>>() {
                                @Override
                                public Optional<ServerGlimpse> load(Integer serverId) throws FedmonWebApiClientException {
                                    return direct.getServerGlimpseByServerId(serverId);
                                }
                            });
        }
        return serverGlimpseCache;
    }

    /**
     * Decides which classes get an id cache. The test is equality on the class object, so
     * subclasses and unlisted types get none, and neither does TestInstanceStatistics, which is
     * listed but returns false.
     */
    private <I, T extends FedmonFullObject<I>> boolean useCache(Class<T> objectClass) {
        if (objectClass.equals(TestInstance.class))
            return true;
        if (objectClass.equals(TestDefinition.class))
            return true;
        if (objectClass.equals(User.class))
            return true;
        if (objectClass.equals(Testbed.class))
            return true;
        if (objectClass.equals(Server.class))
            return true;
        if (objectClass.equals(Service.class))
            return true;
        if (objectClass.equals(Frequency.class))
            return true;
        if (objectClass.equals(Result.class))
            return true;
        if (objectClass.equals(ServerGlimpse.class))
            return true;
        if (objectClass.equals(TestInstanceStatistics.class)) {
            return false;
        }
        return false;
    }
    /**
     * Minutes an entry lives after it is written: 10 for ServerGlimpse, 2 for
     * TestInstanceStatistics and 30 for the other listed classes. An unlisted class throws a
     * RuntimeException, which getCache avoids by asking only about classes that useCache approves.
     */
    private <T extends FedmonBasicObject> int getCacheExpireTimeMinutes(Class<T> objectClass) {
        if (objectClass.equals(TestInstance.class))
            return 30;
        if (objectClass.equals(TestDefinition.class))
            return 30;
        if (objectClass.equals(User.class))
            return 30;
        if (objectClass.equals(Testbed.class))
            return 30;
        if (objectClass.equals(Server.class))
            return 30;
        if (objectClass.equals(Service.class))
            return 30;
        if (objectClass.equals(Frequency.class))
            return 30;
        if (objectClass.equals(Result.class))
            return 30;
        if (objectClass.equals(ServerGlimpse.class))
            return 10;
        if (objectClass.equals(TestInstanceStatistics.class)) {
            return 2;
        }
        throw new RuntimeException("Should not be cached!");
    }

    /**
     * Builds the direct client from the same config, and every request that reaches the server
     * goes through it.
     */
    public FedmonWebApiCachedClient(FedmonWebApiClientConfig config) {
        this.config = config;
        direct = new FedmonWebApiClientDirect(config);
    }

    /**
     * No class is passed here, so no cache is consulted and the result is not stored.
     */
    @Override
    public <I, T extends FedmonFullObject<I>> Optional<T> getByUri(URI uri) throws FedmonWebApiClientException {
        return direct.getByUri(uri);
    }

    /**
     * Unlike clearCache, this goes through getCache, so for an approved class that has no cache
     * yet it first builds an empty one. For a class that useCache rejects it does nothing.
     */
    public <I, T extends FedmonFullObject<I>> void invalidateCache(Class<T> objectClass) throws FedmonWebApiClientException {
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(objectClass);
        if (cache != null)
            cache.invalidateAll();
    }
    /**
     * Drops one id so that the next getById reloads it. The id must equal the key used when the
     * entry was stored, which is the object's getId value or the id passed to getById.
     */
    public <I, T extends FedmonFullObject<I>> void invalidateCacheForId(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(objectClass);
        if (cache != null)
            cache.invalidate(id);
    }

    /**
     * An empty result is never kept in the cache. It is invalidated and fetched again directly, so
     * a missing id costs two requests. With withEmbeddedLinkObjects the cache is skipped.
     */
    @Override
    public <I, T extends FedmonFullObject<I>> Optional<T> getById(Class<T> objectClass, I id, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {

        try {
            // A null cache means the class is not cached, and the direct branch below handles it.
            LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(objectClass);
            if (cache != null && !withEmbeddedLinkObjects) {
                // On a hit this returns without any request, and on a miss the loader fetches the
                // object. The unchecked cast relies on each cache holding only objects of its own
                // class.
                Optional<T> res = (Optional<T>) cache.get(id);
                if (!res.isPresent()) {
                    //an empty result may mean the object was deleted: drop it from the cache and fetch it directly
                    cache.invalidate(id);
                    return direct.getById(objectClass, id, withEmbeddedLinkObjects);
                } else {
                    return res;
                }
            } else {
                return direct.getById(objectClass, id, withEmbeddedLinkObjects);
            }
        } catch (ExecutionException e) {
            // Guava wraps checked loader failures in ExecutionException. They are rewrapped here
            // so callers only ever see the client's own exception type.
            throw new FedmonWebApiClientException("Exception while cache fetched actual object", e);
        }


    }

    @Override
    public <I, T extends FedmonFullObject<I>> List<T> search(FedmonFilter<I, T> filter, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        // Searches the server directly and then stores each hit under its id. Later getById calls
        // for those ids are then answered from the cache until the entries expire. For a filter on
        // an uncached class the list is simply returned.
        List<T> res = direct.search(filter, withEmbeddedLinkObjects);
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(filter.getObjectClass());
        if (cache != null) {
            for (T f : res) {
                cache.put(f.getId(), Optional.of(f));
            }
        }
        return res;
    }

    @Override
    public <I, T extends FedmonFullObject<I>> Map<I, T> getAllIndexedById(Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        // Warms the cache the same way as search, from the values of the id map.
        Map<I, T> res = direct.getAllIndexedById(objectClass, withEmbeddedLinkObjects);
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(objectClass);
        if (cache != null) {
            for (T i : res.values()) {
                cache.put(i.getId(), Optional.of(i));
            }
        }
        return res;
    }

    @Override
    public <T extends FedmonBasicObject> List<T> getAll(Class<T> objectClass, boolean withEmbeddedLinkObjects) throws FedmonWebApiClientException {
        List<T> res = direct.getAll(objectClass, withEmbeddedLinkObjects);

        // getAll also accepts types that are not full objects, and only those that are get stored
        // by id, after an unchecked cast of the class.
        if (FedmonFullObject.class.isAssignableFrom(objectClass)) {
            Class<? extends FedmonFullObject> fullObjectClass = (Class<? extends FedmonFullObject>) objectClass;
            LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(fullObjectClass);
            if (cache != null) {
                for (T i : res) {
                    FedmonFullObject f = (FedmonFullObject) i;
                    cache.put(f.getId(), Optional.of(f));
                }
            }
        }
        // Glimpses go into their own cache keyed by server id, so a later
        // getServerGlimpseByServerId for any returned server needs no request.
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
    public <I, T extends FedmonFullObject<I>> T create(T object) throws FedmonWebApiClientException {
        // An object without an id cannot have a cache entry, so only an object that already
        // carries one has that id dropped before the create is sent.
        if (object.getId() != null) {
            LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(object.getClass());
            if (cache != null) {
                cache.invalidate(object.getId());
            }
        }
        return direct.create(object);
    }

    @Override
    public <I, T extends FedmonFullObject<I>> T update(T object) throws FedmonWebApiClientException {
        // The entry is dropped before the request is sent, so the old copy is gone even if the
        // update then fails. The cache is picked by the object's runtime class, so it must be
        // exactly a listed class to match.
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(object.getClass());
        if (cache != null) {
            cache.invalidate(object.getId());
        }
        return direct.update(object);
    }

    @Override
    public <I, T extends FedmonFullObject<I>> void delete(T object) throws FedmonWebApiClientException {
        // Same order as update: the cached entry is removed before the delete is sent.
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(object.getClass());
        if (cache != null) {
            cache.invalidate(object.getId());
        }
        direct.delete(object);
    }

    @Override
    public <I, T extends FedmonFullObject<I>> void deleteById(Class<T> objectClass, I id) throws FedmonWebApiClientException {
        // Removes the entry under the given id, then deletes the object on the server.
        LoadingCache<Object, Optional<? extends FedmonFullObject>> cache = getCache(objectClass);
        if (cache != null) {
            cache.invalidate(id);
        }
        direct.deleteById(objectClass, id);
    }

    @Override
    public void deleteByUri(URI uri) throws FedmonWebApiClientException {
        // Passes through without touching any cache.
        direct.deleteByUri(uri);
    }

    @Override
    public Collection<Task> createTasks(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClientException {
        // Task creation, admin settings and resource mappings go straight to the direct client and
        // are never cached.
        return direct.createTasks(maxCount, runInfo, filter);
    }

    @Override
    public Collection<Task> createStressTestTasks(int stresstestCount, int testInstanceId, String runInfo) throws FedmonWebApiClientException {
        return direct.createStressTestTasks(stresstestCount, testInstanceId, runInfo);
    }

    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        return direct.getAdminConfig();
    }

    @Override
    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(UserInfo userInfo) throws FedmonWebApiClientException {
        return direct.getJFedExperimenterGuiConfig(userInfo);
    }

    @Override
    public void changeAdminKeyValue(String key, boolean value) throws FedmonWebApiClientException {
        direct.changeAdminKeyValue(key, value);
    }

    @Override
    public void createResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException {
        direct.createResourceMapping(mapping);
    }

    @Override
    public void deleteResourceMapping(ResourceMapping mapping) throws FedmonWebApiClientException {
        direct.deleteResourceMapping(mapping);
    }

    @Override
    public Optional<ServerGlimpse> getServerGlimpseByServerId(Integer serverId) throws FedmonWebApiClientException {
        try {
            // Follows the same pattern as getById: a hit returns without a request, while an empty
            // Optional from the loader is evicted and the server is asked again directly. A server
            // with no glimpse therefore costs two requests per call.
            LoadingCache<Integer, Optional<ServerGlimpse>> cache = getServerGlimpseCache();
            if (cache != null) {
                Optional<ServerGlimpse> res = cache.get(serverId);
                if (!res.isPresent()) {
                    cache.invalidate(serverId);
                    return direct.getServerGlimpseByServerId(serverId);
                } else {
                    return res;
                }
            } else {
                return direct.getServerGlimpseByServerId(serverId);
            }
        } catch (ExecutionException e) {
            throw new FedmonWebApiClientException("Exception while cache fetched ServerGlimpse", e);
        }
    }

    @Override
    public ServerGlimpse upsert(ServerGlimpse serverGlimpse) throws FedmonWebApiClientException {
        // The cached glimpse for the same server is dropped, so the next lookup reloads it.
        getServerGlimpseCache().invalidate(serverGlimpse.getServerId());
        return direct.upsert(serverGlimpse);
    }

    @Override
    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(Integer testInstanceId) throws FedmonWebApiClientException {
        // Statistics are always fetched directly, because useCache excludes TestInstanceStatistics
        // and the 2-minute expiry listed for them is never reached.
        return direct.getTestInstanceStatisticsByTestInstanceId(testInstanceId);
    }

    @Override
    public List<TestInstanceStatistics> searchTestInstanceStatistics(TestInstanceFilter testInstanceFilter) throws FedmonWebApiClientException {
        return direct.searchTestInstanceStatistics(testInstanceFilter);
    }

    @Override
    public String getStringContent(Log log) throws FedmonWebApiClientException {
        // Log content is read and appended directly and never cached.
        return direct.getStringContent(log);
    }

    @Override
    public byte[] getBinaryContent(Log log) throws FedmonWebApiClientException {
        return direct.getBinaryContent(log);
    }

    @Override
    public void appendStringContent(Log log, String content, boolean complete) throws FedmonWebApiClientException {
        direct.appendStringContent(log, content, complete);
    }

    @Override
    public void appendBinaryContent(Log log, byte[] content, boolean complete) throws FedmonWebApiClientException {
        direct.appendBinaryContent(log, content, complete);
    }

}
