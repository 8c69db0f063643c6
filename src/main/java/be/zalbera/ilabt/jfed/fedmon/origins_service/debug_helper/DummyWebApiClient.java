/*
 * Wraps another web API client for dry runs. Every lookup, search, statistics read and image read
 * is passed to the wrapped client, while every create, update, delete, upsert and admin change is
 * only logged. Results and logs given to create come back as copies with a local id and a URI in
 * the "dummy" scheme, so later content reads can tell them apart and answer empty. Appended log
 * content goes to standard output instead of the server, and no tasks are ever created.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.debug_helper;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web API client for debugging test runs: reads go to the real web API, writes are not sent. Created and updated
 * objects are handed back as given (results and logs get a local id, logs a content URI), and log content is printed to stdout.
 */
public class DummyWebApiClient implements FedmonWebApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(DummyWebApiClient.class);
    private final FedmonWebApiClient readClient;
    /**
     * One counter numbers both results and logs, starting at 1, so local ids do not repeat across
     * the two kinds. AtomicLong keeps the ids distinct when several threads create objects at the
     * same time.
     */
    private final AtomicLong nextLocalId = new AtomicLong(1);

    public DummyWebApiClient(FedmonWebApiClient readClient) {
        this.readClient = readClient;
    }

    @Nonnull
    @Override
    public <T extends JsonLdObjectWithUri> Optional<T> getByUri(@Nonnull URI uri) throws FedmonWebApiClientException {
        // Reads go to the wrapped client with their arguments unchanged, so lookups see the real
        // web API data.
        return readClient.getByUri(uri);
    }

    @Nonnull
    @Override
    public <I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri> Optional<T> getById(@Nonnull Class<T> objectClass, @Nonnull I id, boolean read)
            throws FedmonWebApiClientException {
        return readClient.getById(objectClass, id, read);
    }

    @Nonnull
    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean expandReferences)
            throws FedmonWebApiClientException {
        return readClient.search(filter, expandReferences);
    }

    @Nonnull
    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> List<T> search(@Nonnull FedmonFilter<I, T> filter, boolean expandReferences, boolean read)
            throws FedmonWebApiClientException {
        return readClient.search(filter, expandReferences, read);
    }

    @Nonnull
    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> Map<I, T> getAllIndexedById(@Nonnull Class<T> objectClass, boolean read)
            throws FedmonWebApiClientException {
        return readClient.getAllIndexedById(objectClass, read);
    }

    @Nonnull
    @Override
    public <T extends JsonLdObjectWithUri> List<T> getAll(@Nonnull Class<T> objectClass, boolean read) throws FedmonWebApiClientException {
        return readClient.getAll(objectClass, read);
    }

    @Nonnull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends JsonLdObjectWithUri> T create(@Nonnull T object) {
        // The copy gets the next local id and a matching URI, so the first result created gets id
        // 1 and URI "dummy:/result/1". The returned object carries an id and URI even though
        // nothing was stored.
        if (object instanceof Result) {
            final long id = nextLocalId.getAndIncrement();
            LOG.info("Not sent (debug): create of result {} -> local id {}", object, id);
            return (T) new ResultBuilder((Result) object).setId(id).setUri(URI.create("dummy:/result/" + id)).create();
        }
        if (object instanceof Log) {
            final long id = nextLocalId.getAndIncrement();
            final URI uri = URI.create("dummy:/log/" + id);
            LOG.info("Not sent (debug): create of log \"{}\" -> local id {}", ((Log) object).getName(), id);
            // Besides its own URI, a log gets a content URI below it: with id 2 these are
            // "dummy:/log/2" and "dummy:/log/2/content".
            return (T) new LogBuilder((Log) object).setId(id).setUri(uri).setContent(URI.create(uri + "/content")).create();
        }
        LOG.info("Not sent (debug): create {}", object);
        // Any other type comes back as the same instance, unchanged.
        return object;
    }

    @Nonnull
    @Override
    public <T extends JsonLdObjectWithUri> T update(@Nonnull T object) {
        // Returns the same instance unchanged, and nothing on the server changes.
        LOG.info("Not sent (debug): update {}", object);
        return object;
    }

    @Override
    public <T extends JsonLdObjectWithUri> void delete(@Nonnull T object) {
        LOG.info("Not sent (debug): delete {}", object);
    }

    @Override
    public <I, T extends JsonLdObjectWithUri & JsonLdObjectWithId<I>> void deleteById(@Nonnull Class<T> objectClass, @Nonnull I id) {
        // The class's simple name and the id are logged, so a Result with id 7 shows as "Result
        // 7".
        LOG.info("Not sent (debug): delete {} {}", objectClass.getSimpleName(), id);
    }

    @Override
    public void deleteByUri(@Nonnull URI uri) {
        LOG.info("Not sent (debug): delete {}", uri);
    }

    /** No tasks are made on the web API while debugging. */
    @Nonnull
    @Override
    public Collection<Task> createTasks(int count, @Nonnull String type, TestInstanceFilter filter) {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public Collection<Task> createStressTestTasks(int tcount, int cycles, @Nonnull String serverRole) {
        // Stress test tasks are not made either, and the empty collection means no tasks come
        // back.
        return Collections.emptyList();
    }

    @Override
    public Admin getAdminConfig() throws FedmonWebApiClientException {
        return readClient.getAdminConfig();
    }

    @Nonnull
    @Override
    public JFedExperimenterGuiConfig getJFedExperimenterGuiConfig(@Nonnull UserInfo userInfo) throws FedmonWebApiClientException {
        return readClient.getJFedExperimenterGuiConfig(userInfo);
    }

    @Override
    public void changeAdminKeyValue(@Nonnull String key, boolean value) {
        // The admin flag is not changed on the server; only the key and value are logged.
        LOG.info("Not sent (debug): admin {}={}", key, value);
    }

    @Override
    public void createResourceMapping(@Nonnull ResourceMapping resourceMapping) {
        // Resource mappings are neither created nor deleted on the server; both calls only log.
        LOG.info("Not sent (debug): create {}", resourceMapping);
    }

    @Override
    public void deleteResourceMapping(@Nonnull ResourceMapping resourceMapping) {
        LOG.info("Not sent (debug): delete {}", resourceMapping);
    }

    @Nonnull
    @Override
    public Optional<ServerGlimpse> getServerGlimpseByServerId(@Nonnull Integer serverId) throws FedmonWebApiClientException {
        return readClient.getServerGlimpseByServerId(serverId);
    }

    @Nonnull
    @Override
    public ServerGlimpse upsert(@Nonnull ServerGlimpse serverGlimpse) {
        // The glimpse comes back as given and is not merged with any server state.
        LOG.info("Not sent (debug): upsert {}", serverGlimpse);
        return serverGlimpse;
    }

    @Nonnull
    @Override
    public Optional<TestInstanceStatistics> getTestInstanceStatisticsByTestInstanceId(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        return readClient.getTestInstanceStatisticsByTestInstanceId(testInstanceId);
    }

    @Nonnull
    @Override
    public List<TestInstanceStatistics> searchTestInstanceStatistics(@Nonnull TestInstanceFilter filter) throws FedmonWebApiClientException {
        return readClient.searchTestInstanceStatistics(filter);
    }

    /** Not sent: returns the statistics as they are on the web API. */
    @Nonnull
    @Override
    public TestInstanceStatistics updateTestInstanceStatisticsNextRun(@Nonnull Integer testInstanceId, @Nonnull Timestamp nextRun) throws FedmonWebApiClientException {
        LOG.info("Not sent (debug): next run of test instance {} = {}", testInstanceId, nextRun);
        return currentStatistics(testInstanceId);
    }

    @Nonnull
    @Override
    public TestInstanceStatistics setTestInstanceStatisticsRunNow(@Nonnull Integer testInstanceId) throws FedmonWebApiClientException {
        // Like the next-run update, the request is only logged and the current server statistics
        // come back, so the run is not moved forward on the server.
        LOG.info("Not sent (debug): run test instance {} now", testInstanceId);
        return currentStatistics(testInstanceId);
    }

    /**
     * Reads the statistics through the wrapped client. An instance without statistics raises
     * FedmonWebApiClientException instead of giving an empty result, because the callers above
     * must return a value.
     */
    private TestInstanceStatistics currentStatistics(Integer testInstanceId) throws FedmonWebApiClientException {
        return readClient.getTestInstanceStatisticsByTestInstanceId(testInstanceId)
                .orElseThrow(() -> new FedmonWebApiClientException("No statistics for test instance " + testInstanceId));
    }

    @Nonnull
    @Override
    public String getStringContent(@Nonnull Log log) throws FedmonWebApiClientException {
        // A log created here has nothing stored on the server, so its content reads as empty text,
        // or zero bytes below, without any request being made.
        return isLocal(log) ? "" : readClient.getStringContent(log);
    }

    @Nonnull
    @Override
    public byte[] getBinaryContent(@Nonnull Log log) throws FedmonWebApiClientException {
        return isLocal(log) ? new byte[0] : readClient.getBinaryContent(log);
    }

    private static boolean isLocal(Log log) {
        // Only the log's own URI is checked, not its content URI, and a log without a URI counts
        // as stored on the server.
        return log.getUri() != null && "dummy".equals(log.getUri().getScheme());
    }

    @Override
    public void appendStringContent(@Nonnull Log log, @Nonnull String content, boolean waitForServer) {
        // Printed with the log name as a prefix, whatever waitForServer says, so content "started"
        // of a log named setup prints "[log setup] started".
        System.out.println("[log " + log.getName() + "] " + content);
    }

    @Override
    public void appendBinaryContent(@Nonnull Log log, @Nonnull byte[] content, boolean waitForServer) {
        // Binary content is not printed, only its length, so 512 bytes for a log named dump print
        // "[log dump] 512 bytes".
        System.out.println("[log " + log.getName() + "] " + content.length + " bytes");
    }

    @Override
    public byte[] getImageData(@Nonnull Graph graph) throws FedmonWebApiClientException {
        return readClient.getImageData(graph);
    }

    @Override
    public void setImageData(@Nonnull Graph graph, byte[] imageData) {
        // The image is not stored; only the graph id is logged.
        LOG.info("Not sent (debug): image of graph {}", graph.getId());
    }
}
