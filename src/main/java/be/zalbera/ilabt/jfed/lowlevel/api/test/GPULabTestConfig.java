/*
 * Holds the settings of a GPULab test, read from JSON through the @JsonCreator constructor or left
 * at their defaults by the no-argument one. A null or absent number falls back to 0 for GPUs and
 * CPUs, and to 1 for clusters and slaves. The URL has no default and stays null when absent. The
 * getters carry the same JSON names, so a serialized config reads back to the same values.
 */
package be.zalbera.ilabt.jfed.lowlevel.api.test;

import be.zalbera.ilabt.jfed.testing.base.ApiTestConfig;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigProperty;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Config of {@link TestGPULab}: the GPULab base URL and the minimum resources the deployment must report. A property
 * missing from the JSON keeps its default (no minimum: 0; one cluster and one slave).
 */
@JsonIgnoreProperties({"@context"})
public class GPULabTestConfig implements ApiTestConfig {
    // There is no fallback for this field, so a test that needs the URL has to handle null.
    @Nullable
    private final String gpulabURL;
    private final int minGPUs;
    private final int minCPUs;
    private final int minClusters;
    private final int minSlaves;

    // Gives the defaults: no URL, 0 GPUs, 0 CPUs, 1 cluster and 1 slave.
    public GPULabTestConfig() {
        this(null, null, null, null, null);
    }

    // Unboxes each Integer, replacing null with its default. For example, {"minGPUs":4} gives 4
    // GPUs, 0 CPUs, 1 cluster and 1 slave. An explicit 0 is kept as 0 rather than replaced.
    @JsonCreator
    public GPULabTestConfig(@Nullable @JsonProperty("gpulabURL") String gpulabURL,
                            @Nullable @JsonProperty("minGPUs") Integer minGPUs,
                            @Nullable @JsonProperty("minCPUs") Integer minCPUs,
                            @Nullable @JsonProperty("minClusters") Integer minClusters,
                            @Nullable @JsonProperty("minSlaves") Integer minSlaves) {
        this.gpulabURL = gpulabURL;
        this.minGPUs = minGPUs == null ? 0 : minGPUs;
        this.minCPUs = minCPUs == null ? 0 : minCPUs;
        this.minClusters = minClusters == null ? 1 : minClusters;
        this.minSlaves = minSlaves == null ? 1 : minSlaves;
    }

    @Nullable
    @JsonProperty("gpulabURL")
    @ApiTestConfigProperty(description = "Base URL of GPULab (the REST paths gpulab/api/v2.0/... are below it)")
    public String getGpulabURL() {
        return gpulabURL;
    }

    @JsonProperty("minGPUs")
    @ApiTestConfigProperty(description = "Minimum number of GPUs, over all clusters")
    public int getMinGPUs() {
        return minGPUs;
    }

    @JsonProperty("minCPUs")
    @ApiTestConfigProperty(description = "Minimum number of CPUs, over all clusters")
    public int getMinCPUs() {
        return minCPUs;
    }

    @JsonProperty("minClusters")
    @ApiTestConfigProperty(description = "Minimum number of clusters")
    public int getMinClusters() {
        return minClusters;
    }

    @JsonProperty("minSlaves")
    @ApiTestConfigProperty(description = "Minimum number of slaves")
    public int getMinSlaves() {
        return minSlaves;
    }
}
