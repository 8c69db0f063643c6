/*
 * Checks a GPULab service through its REST interface: it fetches the clusters, recent jobs and
 * slaves, logs summaries, stores them as extra results and then compares the totals with minimums
 * from the test configuration. The static metadata object turns a JSON config string into a
 * GPULabTestConfig. setUp parses the configured base URL. testGPULab wraps that same URL in a
 * Server/Service description so the connection provider can open an HTTP connection. It then calls
 * the three GET methods of the nested GPULabApi, which map each JSON reply into lists of the
 * immutable GPULabCluster, GPULabJob and GPULabSlave objects through the shared static MAPPER.
 */
package be.zalbera.ilabt.jfed.lowlevel.api.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.util.TargetAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.BaseApiTest;
import be.zalbera.ilabt.jfed.testing.base.JsonTestConfigEditor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Test bound to GPULabTestConfig through the BaseApiTest type parameter. The fields testConfig,
 * connectionProvider, logger and user used below all come from the base class, filled in by the
 * constructor call.
 */
public class TestGPULab extends BaseApiTest<GPULabTestConfig>{
    /**
     * Built by injection, and every argument goes unchanged to the base constructor.
     * testedAuthority is the only argument allowed to be null.
     */
    @Inject
    public TestGPULab(
            @Nonnull Logger logger,
            @Nullable TargetAuthority testedAuthority,
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull GPULabTestConfig testConfig,
            @Nonnull JFedConnectionProvider connectionProvider,
            @Nonnull TestbedInfoSource testbedInfoSource,
            @Nonnull JFedPreferences jFedPreferences) {
        super(logger, testedAuthority, geniUserProvider, testConfig, connectionProvider, testbedInfoSource, jFedPreferences);
    }

    /**
     * One Jackson mapper serves both config parsing in metadata and reply mapping in GPULabApi. It
     * is static so the static nested class and the anonymous metadata class can reach it without
     * an instance.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    /**
     * Describes the test to the framework: its description text, its config class, how to parse a
     * config string and which editor to show. It is shared by all instances.
     */
    private static final ApiTestMetaData metadata = new ApiTestMetaData<GPULabTestConfig>() {
        @Override
        @Nonnull
        public String getTestDescription() {
            return "GPULab Test: tests connectivity and basic functionality";
        }

        @Override
        @Nonnull
        public Class<GPULabTestConfig> getConfigClass() {
            return GPULabTestConfig.class;
        }

        @Override
        @Nonnull
        public GPULabTestConfig parseApiTestConfig(@Nonnull String apiTestConfigString) {
            // A null or blank string, for example "   ", which trims to empty, yields a
            // default-constructed config, so the defaults of GPULabTestConfig apply instead of a
            // parse error.
            if (apiTestConfigString == null || apiTestConfigString.trim().isEmpty())
                return new GPULabTestConfig();
            try {
                // Malformed JSON ends in an unchecked RuntimeException that wraps the IOException,
                // because this method declares no checked exceptions.
                return MAPPER.readValue(apiTestConfigString, GPULabTestConfig.class);
            } catch (IOException e) {
                throw new RuntimeException("Invalid Test config", e);
            }
        }

        @Override
        @Nonnull
        public ApiTestConfigEditor<GPULabTestConfig> getApiTestConfigEditor() {
            // The config is edited as JSON against the same class that parseApiTestConfig reads,
            // so both see the same field names.
            return new JsonTestConfigEditor<>(GPULabTestConfig.class);
        }
    };
    /**
     * Returns the single static metadata instance rather than a new one per call.
     */
    public static ApiTestMetaData getMetaData() {
        return metadata;
    }
    private URL url;

    @Override
    public void setUp() throws MalformedURLException {
        url = new URL(testConfig.getGpulabURL());
        note("done");
    }

