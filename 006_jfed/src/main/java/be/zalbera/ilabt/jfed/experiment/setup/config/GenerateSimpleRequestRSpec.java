/*
 * Describes a request RSpec built from a small set of node settings: node count, sliver type,
 * exclusivity, component URNs and Ansible groups. The source is fixed to GENERATE_SIMPLE. Fields
 * absent from the JSON take the values of the no-arg constructor. isValid rejects a non-positive
 * node count, and equals and hashCode extend the superclass versions with the five local fields.
 * With NON_DEFAULT, fields that still hold those defaults are left out when it is written back to
 * JSON.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"}) // ignore this json-ld entry!
public class GenerateSimpleRequestRSpec extends RequestRSpec {

    // Must be at least 1, otherwise isValid throws.
    private final int nodeCount;
    @Nonnull
    private final String nodeSliverType;
    private final boolean nodeExclusive;
    @Nonnull
    private final List<String> nodeComponentUrn;
    @Nonnull
    private final List<String> nodeAnsibleGroup;

    // The defaults are one exclusive "raw-pc" node with no component URNs and no Ansible groups.
    // The JSON constructor copies each missing value from a fresh instance of this.
    public GenerateSimpleRequestRSpec() {
        super(RequestRSpecSource.GENERATE_SIMPLE, false, false);
        this.nodeCount = 1;
        this.nodeSliverType = "raw-pc";
        this.nodeExclusive = true;
        // Collections.emptyList() cannot be modified, so callers must not add to the lists a
        // defaulted instance returns.
        this.nodeComponentUrn = Collections.emptyList();
        this.nodeAnsibleGroup = Collections.emptyList();
    }

    // The source asserts are checked only with -ea.
    @JsonCreator
    public GenerateSimpleRequestRSpec(@Nonnull @JsonProperty(value = "source") RequestRSpecSource source,
                                      @Nullable @JsonProperty(value = "nodeCount") Integer nodeCount,
                                      @Nullable @JsonProperty(value = "nodeSliverType") String nodeSliverType,
                                      @Nullable @JsonProperty(value = "nodeExclusive") Boolean nodeExclusive,
                                      @Nullable @JsonProperty(value = "nodeComponentUrn") List<String> nodeComponentUrn,
                                      @Nullable @JsonProperty(value = "nodeAnsibleGroup") List<String> nodeAnsibleGroup,
                                      @Nullable @JsonProperty(value = "autoAssignSpecificNodesUsingListResources") Boolean autoAssignSpecificNodesUsingListResources,
                                      @Nullable @JsonProperty(value = "useNitosLease") Boolean useNitosLease) {
        super(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
        assert source == RequestRSpecSource.GENERATE_SIMPLE;
        assert getSource() == RequestRSpecSource.GENERATE_SIMPLE;
        // Once these five lines finish, none of the local fields is null. That is why equals and
        // hashCode can call methods on them directly.
        this.nodeCount = (nodeCount == null) ? (new GenerateSimpleRequestRSpec().getNodeCount()) : nodeCount;
        this.nodeSliverType = (nodeSliverType == null) ? (new GenerateSimpleRequestRSpec().getNodeSliverType()) : nodeSliverType;
        this.nodeExclusive = (nodeExclusive == null) ? (new GenerateSimpleRequestRSpec().getNodeExclusive()) : nodeExclusive;
        this.nodeComponentUrn = (nodeComponentUrn == null) ? (new GenerateSimpleRequestRSpec().getNodeComponentUrn()) : nodeComponentUrn;
        this.nodeAnsibleGroup = (nodeAnsibleGroup == null) ? (new GenerateSimpleRequestRSpec().getNodeAnsibleGroup()) : nodeAnsibleGroup;
    }

    @JsonIgnore
    @Override
    public boolean isValid() {
        // A check such as nodeCount 0 or -2 throws rather than returning false. For example, with
        // 0 the message reads "rspec.nodeCount == 0 makes no sense if rspec.source == " followed
        // by the source. Any count of 1 or more returns true.
        if (this.nodeCount <= 0) {
            throw new IllegalArgumentException("Config Error: rspec.nodeCount == " + this.nodeCount + " makes no sense if rspec.source == " + this.source);
        }
        return true;
    }


    @JsonProperty
    public int getNodeCount() {
        return nodeCount;
    }

    @JsonProperty
    @Nonnull
    public String getNodeSliverType() {
        return nodeSliverType;
    }

    @JsonProperty
    public boolean getNodeExclusive() {
        return nodeExclusive;
    }

    @JsonProperty
    @Nonnull
    public List<String> getNodeComponentUrn() {
        return nodeComponentUrn;
    }

    @JsonProperty
    @Nonnull
    public List<String> getNodeAnsibleGroup() {
        return nodeAnsibleGroup;
    }


    // The inherited fields are compared through super.equals before the local ones. List equality
    // depends on order, so the same URNs listed in a different order compare as unequal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GenerateSimpleRequestRSpec)) return false;
        if (!super.equals(o)) return false;

        GenerateSimpleRequestRSpec that = (GenerateSimpleRequestRSpec) o;

        if (nodeCount != that.nodeCount) return false;
        if (nodeExclusive != that.nodeExclusive) return false;
        if (!nodeSliverType.equals(that.nodeSliverType)) return false;
        if (!nodeAnsibleGroup.equals(that.nodeAnsibleGroup)) return false;
        return nodeComponentUrn.equals(that.nodeComponentUrn);
    }

    // The fields are mixed in the same order as the superclass hash, each step multiplying by 31.
    // The hash covers exactly the fields equals compares, with nodeExclusive counted as 1 or 0.
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + nodeCount;
        result = 31 * result + nodeSliverType.hashCode();
        result = 31 * result + (nodeExclusive ? 1 : 0);
        result = 31 * result + nodeComponentUrn.hashCode();
        result = 31 * result + nodeAnsibleGroup.hashCode();
        return result;
    }
}
