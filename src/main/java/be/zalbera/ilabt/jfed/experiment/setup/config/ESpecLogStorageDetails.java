/*
 * Describes one log-storage entry for an ESpec: an optional path and node client id, plus flags
 * for storing output in a file and in the log. It is a plain value read from and written to JSON.
 * The no-arg constructor gives nulls and false, which NON_DEFAULT omits when serializing.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"}) // ignore this json-ld entry!
public class ESpecLogStorageDetails {
    @Nullable
    private final String path;
    @Nullable
    private final String nodeClientId;
    private final boolean storeInFile;
    private final boolean storeInLog;

    public ESpecLogStorageDetails(){
        this.path = null;
        this.nodeClientId = null;
        this.storeInFile = false;
        this.storeInLog = false;
    }

    // The flags are primitives. With Jackson's default settings, an absent storeInFile or
    // storeInLog arrives as false, the same as the no-arg constructor.
    @JsonCreator
    public ESpecLogStorageDetails(@Nullable @JsonProperty(value = "path") String path,
                                  @Nullable @JsonProperty(value = "nodeClientId") String nodeClientId,
                                  @JsonProperty(value = "storeInFile") boolean storeInFile,
                                  @JsonProperty(value = "storeInLog") boolean storeInLog) {
        this.path = path;
        this.nodeClientId = nodeClientId;
        this.storeInFile = storeInFile;
        this.storeInLog = storeInLog;
    }


    @JsonProperty
    @Nullable
    public String getPath() {
        return path;
    }

    @JsonProperty
    @Nullable
    public String getNodeClientId() {
        return nodeClientId;
    }

    // Jackson maps isStoreInFile to the "storeInFile" key, matching the creator parameter.
    @JsonProperty
    public boolean isStoreInFile() {
        return storeInFile;
    }

    @JsonProperty
    public boolean isStoreInLog() {
        return storeInLog;
    }

    // The comparison uses all four fields, the same set that hashCode mixes, so equal entries hash
    // equally.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ESpecLogStorageDetails)) return false;
        ESpecLogStorageDetails that = (ESpecLogStorageDetails) o;
        return storeInFile == that.storeInFile &&
                storeInLog == that.storeInLog &&
                Objects.equals(path, that.path) &&
                Objects.equals(nodeClientId, that.nodeClientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, nodeClientId, storeInFile, storeInLog);
    }
}
