/*
 * Holds node-group settings read from JSON. The outer object is a list of NodeInfo entries. Each
 * entry gives a node count and many optional options: naming, grouping, linking, disk image,
 * component and hardware-type filters, and sliver settings. Jackson builds the outer object
 * through its annotated constructor. It builds each NodeInfo through a map-based factory, which
 * turns list options given as a single string or as an array into one List form. Getters return
 * the stored values, where null means the option was absent. The OrDefault getters replace null
 * with a fixed boolean. The fields are final, but lists passed to the constructor are stored by
 * reference.
 */
package be.zalbera.ilabt.jfed.rspec;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Equality and hashing of this object depend only on the node list, so two configs are equal when
 * their NodeInfo lists are equal in order.
 */
public class AdvertisementBasedRspecGeneratorConfig {
    /**
     * Each element describes one group of nodes. The constructor stores the list as given, with no
     * copy and no null check.
     */
    @Nonnull
    public final List<NodeInfo> nodes;
    @JsonCreator
    public AdvertisementBasedRspecGeneratorConfig(@JsonProperty("nodes") @Nonnull List<NodeInfo> nodes) {
        this.nodes = nodes;
    }

    @Nonnull
    public List<NodeInfo> getNodes() {
        return nodes;
    }

    /**
     * One group of nodes. Every option except count and clientIdBase may be null, meaning it was
     * absent from the JSON.
     */
    public static class NodeInfo {
        /**
         * Required and has no default. The factory fails if the "count" key is missing.
         */
        private final int count;
        @Nullable
        private final Integer serverId;

        /**
         * Never null after construction, because the constructor substitutes "node" for a null
         * argument.
         */
        @Nonnull
        private final String clientIdBase;
        @Nullable
        private final String ansibleGroup;
        @Nullable
        private final Boolean linkGroupNodes;
        @Nullable
        private final Boolean linkAllNodes;
        @Nullable
        private final String diskImage;
        @Nullable
        private final List<String> componentIdSelector;
        @Nullable
        private final List<String> componentIdFilter;
        /**
         * A null value is read as true by getComponentNameDenyThenAllowOrDefault, unlike the link
         * flags, which default to false.
         */
        @Nullable
        private final Boolean componentNameDenyThenAllow;
        @Nullable
        private final List<String> componentNameAllowRegex;
        @Nullable
        private final List<String> componentNameDenyRegex;
        @Nullable
        private final String sliverType;
        @Nullable
        private final List<String> hardwareTypeFilter;
        @Nullable
        private final Boolean availableFilter;
        @Nullable
        private final Boolean exclusive;

        /**
         * Only clientIdBase gets a default here. Every other argument is stored as passed,
         * including list references, so later changes to those lists show through the getters.
         */
        public NodeInfo(int count, @Nullable Integer serverId,
                        @Nullable String clientIdBase,
                        @Nullable String ansibleGroup,
                        @Nullable Boolean linkGroupNodes,
                        @Nullable Boolean linkAllNodes,
                        @Nullable String diskImage,
                        @Nullable List<String> componentIdSelector,
                        @Nullable List<String> componentIdFilter,
                        @Nullable Boolean componentNameDenyThenAllow,
                        @Nullable List<String> componentNameAllowRegex,
                        @Nullable List<String> componentNameDenyRegex,
                        @Nullable String sliverType,
                        @Nullable List<String> hardwareTypeFilter,
                        @Nullable Boolean availableFilter,
                        @Nullable Boolean exclusive) {
            this.serverId = serverId;
            this.count = count;
            // Gives the @Nonnull guarantee on getClientIdBase. For example, JSON without
            // "clientIdBase" yields "node".
            this.clientIdBase = clientIdBase==null?"node":clientIdBase;
            this.ansibleGroup = ansibleGroup;
            this.linkGroupNodes = linkGroupNodes;
            this.linkAllNodes = linkAllNodes;
            this.diskImage = diskImage;
            this.componentIdSelector = componentIdSelector;
            this.componentIdFilter = componentIdFilter;
            this.hardwareTypeFilter = hardwareTypeFilter;
            this.availableFilter = availableFilter;
            this.sliverType = sliverType;
            this.exclusive = exclusive;
            this.componentNameDenyThenAllow = componentNameDenyThenAllow;
            this.componentNameAllowRegex = componentNameAllowRegex;
            this.componentNameDenyRegex = componentNameDenyRegex;
        }

