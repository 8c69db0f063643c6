/*
 * Describes an editable type in a GTS model. A type has identity fields, ports keyed by name, a
 * status, and an observable list of adjacencies between ports. It also holds child nodes, links
 * and nested types, found through name and id lookups. A flag separates definitions from
 * instances, and the type keeps free-form extra properties and an editor position. The nested
 * Adjacency class is the concrete port-pair value stored in the adjacency list.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

public interface GtsType {
    String getName();

    void setName(String name);

    String getId();

    void setId(String id);

    String getDescription();

    void setDescription(String description);

    Map<String, ? extends GtsPort> getPorts();

    void setPorts(Map<String, ? extends GtsPort> ports);

    String getProviderId();

    void setProviderId(String providerId);

    GtsStatus getStatus();

    void setStatus(GtsStatus status);

    /**
     * Returned as an ObservableList so that listeners can track changes, while the setter accepts
     * any plain List.
     */
    ObservableList<Adjacency> getAdjacencies();

    void setAdjacencies(List<Adjacency> adjacencies);

    void addPort(GtsPort port);

    /**
     * Separates type definitions, found by name through getTypeDefinitionByName, from type
     * instances, found by id through getTypeInstanceById.
     */
    boolean isDefinition();

    void setDefinition(boolean b);

    GtsType getTypeDefinitionByName(String s);

    GtsType getTypeInstanceById(String name);

    List<? extends GtsNode> getNodes();

    void addNode(GtsNode node);

    List<? extends GtsLink> getLinks();

    void addLink(GtsLink link);

    List<? extends GtsType> getTypes();

    void addType(GtsType type);

    Map<String, String> getExtraProperties();

    double getEditorX();

    void setEditorX(double editorX);

    double getEditorY();

    void setEditorY(double editorY);

    /**
     * Ordered and mutable pair of PortIds: (a, b) and (b, a) are not equal, because equals and
     * hashCode compare portId1 with portId1 and portId2 with portId2.
     */
    final class Adjacency implements GtsAdjacency {
        private @Nonnull PortId portId1;
        private @Nonnull PortId portId2;

        public Adjacency(@Nonnull PortId portId1, @Nonnull PortId portId2) {
            this.portId1 = portId1;
            this.portId2 = portId2;
        }

        @Override
        public @Nonnull
        PortId getPortId1() {
            return portId1;
        }

        @Override
        public @Nonnull
        PortId getPortId2() {
            return portId2;
        }

        /**
         * equals and hashCode read these fields, so an Adjacency must not be changed while it sits
         * in a hash-based set or map, or it will be filed under the wrong hash.
         */
        public void setPortId1(@Nonnull PortId portId1) {
            this.portId1 = portId1;
        }

        public void setPortId2(@Nonnull PortId portId2) {
            this.portId2 = portId2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Adjacency adjacency = (Adjacency) o;
            if (!Objects.equals(portId1, adjacency.portId1)) return false;
            return Objects.equals(portId2, adjacency.portId2);

        }

        @Override
        public int hashCode() {
            // Computes 31 * hash(portId1) + hash(portId2), which keeps the order of the two ports
            // significant.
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
