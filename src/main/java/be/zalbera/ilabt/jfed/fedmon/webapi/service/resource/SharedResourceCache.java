/*
 * Keeps five in-memory caches, one per kind of object, each loaded through a DAO and stored with
 * its URIs already set. Each ObjectCache holds single objects by key plus one whole list, and each
 * entry is stamped with its load time and reloaded once it is older than MAX_AGE_MS. Resources
 * read through the getters and, after writing, call one of the invalidation methods.
 * invalidateFull also clears the testbed search cache when a TestbedResource was given. Concurrent
 * maps and a volatile list field let request threads share the caches without locks, so two
 * threads may load the same entry at the same time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Caches objects that many resources read often (test instances, test definitions, server glimpses, frequencies,
 * federations), with their URIs set. Writers invalidate what they change; entries also expire after a short time,
 * so changes made directly in the database are seen too.
 */
public class SharedResourceCache {
    /**
     * Age limit in milliseconds: an entry loaded at time t is served until t + 10000, so a change
     * made outside this service shows up within ten seconds.
     */
    private static final long MAX_AGE_MS = 10_000;

    /** Cache of one kind of object, by ID and as a whole list. */
    public static class ObjectCache<I, T extends JsonLdObject> {
        /**
         * The loaders and key extractor come from the outer constructor. getById treats a null
         * result from loadById as absent.
         */
        private final Supplier<List<T>> loadAll;
        private final Function<I, T> loadById;
        private final Function<T, I> idOf;
        /**
         * Single objects by key; only objects that were found are stored.
         */
        private final Map<I, Entry<T>> byId = new ConcurrentHashMap<>();
        /**
         * Null when the list was never loaded or was dropped by an invalidation; it is volatile so
         * that a list set by one thread is seen by the others.
         */
        private volatile Entry<List<T>> all;

        private static class Entry<V> {
            final V value;
            /**
             * Set when the entry is built, which is right after the value was loaded or given to
             * update.
             */
            final long time = System.currentTimeMillis();

            Entry(V value) { this.value = value; }

            boolean fresh() { return System.currentTimeMillis() - time < MAX_AGE_MS; }
        }

        ObjectCache(Supplier<List<T>> loadAll, Function<I, T> loadById, Function<T, I> idOf) {
            this.loadAll = loadAll;
            this.loadById = loadById;
            this.idOf = idOf;
        }

        public List<T> getAll() {
            // Reads the field once, so a concurrent invalidation that sets it to null between the
            // check and the return cannot make this method read null.
            Entry<List<T>> e = all;
            if (e == null || !e.fresh()) {
                e = new Entry<>(loadAll.get());
                all = e;
            }
            // Returns a copy, so callers may sort or change the list without touching the cached
            // one.
            return new ArrayList<>(e.value);
        }

        /** @return null if there is no such object */
        public T getById(I id) {
            if (id == null)
                return null;
            Entry<T> e = byId.get(id);
            if (e == null || !e.fresh()) {
                // A missing object is not cached, so each lookup of an unknown ID goes to the DAO
                // again.
                e = new Entry<>(loadById.apply(id));
                if (e.value == null)
                    return null;
                byId.put(id, e);
            }
            return e.value;
        }

        /** Puts a changed object in the cache (and drops the cached list). */
        public void update(T object) {
            // Stores the object under the key idOf gives it, with a new timestamp. The list is
            // dropped because it still holds the old version.
            byId.put(idOf.apply(object), new Entry<>(object));
            all = null;
        }

        /**
         * The cached list is left as it is and can still show the old object until it expires.
         */
        public void invalidateOnlySingle(I id) {
            if (id != null)
                byId.remove(id);
        }

        /**
         * Both the entry and the list may be stale after an insert, update or delete, so both go.
         */
        public void invalidateAllAndSingle(I id) {
            invalidateOnlySingle(id);
            all = null;
        }

        public void invalidateFull() {
            byId.clear();
            all = null;
        }
    }

