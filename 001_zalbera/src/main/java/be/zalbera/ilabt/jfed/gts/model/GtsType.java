/*
 * Defines the editable contract for a topology type: its name, ports, nodes, links, adjacencies,
 * status and extra properties, plus the mutable Adjacency value that pairs two ports.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

public interface GtsType {
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Map<String, ? extends GtsPort> getPorts();

    void setPorts(Map<String, ? extends GtsPort> ports);

    String getProviderId();

    void setProviderId(String providerId);

    GtsStatus getStatus();

    void setStatus(GtsStatus status);

    /**
     * An ObservableList lets JavaFX listeners react when adjacencies are added or removed.
     */
    ObservableList<Adjacency> getAdjacencies();

    void setAdjacencies(List<Adjacency> adjacencies);

    public void addPort(GtsPort port);

    boolean isDefinition();

    void setDefinition(boolean definition);

    List<? extends GtsNode> getNodes();

    public void addNode(GtsNode node);

    List<? extends GtsLink> getLinks();

    public void addLink(GtsLink link);

    Map<String,String> getExtraProperties();

    /**
     * An adjacency between 2 ports, each identified by a PortId
     */
    public final class Adjacency implements GtsAdjacency {
        /**
         * The two ends may be replaced later through the setters, so this value is mutable despite
         * the final class.
         */
        @Nonnull
        private GtsAdjacency.PortId portId1;
        @Nonnull
        private GtsAdjacency.PortId portId2;

        public Adjacency(@Nonnull GtsAdjacency.PortId portId1, @Nonnull GtsAdjacency.PortId portId2) {
            this.portId1 = portId1;
            this.portId2 = portId2;
        }

        @Override
        @Nonnull
        public GtsAdjacency.PortId getPortId1() {
            return portId1;
        }

        @Override
        @Nonnull
        public GtsAdjacency.PortId getPortId2() {
            return portId2;
        }

        /**
         * Changing an end changes equals and hashCode, so an Adjacency must not be modified while
         * it is stored in a hash-based set or map.
         */
        public void setPortId1(@Nonnull GtsAdjacency.PortId portId1) {
            this.portId1 = portId1;
        }

        public void setPortId2(@Nonnull GtsAdjacency.PortId portId2) {
            this.portId2 = portId2;
        }

        /**
         * Order matters: an adjacency from A to B is not equal to one from B to A.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Adjacency adjacency = (Adjacency) o;

            if (!portId1.equals(adjacency.portId1)) return false;
            return portId2.equals(adjacency.portId2);
        }

        /**
         * Combines both ends with the usual 31 multiplier, consistent with the ordered equals
         * above.
         */
        @Override
        public int hashCode() {
            int result = portId1.hashCode();
            result = 31 * result + portId2.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Adjacency{" +
                    "portId1=" + portId1 +
                    ", portId2=" + portId2 +
                    '}';
        }
    }
}