        /**
         * Receives one JSON object as a map of raw values, as Jackson produces them: numbers as
         * Integer/Long/Double, arrays as Lists, objects as Maps.
         */
        @JsonCreator
        public static NodeInfo createNodeInfoFromJsonObject(@Nonnull Map<String, Object> props) {

            // Precondition: "count" must be present and fit in an Integer. A missing key fails
            // with NullPointerException when unboxing. A value Jackson read as Long or Double
            // fails with ClassCastException.
            int count = (int)props.get("count");
            // An absent key leaves serverId null. A present key is cast and unboxed the same way
            // as count.
            Integer serverId = props.containsKey("serverId") ? (int)props.get("serverId") : null;

            // The list options accept either a JSON array, which is copied into a new ArrayList,
            // or a single string. For example, "componentIdSelector": "x" becomes the one-element
            // list ["x"]. A value of any other type leaves the list null, unless assertions are
            // enabled, in which case the assert throws AssertionError.
            List<String> componentIdSelector = null;
            Object componentIdSelectorObj = props.get("componentIdSelector");
            if (componentIdSelectorObj != null) {
                if (componentIdSelectorObj instanceof Collection)
                    componentIdSelector = new ArrayList<>((Collection) componentIdSelectorObj);
                if (componentIdSelectorObj instanceof String)
                    componentIdSelector = Collections.singletonList((String) componentIdSelectorObj);
                assert(componentIdSelector != null);
            }

            List<String> componentIdFilter = null;
            Object componentIdFilterObj = props.get("componentIdFilter");
            if (componentIdFilterObj != null) {
                if (componentIdFilterObj instanceof Collection)
                    componentIdFilter = new ArrayList<>((Collection) componentIdFilterObj);
                if (componentIdFilterObj instanceof String)
                    componentIdFilter = Collections.singletonList((String) componentIdFilterObj);
                assert(componentIdFilter != null);
            }

            // The deny and allow regex lists are normalized the same way as the selectors. The
            // lists are not compiled or checked as patterns here.
            List<String> componentNameDenyRegex = null;
            Object componentNameDenyRegexObj = props.get("componentNameDenyRegex");
            if (componentNameDenyRegexObj != null) {
                if (componentNameDenyRegexObj instanceof Collection)
                    componentNameDenyRegex = new ArrayList<>((Collection) componentNameDenyRegexObj);
                if (componentNameDenyRegexObj instanceof String)
                    componentNameDenyRegex = Collections.singletonList((String) componentNameDenyRegexObj);
                assert(componentNameDenyRegex != null);
            }

            List<String> componentNameAllowRegex = null;
            Object componentNameAllowRegexObj = props.get("componentNameAllowRegex");
            if (componentNameAllowRegexObj != null) {
                if (componentNameAllowRegexObj instanceof Collection)
                    componentNameAllowRegex = new ArrayList<>((Collection) componentNameAllowRegexObj);
                if (componentNameAllowRegexObj instanceof String)
                    componentNameAllowRegex = Collections.singletonList((String) componentNameAllowRegexObj);
                assert(componentNameAllowRegex != null);
            }

            List<String> hardwareTypeFilter = null;
            Object hardwareTypeFilterObj = props.get("hardwareTypeFilter");
            if (hardwareTypeFilterObj != null) {
                if (hardwareTypeFilterObj instanceof Collection)
                    hardwareTypeFilter = new ArrayList<>((Collection) hardwareTypeFilterObj);
                if (hardwareTypeFilterObj instanceof String)
                    hardwareTypeFilter = Collections.singletonList((String) hardwareTypeFilterObj);
                assert(hardwareTypeFilter != null);
            }

            // Scalar options are cast directly. An absent key gives null, and a value of the wrong
            // JSON type gives ClassCastException, for example "linkAllNodes": "yes". A null
            // clientIdBase is replaced with "node" by the constructor.
            return new NodeInfo(
                    count,
                    serverId,
                    (String)props.get("clientIdBase"),
                    (String)props.get("ansibleGroup"),
                    (Boolean)props.get("linkGroupNodes"),
                    (Boolean)props.get("linkAllNodes"),
                    (String)props.get("diskImage"),
                    componentIdSelector,
                    componentIdFilter,
                    (Boolean)props.get("componentNameDenyThenAllow"),
                    componentNameAllowRegex,
                    componentNameDenyRegex,
                    (String)props.get("sliverType"),
                    hardwareTypeFilter,
                    (Boolean)props.get("availableFilter"),
                    (Boolean)props.get("exclusive")
            );
        }

        @Nullable
        public Integer getServerId() {
            return serverId;
        }

        public int getCount() {
            return count;
        }

        @Nonnull
        public String getClientIdBase() {
            return clientIdBase;
        }

        @Nullable
        public String getAnsibleGroup() {
            return ansibleGroup;
        }

        @Nullable
        public Boolean getLinkGroupNodes() {
            return linkGroupNodes;
        }

        /**
         * Returns false when the option was not given, and the stored value otherwise.
         */
        public boolean getLinkGroupNodesOrDefault() {
            return linkGroupNodes==null?false:linkGroupNodes;
        }

        @Nullable
        public Boolean getLinkAllNodes() {
            return linkAllNodes;
        }

        /**
         * Same rule as getLinkGroupNodesOrDefault: an absent value counts as false.
         */
        public boolean getLinkAllNodesOrDefault() {
            return linkAllNodes==null?false:linkAllNodes;
        }

        @Nullable
        public String getDiskImage() {
            return diskImage;
        }

        @Nullable
        public List<String> getComponentIdSelector() {
            return componentIdSelector;
        }

