/*
 * Describes a request RSpec for resources that are already provisioned. It fixes the source to
 * ALREADY_PROVISIONED, adds no fields of its own, and accepts every setting as valid.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"}) // ignore this json-ld entry!
public class AlreadyProvisionedRequestRSpec extends RequestRSpec {

    public AlreadyProvisionedRequestRSpec() {
        super(RequestRSpecSource.ALREADY_PROVISIONED, false, false);
    }

    // The asserts run only when the JVM has assertions enabled. Without them, a different source
    // in the JSON is passed to the superclass unchecked.
    @JsonCreator
    public AlreadyProvisionedRequestRSpec(@Nonnull @JsonProperty(value = "source")
                                            RequestRSpecSource source,
                                          @Nullable @JsonProperty(value = "autoAssignSpecificNodesUsingListResources")
                                                  Boolean autoAssignSpecificNodesUsingListResources,
                                          @Nullable @JsonProperty(value = "useNitosLease")
                                                  Boolean useNitosLease) {
        super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
        assert source == RequestRSpecSource.ALREADY_PROVISIONED;
        assert getSource() == RequestRSpecSource.ALREADY_PROVISIONED;
    }

    // Always returning true means ExperimentSetupConfig.isValid never fails or throws because of
    // this section.
    @JsonIgnore
    @Override
    public boolean isValid() {
        // anything goes. Just allow it.
        return true;
    }

}
