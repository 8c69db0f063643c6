/*
 * Holds how long experiment setup waits for reserved resources to become ready and how much extra
 * delay follows, with defaults of 20 minutes, no extra delay and waiting enabled. The JSON creator
 * fills any missing field from a fresh default instance, and isValid checks the limit only while
 * waiting is enabled.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties("@context")
public class WaitForReady {
    /**
     * Max minutes to wait for the resources to become ready.
     */
    protected final long maxTimeMin;

    /**
     * Wait this number of seconds extra after all resources are ready and before starting the experiment.
     */
    protected final long extraWaitTimeSeconds;

    /**
     * Set this to false to disable waiting.
     */
    protected final boolean enabled;

    public WaitForReady() {
        this.maxTimeMin = 20;
        this.extraWaitTimeSeconds = 0;
        this.enabled = true;
    }

    @JsonCreator
    public WaitForReady(
            @Nullable
            @JsonProperty("maxTimeMin")
            Long maxTimeMin,
            @Nullable
            @JsonProperty("extraWaitTimeSeconds")
            Long extraWaitTimeSeconds,
            @Nullable
            @JsonProperty("enabled")
            Boolean enabled
    ) {
        // A null argument takes its default from new WaitForReady(), so {"enabled": false} keeps
        // maxTimeMin at 20 and extraWaitTimeSeconds at 0.
        this.maxTimeMin = (maxTimeMin == null ? new WaitForReady().getMaxTimeMin() : maxTimeMin);
        this.extraWaitTimeSeconds = (extraWaitTimeSeconds == null ? new WaitForReady().getExtraWaitTimeSeconds() : extraWaitTimeSeconds);
        this.enabled = (enabled == null ? new WaitForReady().isEnabled() : enabled);
    }

    /**
     * When waiting is disabled every check is skipped, so a negative maxTimeMin is then accepted;
     * when enabled, zero passes and only a negative value throws.
     */
    @JsonIgnore
    public boolean isValid() {
        if (! enabled)
            return true;

        if (maxTimeMin < 0)
            throw new IllegalArgumentException("Config Error: waitForReady.maxTimeMin < 0 makes no sense");
        return true;
    }

    @JsonProperty
    public long getMaxTimeMin() {
        return maxTimeMin;
    }

    @JsonProperty
    public long getExtraWaitTimeSeconds() {
        return extraWaitTimeSeconds;
    }

    @JsonProperty
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Uses getClass, so a subclass instance never equals a plain WaitForReady; hashCode boxes the
     * same three fields through Objects.hash to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        WaitForReady that = (WaitForReady) o;

        return maxTimeMin == that.maxTimeMin &&
                extraWaitTimeSeconds == that.extraWaitTimeSeconds &&
                enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxTimeMin, extraWaitTimeSeconds, enabled);
    }
}