    /**
     * The only test method, placed in the group "test". It needs a reachable server and at least
     * one cluster and one slave to pass.
     */
    @ApiTest.Test(groups = {"test"})
    public void testGPULab() throws JFedException {
        GPULabApi api = new GPULabApi(logger, getJFedPreferences());

        // The Service and Server below only describe the configured endpoint so the connection
        // provider can pick a connection. The API id and version come from the Api given in the
        // GPULabApi constructor, so the version string is "1". The ids are Integer.MAX_VALUE-5 and
        // Integer.MAX_VALUE-6, which keeps the service and server ids distinct.
        ServiceBuilder service = new ServiceBuilder().
                setApi(api.getApi().getName().getId()).
                setApiVersion(String.valueOf(api.getApi().getVersion())).
                setUrl(testConfig.getGpulabURL()).
                setId(Integer.MAX_VALUE-5);
        Server server = new ServerBuilder().
                setName("GPULab").
                setBaseUrl(testConfig.getGpulabURL()).
                addServiceBuilder(service).
                setId(Integer.MAX_VALUE-6).create();
        // The connection is chosen for the inherited user, the server built above and the GPULab
        // API. The casts to HttpConnection below assume the provider returns that type and throw
        // ClassCastException otherwise.
        JFedConnection con = connectionProvider.getConnectionByAuthority(user, server, api.getApi());

        List<GPULabCluster> clusters = api.getClusters((HttpConnection) con);
        // This emptiness check comes before clusters.get(0), which reports the version of the
        // first cluster only.
        assertNotEmpty(clusters, "There are no active GPULab clusters");
        note("GPULab version: " + clusters.get(0).getVersion());

        // Collectors.joining writes a null cluster id as the text "null". Slave hostnames further
        // down are filtered for null instead.
        String clusterIds = clusters.stream()
                .map(GPULabCluster::getId)
                .collect(Collectors.joining(", "));
        note("Clusters: " + clusterIds);
        // Each sum skips clusters whose field was missing from the JSON. For example, gpu_count
        // values 8, absent and 4 give 12, and an empty list gives 0. The CPU sums below follow the
        // same rule.
        int allGpuCount = clusters.stream()
                .map(GPULabCluster::getGpuTotalCount)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
        int freeGpuCount = clusters.stream()
                .map(GPULabCluster::getGpuAvailableCount)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
        note("Total GPUs: " + allGpuCount);
        note("Free  GPUs: " + freeGpuCount);
        int allCpuCount = clusters.stream()
                .map(GPULabCluster::getCpuTotalCount)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
        int freeCpuCount = clusters.stream()
                .map(GPULabCluster::getCpuAvailableCount)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
        note("Total Cpus: " + allCpuCount);
        note("Free  Cpus: " + freeCpuCount);

        // Jobs are only reported, never asserted, so an empty job list is accepted and gives a
        // count of 0.
        List<GPULabJob> jobs = api.getJobs((HttpConnection) con);
        note("Job count: " + jobs.size());
        note("Jobs: " + jobs.stream()
                .map(GPULabJob::getUuid)
                .collect(Collectors.joining(", ")));

        List<GPULabSlave> slaves = api.getSlaves((HttpConnection) con);
        // The test requires at least one slave. A slave without a hostname still counts toward
        // slaves.size() but is left out of the joined names.
        assertNotEmpty(slaves, "There are no active GPULab slaves");
        String slaveHostnames = slaves.stream()
                .map(GPULabSlave::getSlaveHostname)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
        note("Slaves: " + slaveHostnames);

        // Extra results are stored as text under fixed keys. The gpu and cpu entries use
        // "free/total", for example 3 free of 12 gives "3/12". All of them are added before any
        // minimum check below runs.
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("clusters").setLarge(false).setHttpMediaTypeToText().setValue(clusters.size()));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("slaves").setLarge(false).setHttpMediaTypeToText().setValue(slaves.size()));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("cluster_ids").setLarge(false).setHttpMediaTypeToText().setValue(clusterIds));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("slave_hostnames").setLarge(false).setHttpMediaTypeToText().setValue(slaveHostnames));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("recent_job_count").setLarge(false).setHttpMediaTypeToText().setValue(jobs.size()));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("gpu").setLarge(false).setHttpMediaTypeToText().setValue(freeGpuCount + "/" + allGpuCount));
        addExtraResult(new ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder().setKey("cpu").setLarge(false).setHttpMediaTypeToText().setValue(freeCpuCount + "/" + allCpuCount));

        // Each threshold from testConfig is compared with >=, so a minimum of 0 is met by an empty
        // sum. The failure message carries both the expected and the actual value.
        assertTrue(allGpuCount >= testConfig.getMinGPUs(), "Too few GPU's in cluster -> minimum expected=" + testConfig.getMinGPUs() + " actual=" + allGpuCount);
        assertTrue(allCpuCount >= testConfig.getMinCPUs(), "Too few CPU's in cluster -> minimum expected=" + testConfig.getMinCPUs() + " actual=" + allCpuCount);
        assertTrue(clusters.size() >= testConfig.getMinClusters(), "Cluster count too small -> minimum expected=" + testConfig.getMinClusters() + " actual=" + clusters.size());
        assertTrue(slaves.size() >= testConfig.getMinSlaves(), "Slave count too small -> minimum expected=" + testConfig.getMinSlaves() + " actual=" + slaves.size());
        note("Test completed successfully.");
    }

    /**
     * REST client for GPULab's v2.0 endpoints. Each method sends a GET to a fixed relative path
     * through the inherited internalGet and maps the JSON array it gets back into a typed list.
     */
    public static class GPULabApi extends RestApi {

        public GPULabApi(@Nonnull Logger logger, @Nonnull JFedPreferences jFedPreferences) {
            // Registers as a generic client-certificate HTTPS API, version 1. testGPULab reads
            // these values back to build its Service description.
            super(logger, new ApiInfo.Api(ApiInfo.ApiName.GENERIC_HTTPS_CLIENTAUTH, 1), jFedPreferences);
        }

        @Nonnull public String getName() {
            return getApiName();
        }

        /**
         * Static so the name is available without an instance. getName simply returns this value.
         */
        public static String getApiName() {
            return "GPULabApi";
        }

        /**
         * Order 1 of the three API methods, all of which follow the same pattern.
         */
        @ApiMethod(order = 1, hint = "GET gpulab/api/v2.0/clusters")
        public List<GPULabCluster> getClusters(@Nonnull HttpConnection con) throws JFedException {
            String javaName = "getClusters";
            String relUrl = "gpulab/api/v2.0/clusters";

            // No parameters are added. The map from makeMethodParameters is passed as both map
            // arguments of internalGet.
            Map<String, Object> urlParams = super.makeMethodParameters();

            RestReply<String> r = internalGet(con, javaName, relUrl, urlParams, urlParams);
            try {
                // The anonymous TypeReference keeps the element type GPULabCluster at runtime so
                // Jackson builds typed objects. A reply that cannot be mapped becomes a checked
                // JFedException that keeps the cause.
                return MAPPER.readValue(r.getValue(), new TypeReference<List<GPULabCluster>>() { });
            } catch (IOException e) {
                throw new JFedException("Exception mapping reply", e);
            }
        }

        /**
         * Same flow as getClusters, with the reply mapped to GPULabSlave objects.
         */
        @ApiMethod(order = 2, hint = "GET gpulab/api/v2.0/slaves")
        public List<GPULabSlave> getSlaves(@Nonnull HttpConnection con) throws JFedException {
            String javaName = "getSlaves";
            String relUrl = "gpulab/api/v2.0/slaves";

            Map<String, Object> urlParams = super.makeMethodParameters();

            RestReply<String> r = internalGet(con, javaName, relUrl, urlParams, urlParams);
            try {
                return MAPPER.readValue(r.getValue(), new TypeReference<List<GPULabSlave>>() { });
            } catch (IOException e) {
                throw new JFedException("Exception mapping reply", e);
            }
        }

        /**
         * The query limits max_hours=900 and max_count=100 are fixed inside the relative path
         * itself and are not passed through the parameter map.
         */
        @ApiMethod(order = 3, hint = "GET gpulab/api/v2.0/jobs?max_hours=900&max_count=100")
        public List<GPULabJob> getJobs(@Nonnull HttpConnection con) throws JFedException {
            String javaName = "getJobs";
            String relUrl = "gpulab/api/v2.0/jobs?max_hours=900&max_count=100";

            Map<String, Object> urlParams = super.makeMethodParameters();

            RestReply<String> r = internalGet(con, javaName, relUrl, urlParams, urlParams);
            try {
                return MAPPER.readValue(r.getValue(), new TypeReference<List<GPULabJob>>() { });
            } catch (IOException e) {
                throw new JFedException("Exception mapping reply", e);
            }
        }
    }

    /**
     * Immutable view of one cluster entry. ignoreUnknown lets replies carry extra fields without
     * failing, and any field missing from the JSON arrives as null through the creator. NON_NULL
     * leaves null fields out when the object is serialised.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class GPULabCluster {
        @Nullable private final String id;
        @Nullable private final String comment;
        @Nullable private final Integer cpuAvailableCount;
        @Nullable private final Integer cpuTotalCount;
        @Nullable private final Integer gpuAvailableCount;
        @Nullable private final Integer gpuTotalCount;
        @Nullable private final List<String> gpuTypes;
        @Nullable private final Integer slaveCount;
        @Nullable private final String version;

        /**
         * The creator maps the snake_case JSON keys, such as cpu_available and gpu_count, onto the
         * camelCase constructor parameters.
         */
        @JsonCreator
        public GPULabCluster(
                @Nullable @JsonProperty("cluster_id") String id,
                @Nullable @JsonProperty("comment") String comment,
                @Nullable @JsonProperty("cpu_available") Integer cpuAvailableCount,
                @Nullable @JsonProperty("cpu_count") Integer cpuTotalCount,
                @Nullable @JsonProperty("gpu_available") Integer gpuAvailableCount,
                @Nullable @JsonProperty("gpu_count") Integer gpuTotalCount,
                @Nullable @JsonProperty("gpu_models") List<String> gpuTypes,
                @Nullable @JsonProperty("slave_count") Integer slaveCount,
                @Nullable @JsonProperty("version") String version) {
            this.id = id;
            this.comment = comment;
            this.cpuAvailableCount = cpuAvailableCount;
            this.cpuTotalCount = cpuTotalCount;
            this.gpuAvailableCount = gpuAvailableCount;
            this.gpuTotalCount = gpuTotalCount;
            this.gpuTypes = gpuTypes;
            this.slaveCount = slaveCount;
            this.version = version;
        }

        /**
         * The getters repeat the same JSON names as the creator, so serialising this object gives
         * back the keys it was read from.
         */
        @Nullable @JsonProperty("cluster_id") public String getId() {
            return id;
        }
        @Nullable @JsonProperty("comment") public String getComment() {
            return comment;
        }
        @Nullable @JsonProperty("cpu_available") public Integer getCpuAvailableCount() {
            return cpuAvailableCount;
        }
        @Nullable @JsonProperty("cpu_count") public Integer getCpuTotalCount() {
            return cpuTotalCount;
        }
        @Nullable @JsonProperty("gpu_available") public Integer getGpuAvailableCount() {
            return gpuAvailableCount;
        }
        @Nullable @JsonProperty("gpu_count") public Integer getGpuTotalCount() {
            return gpuTotalCount;
        }
        @Nullable @JsonProperty("gpu_models") public List<String> getGpuTypes() {
            return gpuTypes;
        }
        @Nullable @JsonProperty("slave_count") public Integer getSlaveCount() {
            return slaveCount;
        }
        @Nullable @JsonProperty("version") public String getVersion() {
            return version;
        }

        /**
         * Quotes the counts as well as the strings. A missing value prints as 'null'.
         */
        @Override
        public String toString() {
            return "GPULabCluster{" +
                    "id='" + id + '\'' +
                    ", comment='" + comment + '\'' +
                    ", cpuAvailableCount='" + cpuAvailableCount + '\'' +
                    ", cpuTotalCount='" + cpuTotalCount + '\'' +
                    ", gpuAvailableCount='" + gpuAvailableCount + '\'' +
                    ", gpuTotalCount='" + gpuTotalCount + '\'' +
                    ", gpuTypes=" + gpuTypes +
                    ", slaveCount=" + slaveCount +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    /**
     * Immutable view of one job. Every field, including created and queue_time, is kept as raw
     * text with no date parsing, and only getUuid is read by the test.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class GPULabJob {
        @Nullable private final String uuid;
        @Nullable private final String created;
        @Nullable private final String version;
        @Nullable private final String name;
        @Nullable private final String project;
        @Nullable private final String queueTime;
        @Nullable private final String state;
        @Nullable private final String username;

        @JsonCreator
        public GPULabJob(
                @JsonProperty("uuid") @Nullable String uuid,
                @JsonProperty("created") @Nullable String created,
                @JsonProperty("version") @Nullable String version,
                @JsonProperty("name") @Nullable String name,
                @JsonProperty("project") @Nullable String project,
                @JsonProperty("queue_time") @Nullable String queueTime,
                @JsonProperty("state") @Nullable String state,
                @JsonProperty("username") @Nullable String username) {
            this.uuid = uuid;
            this.created = created;
            this.version = version;
            this.name = name;
            this.project = project;
            this.queueTime = queueTime;
            this.state = state;
            this.username = username;
        }
        @JsonProperty @Nullable public String getUuid() {
            return uuid;
        }
        @JsonProperty @Nullable public String getCreated() {
            return created;
        }
        @JsonProperty @Nullable public String getVersion() {
            return version;
        }
        @JsonProperty @Nullable public String getName() {
            return name;
        }
        @JsonProperty @Nullable public String getProject() {
            return project;
        }
        @JsonProperty("queue_time") @Nullable public String getQueueTime() {
            return queueTime;
        }
        @JsonProperty @Nullable public String getState() {
            return state;
        }
        @JsonProperty @Nullable public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return "GPULabJob{" +
                    "uuid='" + uuid + '\'' +
                    ", created='" + created + '\'' +
                    ", version='" + version + '\'' +
                    ", name='" + name + '\'' +
                    ", project='" + project + '\'' +
                    ", queueTime='" + queueTime + '\'' +
                    ", state='" + state + '\'' +
                    ", username='" + username + '\'' +
                    '}';
        }
    }

    /**
     * Immutable view of one worker host. worker_count and system_memory_mb are declared as String,
     * while the in-use counterparts are Integer, so a change to these types changes how those JSON
     * values are read.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class GPULabSlave {
        @Nullable private final String version;
        @Nullable private final String slaveHostname;
        @Nullable private final String clusterId;
        @Nullable private final List<String> gpuModels;
        @Nullable private final List<String> cpuModels;
        @Nullable private final String workerCount;
        @Nullable private final String systemMemoryMb;
        @Nullable private final Integer gpuCount;
        @Nullable private final Integer cpuCount;
        @Nullable private final Integer workerInuse;
        @Nullable private final Integer systemMemoryInuseMb;
        @Nullable private final Integer gpuInuse;
        @Nullable private final Integer cpuInuse;
        @Nullable private final String cudaVersionFull;
        @Nullable private final String lastUpdate;
        @Nullable private final String comment;

        /**
         * Maps sixteen snake_case keys onto the fields. Any key missing from the reply leaves its
         * field null.
         */
        @JsonCreator
        public GPULabSlave(
                @JsonProperty("version") @Nullable String version,
                @JsonProperty("slave_hostname") @Nullable String slaveHostname,
                @JsonProperty("cluster_id") @Nullable String clusterId,
                @JsonProperty("gpu_models") @Nullable List<String> gpuModels,
                @JsonProperty("cpu_models") @Nullable List<String> cpuModels,
                @JsonProperty("worker_count") @Nullable String workerCount,
                @JsonProperty("system_memory_mb") @Nullable String systemMemoryMb,
                @JsonProperty("gpu_count") @Nullable Integer gpuCount,
                @JsonProperty("cpu_count") @Nullable Integer cpuCount,
                @JsonProperty("worker_inuse") @Nullable Integer workerInuse,
                @JsonProperty("system_memory_inuse_mb") @Nullable Integer systemMemoryInuseMb,
                @JsonProperty("gpu_inuse") @Nullable Integer gpuInuse,
                @JsonProperty("cpu_inuse") @Nullable Integer cpuInuse,
                @JsonProperty("cuda_version_full") @Nullable String cudaVersionFull,
                @JsonProperty("last_update") @Nullable String lastUpdate,
                @JsonProperty("comment") @Nullable String comment) {
            this.version = version;
            this.slaveHostname = slaveHostname;
            this.clusterId = clusterId;
            this.gpuModels = gpuModels;
            this.cpuModels = cpuModels;
            this.workerCount = workerCount;
            this.systemMemoryMb = systemMemoryMb;
            this.gpuCount = gpuCount;
            this.cpuCount = cpuCount;
            this.workerInuse = workerInuse;
            this.systemMemoryInuseMb = systemMemoryInuseMb;
            this.gpuInuse = gpuInuse;
            this.cpuInuse = cpuInuse;
            this.cudaVersionFull = cudaVersionFull;
            this.lastUpdate = lastUpdate;
            this.comment = comment;
        }

        @Nullable @JsonProperty("version") public String getVersion() {
            return version;
        }
        @Nullable @JsonProperty("slave_hostname") public String getSlaveHostname() {
            return slaveHostname;
        }
        @Nullable @JsonProperty("cluster_id") public String getClusterId() {
            return clusterId;
        }
        @Nullable @JsonProperty("gpu_models") public List<String> getGpuModels() {
            return gpuModels;
        }
        @Nullable @JsonProperty("cpu_models") public List<String> getCpuModels() {
            return cpuModels;
        }
        @Nullable @JsonProperty("worker_count") public String getWorkerCount() {
            return workerCount;
        }
        @Nullable @JsonProperty("system_memory_mb") public String getSystemMemoryMb() {
            return systemMemoryMb;
        }
        @Nullable @JsonProperty("gpu_count") public Integer getGpuCount() {
            return gpuCount;
        }
        @Nullable @JsonProperty("cpu_count") public Integer getCpuCount() {
            return cpuCount;
        }
        @Nullable @JsonProperty("worker_inuse") public Integer getWorkerInuse() {
            return workerInuse;
        }
        @Nullable @JsonProperty("system_memory_inuse_mb") public Integer getSystemMemoryInuseMb() {
            return systemMemoryInuseMb;
        }
        @Nullable @JsonProperty("gpu_inuse") public Integer getGpuInuse() {
            return gpuInuse;
        }
        @Nullable @JsonProperty("cpu_inuse") public Integer getCpuInuse() {
            return cpuInuse;
        }
        @Nullable @JsonProperty("cuda_version_full") public String getCudaVersionFull() {
            return cudaVersionFull;
        }
        @Nullable @JsonProperty("last_update") public String getLastUpdate() {
            return lastUpdate;
        }
        @Nullable @JsonProperty("comment") public String getComment() {
            return comment;
        }

        /**
         * Lists are printed with their own toString and numbers without quotes. A missing field
         * prints as null.
         */
        @Override
        public String toString() {
            return "GPULabSlave{" +
                    "version='" + version + '\'' +
                    ", slaveHostname='" + slaveHostname + '\'' +
                    ", clusterId='" + clusterId + '\'' +
                    ", gpuModels=" + gpuModels +
                    ", cpuModels=" + cpuModels +
                    ", workerCount='" + workerCount + '\'' +
                    ", systemMemoryMb='" + systemMemoryMb + '\'' +
                    ", gpuCount=" + gpuCount +
                    ", cpuCount=" + cpuCount +
                    ", workerInuse=" + workerInuse +
                    ", systemMemoryInuseMb=" + systemMemoryInuseMb +
                    ", gpuInuse=" + gpuInuse +
                    ", cpuInuse=" + cpuInuse +
                    ", cudaVersionFull='" + cudaVersionFull + '\'' +
                    ", lastUpdate='" + lastUpdate + '\'' +
                    ", comment='" + comment + '\'' +
                    '}';
        }
    }
}