        @Nullable
        public List<String> getComponentIdFilter() {
            return componentIdFilter;
        }

        @Nullable
        public Boolean getComponentNameDenyThenAllow() {
            return componentNameDenyThenAllow;
        }

        /**
         * Returns true when the option was not given. For example, a NodeInfo built from {"count":
         * 2} gives true here but false from both link-flag defaults.
         */
        public boolean getComponentNameDenyThenAllowOrDefault() {
            return componentNameDenyThenAllow==null?true:componentNameDenyThenAllow;
        }

        @Nullable
        public List<String> getComponentNameAllowRegex() {
            return componentNameAllowRegex;
        }

        @Nullable
        public List<String> getComponentNameDenyRegex() {
            return componentNameDenyRegex;
        }

        @Nullable
        public String getSliverType() {
            return sliverType;
        }

        @Nullable
        public List<String> getHardwareTypeFilter() {
            return hardwareTypeFilter;
        }

        @Nullable
        public Boolean getAvailableFilter() {
            return availableFilter;
        }

        @Nullable
        public Boolean getExclusive() {
            return exclusive;
        }

        /**
         * Compares every field except serverId, so two groups that differ only in serverId are
         * equal. List options compare element by element in order, and a null list differs from an
         * empty one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NodeInfo)) return false;
            NodeInfo nodeInfo = (NodeInfo) o;
            return
                    count == nodeInfo.count &&
                    Objects.equals(clientIdBase, nodeInfo.clientIdBase) &&
                    Objects.equals(ansibleGroup, nodeInfo.ansibleGroup) &&
                    Objects.equals(linkGroupNodes, nodeInfo.linkGroupNodes) &&
                    Objects.equals(linkAllNodes, nodeInfo.linkAllNodes) &&
                    Objects.equals(diskImage, nodeInfo.diskImage) &&
                    Objects.equals(componentIdSelector, nodeInfo.componentIdSelector) &&
                    Objects.equals(componentIdFilter, nodeInfo.componentIdFilter) &&
                    Objects.equals(componentNameDenyThenAllow, nodeInfo.componentNameDenyThenAllow) &&
                    Objects.equals(componentNameAllowRegex, nodeInfo.componentNameAllowRegex) &&
                    Objects.equals(componentNameDenyRegex, nodeInfo.componentNameDenyRegex) &&
                    Objects.equals(sliverType, nodeInfo.sliverType) &&
                    Objects.equals(hardwareTypeFilter, nodeInfo.hardwareTypeFilter) &&
                    Objects.equals(availableFilter, nodeInfo.availableFilter) &&
                    Objects.equals(exclusive, nodeInfo.exclusive);
        }

        /**
         * Hashes the same fields that equals compares, with serverId also left out. This keeps
         * equal objects producing equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(
                    count,
                    clientIdBase,
                    linkGroupNodes,
                    linkAllNodes,
                    ansibleGroup,
                    diskImage,
                    componentIdSelector,
                    componentIdFilter,
                    componentNameDenyThenAllow,
                    componentNameAllowRegex,
                    componentNameDenyRegex,
                    sliverType,
                    hardwareTypeFilter,
                    availableFilter,
                    exclusive
            );
        }

        /**
         * Unlike equals, the output includes serverId. Nulls print as "null", and for the quoted
         * fields this appears inside quotes, for example diskImage='null'.
         */
        @Override
        public String toString() {
            return "NodeInfo{" +
                    "count=" + count +
                    ", serverId=" + serverId +
                    ", clientIdBase='" + clientIdBase + '\'' +
                    ", ansibleGroup='" + ansibleGroup + '\'' +
                    ", linkAllNodes='" + linkAllNodes + '\'' +
                    ", linkGroupNodes='" + linkGroupNodes + '\'' +
                    ", diskImage='" + diskImage + '\'' +
                    ", componentIdSelector=" + componentIdSelector +
                    ", componentIdFilter=" + componentIdFilter +
                    ", componentNameDenyThenAllow=" + componentNameDenyThenAllow +
                    ", componentNameAllowRegex=" + componentNameAllowRegex +
                    ", componentNameDenyRegex=" + componentNameDenyRegex +
                    ", sliverType='" + sliverType + '\'' +
                    ", hardwareTypeFilter=" + hardwareTypeFilter +
                    ", availableFilter=" + availableFilter +
                    ", exclusive=" + exclusive +
                    '}';
        }
    }

    /**
     * The comparison depends on order and delegates to NodeInfo.equals for each element, so
     * differences in serverId alone do not make two configs unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdvertisementBasedRspecGeneratorConfig)) return false;
        AdvertisementBasedRspecGeneratorConfig that = (AdvertisementBasedRspecGeneratorConfig) o;
        return nodes.equals(that.nodes);
    }

    /**
     * Uses the same single field as equals, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        return nodes.hashCode();
    }

    @Override
    public String toString() {
        return "AdvertisementBasedRspecGeneratorConfig{" +
                "nodes=" + nodes +
                '}';
    }
}
