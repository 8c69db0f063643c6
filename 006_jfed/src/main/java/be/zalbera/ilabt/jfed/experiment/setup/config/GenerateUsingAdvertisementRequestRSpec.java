/*
 * Describes a request RSpec generated from an AdvertisementBasedRspecGeneratorConfig. The source
 * is fixed to GENERATE_USING_ADVERTISEMENT. When the JSON has no "config", the default config from
 * the no-arg constructor is used. That default holds a single NodeInfo entry. isValid requires the
 * config to contain at least one node, and equals, hashCode and toString add the config to the
 * inherited values.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGeneratorConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"}) // ignore this json-ld entry!
public class GenerateUsingAdvertisementRequestRSpec extends RequestRSpec {

    @Nonnull
    private final AdvertisementBasedRspecGeneratorConfig config;

    // The default config is a singleton list of one NodeInfo built with the arguments shown. The
    // JSON constructor reuses it whenever "config" is missing.
    public GenerateUsingAdvertisementRequestRSpec() {
        super(RequestRSpecSource.GENERATE_USING_ADVERTISEMENT, false, false);
        this.config = new AdvertisementBasedRspecGeneratorConfig(Collections.singletonList(
                new AdvertisementBasedRspecGeneratorConfig.NodeInfo(1, null,
                        "node",
                        null,null,null,null,
                        null,
                        null,null,null,null,null,null,
                        true,
                        null)
        ));
    }

    @JsonCreator
    public GenerateUsingAdvertisementRequestRSpec(@Nonnull @JsonProperty(value = "source")
                                                          RequestRSpecSource source,
                                                  @Nullable @JsonProperty(value = "autoAssignSpecificNodesUsingListResources")
                                                          Boolean autoAssignSpecificNodesUsingListResources,
                                                  @Nullable @JsonProperty(value = "useNitosLease")
                                                          Boolean useNitosLease,
                                                  @Nullable @JsonProperty(value = "config")
                                                          AdvertisementBasedRspecGeneratorConfig config) {
        super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
        assert source == RequestRSpecSource.GENERATE_USING_ADVERTISEMENT;
        assert getSource() == RequestRSpecSource.GENERATE_USING_ADVERTISEMENT;
        // A missing config is replaced by a new default instance's config, so the field is set on
        // both constructor paths.
        this.config = (config == null) ? (new GenerateUsingAdvertisementRequestRSpec().getConfig()) : config;
    }

    // A config whose getNodes() list is empty throws. For example, a JSON config that has an empty
    // node list fails here instead of returning false.
    @JsonIgnore
    @Override
    public boolean isValid() {
        if (this.config == null) {
            throw new IllegalArgumentException("Config Error: rspec.config required for rspec.source == " + this.source);
        }
        if (this.config.getNodes().isEmpty()) {
            throw new IllegalArgumentException("Config Error: rspec.config.nodes may not be empty for rspec.source == " + this.source);
        }
        return true;
    }

    @JsonProperty
    @Nonnull
    public AdvertisementBasedRspecGeneratorConfig getConfig() {
        return config;
    }

    // The inherited fields are checked through super.equals first, then the config is compared
    // with its own equals.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GenerateUsingAdvertisementRequestRSpec)) return false;
        if (!super.equals(o)) return false;

        GenerateUsingAdvertisementRequestRSpec that = (GenerateUsingAdvertisementRequestRSpec) o;

        return config != null ? config.equals(that.config) : that.config == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (config != null ? config.hashCode() : 0);
        return result;
    }

    // The inherited values are read through getters, so the text shows the same values the JSON
    // getters report.
    @Override
    public String toString() {
        return "GenerateUsingAdvertisementRequestRSpec{" +
                "source=" + getSource() +
                ", autoAssignSpecificNodesUsingListResources=" + getAutoAssignSpecificNodesUsingListResources() +
                ", useNitosLease=" + getUseNitosLease() +
                ", config=" + config +
                '}';
    }
}
