/*
 * A type is a recursive container holding child types, nodes, links, its own ports and adjacencies
 * between ports. isDefinition marks it as either a definition or an instance. GtsDslWriter walks
 * this tree depth-first and writes child definitions before instances. Adjacency is a mutable pair
 * of PortIds that connects ports by reference, and its equality depends on both endpoints.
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

    /**
     * @return an identifier for the type provider
     */
    String getProviderId();

    void setProviderId(String providerId);

    /**
     * @return the GtsType status
     */
    GtsStatus getStatus();

    void setStatus(GtsStatus status);

    ObservableList<Adjacency> getAdjacencies();

    void setAdjacencies(List<Adjacency> adjacencies);

    void addPort(GtsPort port);


    /**
     * Decides whether the writer opens this type's closure as "type <name>" (true) or "<name>"
     * (false).
     */
    boolean isDefinition();

    void setDefinition(boolean definition);

    GtsType getTypeDefinitionByName(String name);
    GtsType getTypeInstanceById(String id);

    List<? extends GtsNode> getNodes();
    void addNode(GtsNode node);

    List<? extends GtsLink> getLinks();
    void addLink(GtsLink link);

    List<? extends GtsType> getTypes();
    void addType(GtsType type);

    Map<String, String> getExtraProperties();

    /**
     * -1 means unset. When either coordinate is set, the writer writes both.
     */
    double getEditorX();

    void setEditorX(double editorX);

    double getEditorY();

    void setEditorY(double editorY);

    /**
     * Order counts: Adjacency(a,b) equals Adjacency(b,a) only when a equals b.
     */
    final class Adjacency implements GtsAdjacency {
        @Nonnull
        private PortId portId1;
        @Nonnull
        private PortId portId2;

        public Adjacency(@Nonnull PortId portId1, @Nonnull PortId portId2) {
            this.portId1 = portId1;
            this.portId2 = portId2;
        }

        @Override
        @Nonnull
        public PortId getPortId1() {
            return portId1;
        }

        @Override
        @Nonnull
        public PortId getPortId2() {
            return portId2;
        }

        /**
         * Changing an endpoint changes equals and hashCode. An Adjacency held in a hash-based
         * collection must be removed before the change and added again after it.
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
            // Both endpoints must be non-null here or hashCode throws a NullPointerException,
            // whereas equals accepts nulls.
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
