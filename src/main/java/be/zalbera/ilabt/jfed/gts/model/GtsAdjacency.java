/*
 * Defines an adjacency as a pair of port endpoints. Each endpoint is a PortId value with an
 * optional parent id and a required port id, and GtsDslWriter writes it as a one-part or two-part
 * reference depending on whether the parent is set.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GtsAdjacency {
    @Nonnull
    PortId getPortId1();

    @Nonnull
    PortId getPortId2();

    final class PortId {
        @Nullable
        private final String parentId;
        @Nonnull
        private final String portId;

        public PortId(@Nullable String parentId, @Nonnull String portId) {
            this.parentId = parentId;
            this.portId = portId;
        }

        @Nullable
        public String getParentId() {
            return parentId;
        }

        @Nonnull
        public String getPortId() {
            return portId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PortId portId1 = (PortId) o;

            // A null parentId matches only another null parentId, the same as Objects.equals.
            if (parentId != null ? !Objects.equals(parentId, portId1.parentId) : portId1.parentId != null) return false;
            return Objects.equals(portId, portId1.portId);
        }

        @Override
        public int hashCode() {
            // A null parent contributes 0, so PortId(null,"p1") hashes to "p1".hashCode(). A null
            // portId would throw here.
            int result = parentId != null ? parentId.hashCode() : 0;
            result = 31 * result + portId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Renders as parent#port, and as null#p1 when there is no parent.
            return parentId + '#' + portId;
        }
    }
}