    private final ObjectCache<Integer, TestInstance> testInstanceCache;
    private final ObjectCache<String, TestDefinition> testDefinitionCache;
    private final ObjectCache<Integer, ServerGlimpse> serverGlimpseCache;
    private final ObjectCache<Integer, Frequency> frequencyCache;
    private final ObjectCache<String, Federation> federationCache;
    private final TestbedResource testbedResource;

    public SharedResourceCache(FedmonWebApiServiceConfiguration configuration, TestInstanceDao testInstanceDao, TestDefinitionDao testDefinitionDao,
                               ServerGlimpseDao serverGlimpseDao, FrequencyDao frequencyDao, FederationDao federationDao,
                               TestbedResource testbedResource) {
        this.testbedResource = testbedResource;
        // Sets URIs on loaded objects, and null stays null so that an unknown ID reaches getById
        // as absent. The function works on JsonLdObject, hence the casts back to each type below.
        final Function<JsonLdObject, JsonLdObject> uris = o -> o == null ? null : configuration.getUriTool().setUriRecursive(o);
        testInstanceCache = new ObjectCache<>(
                () -> testInstanceDao.findAll().stream().map(o -> (TestInstance) uris.apply(o)).collect(Collectors.toList()),
                id -> (TestInstance) uris.apply(testInstanceDao.findById(id)), TestInstance::getId);
        testDefinitionCache = new ObjectCache<>(
                () -> testDefinitionDao.findAll().stream().map(o -> (TestDefinition) uris.apply(o)).collect(Collectors.toList()),
                id -> (TestDefinition) uris.apply(testDefinitionDao.findById(id)), TestDefinition::getId);
        // Server glimpses are keyed by their server ID, and this DAO returns builders, which are
        // built before URIs are set.
        serverGlimpseCache = new ObjectCache<>(
                () -> serverGlimpseDao.findAllServerGlimpses().stream().map(b -> (ServerGlimpse) uris.apply(b.create())).collect(Collectors.toList()),
                id -> {
                    final ServerGlimpseBuilder b = serverGlimpseDao.getServerGlimpse(id);
                    return b == null ? null : (ServerGlimpse) uris.apply(b.create());
                }, ServerGlimpse::getServerId);
        frequencyCache = new ObjectCache<>(
                () -> frequencyDao.findAll().stream().map(o -> (Frequency) uris.apply(o)).collect(Collectors.toList()),
                id -> (Frequency) uris.apply(frequencyDao.findById(id)), Frequency::getId);
        // Federations are keyed by string ID, and their DAO also returns builders; a null builder
        // means no such federation.
        federationCache = new ObjectCache<>(
                () -> federationDao.findAll().stream().map(b -> (Federation) uris.apply(b.create())).collect(Collectors.toList()),
                id -> {
                    final FederationBuilder b = federationDao.findById(id);
                    return b == null ? null : (Federation) uris.apply(b.create());
                }, Federation::getId);
    }

    public ObjectCache<Integer, TestInstance> getTestInstanceCache() { return testInstanceCache; }

    public ObjectCache<String, TestDefinition> getTestDefinitionCache() { return testDefinitionCache; }

    public ObjectCache<Integer, ServerGlimpse> getServerGlimpseCache() { return serverGlimpseCache; }

    public ObjectCache<Integer, Frequency> getFrequencyCache() { return frequencyCache; }

    public ObjectCache<String, Federation> getFederationCache() { return federationCache; }

    /**
     * Clears every cache at once, for changes such as a new or updated service that can show up in
     * several kinds of cached object.
     */
    public void invalidateFull() {
        testInstanceCache.invalidateFull();
        testDefinitionCache.invalidateFull();
        serverGlimpseCache.invalidateFull();
        frequencyCache.invalidateFull();
        federationCache.invalidateFull();
        // Without a testbed resource only the object caches are cleared.
        if (testbedResource != null)
            testbedResource.invalidateSearchCache();
    }
}
