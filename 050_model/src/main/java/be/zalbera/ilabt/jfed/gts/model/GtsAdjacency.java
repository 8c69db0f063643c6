/*
 * Defines a connection between two ports as a pair of port identifiers, read through getPortId1
 * and getPortId2. The nested PortId value class names a port by an optional parent id plus a port
 * id. Its equals, hashCode and toString all use those two parts, so identifiers can serve as keys
 * in hash-based collections.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GtsAdjacency {
    @Nonnull PortId getPortId1();

    @Nonnull PortId getPortId2();

    /**
     * Immutable value: both fields are final and set once, so equal instances keep equal hashes
     * for their whole life.
     */
    final class PortId {
        private final @Nullable String parentId;
        private final @Nonnull String portId;

        public PortId(@Nullable String parentId, @Nonnull String portId) {
            this.parentId = parentId;
            this.portId = portId;
        }

        public @Nullable String getParentId() {
            return parentId;
        }

        public @Nonnull String getPortId() {
            return portId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PortId portId1 = (PortId) o;
            // A null parentId matches only another null parentId; with a non-null one, both
            // strings must be equal.
            if (parentId != null ? !Objects.equals(parentId, portId1.parentId) : portId1.parentId != null)
                return false;
            return Objects.equals(portId, portId1.portId);

        }

        @Override
        public int hashCode() {
            // A null parentId contributes 0, matching the null case in equals; for example
            // ("n1","p0") hashes to 31 * "n1".hashCode() + "p0".hashCode().
            int result = (parentId != null ? parentId.hashCode() : 0);
            result = 31 * result + portId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // String concatenation renders a null parent as "null", so ("n1","p0") prints "n1#p0"
            // and (null,"p0") prints "null#p0".
            return parentId + "#" + portId;
        }
    }
}
