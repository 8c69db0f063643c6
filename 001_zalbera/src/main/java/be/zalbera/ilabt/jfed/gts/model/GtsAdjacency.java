/*
 * Describes a link between two ports as a pair of PortId values, each naming a port and optionally
 * the element that owns it.
 */
package be.zalbera.ilabt.jfed.gts.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An 'adjacency' between 2 ports (either node-port, link-port or topology-port)
 */
public interface GtsAdjacency {


    @Nonnull PortId getPortId1();
    @Nonnull PortId getPortId2();

    /**
     * Value object: equality and hash use both fields, and a null parentId only equals another
     * null parentId.
     */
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

            if (parentId != null ? !parentId.equals(portId1.parentId) : portId1.parentId != null) return false;
            return portId.equals(portId1.portId);
        }

        @Override
        public int hashCode() {
            int result = parentId != null ? parentId.hashCode() : 0;
            result = 31 * result + portId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // A missing parent prints as "null", so port p1 without a parent shows as "null#p1".
            return parentId + '#' + portId;
        }
    }
}
