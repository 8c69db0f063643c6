/*
 * Declares a node interface of an RSpec model: its ids, owning RSpec and node, an optional link
 * binding, MAC and IP addresses, and extra XML. The nested IpAddress is a value object compared on
 * address, netmask and type. Node binding is derived from getNode, and both unbound checks negate
 * the bound ones, so an implementation only has to supply getNode and isLinkBound to answer all
 * four queries.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An interface of a node, optionally bound to a link. */
public interface RspecInterface {
    /** An IP address (ipv4 or ipv6) of an interface. */
    class IpAddress {
        private final String address;
        private final String netmask;
        private final String type;

        public IpAddress(String address, String netmask, String type) {
            this.address = address;
            this.netmask = netmask;
            this.type = type;
        }

        public String getAddress() { return address; }
        public String getNetmask() { return netmask; }
        public String getType() { return type; }

        @Override
        public boolean equals(Object o) {
            // Fields compare with Objects.equals, so null matches null, and the instanceof test
            // lets a subclass instance compare equal.
            if (!(o instanceof IpAddress)) return false;
            IpAddress that = (IpAddress) o;
            return Objects.equals(address, that.address) && Objects.equals(netmask, that.netmask) && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() { return Objects.hash(address, netmask, type); }

        @Override
        public String toString() { return address + "/" + netmask + " (" + type + ")"; }
    }

    @Nonnull ModelRspec getRspec();
    @Nonnull String getUniqueId();
    @Nullable String getClientId();
    void setClientId(@Nullable String clientId);
    @Nullable RspecNode getNode();
    @Nullable RspecLink getLink();
    boolean isLinkBound();
    default boolean isLinkUnbound() { return !isLinkBound(); }
    default boolean isNodeBound() { return getNode() != null; }
    default boolean isNodeUnbound() { return !isNodeBound(); }
    /** Binds this interface to a link of the same RSpec (it then shows in the link's interfaces). */
    void bindLink(@Nonnull RspecLink link);
    /** Removes this interface from its node and link. */
    void delete();
    @Nullable String getComponentId();
    void setComponentId(@Nullable String componentId);
    @Nullable GeniUrn getSliverId();
    void setSliverId(@Nullable GeniUrn sliverId);
    /**
     * String form of the sliver id, next to the GeniUrn form above.
     */
    void setSliverId(@Nullable String sliverId);
    @Nullable String getMacAddress();
    void setMacAddress(@Nullable String macAddress);
    /**
     * Annotated non-null, so callers can iterate it without a null check.
     */
    @Nonnull List<IpAddress> getIpAddresses();
    @Nonnull List<ExtraXml> getExtraXml();
    void overwritePropertiesWith(@Nonnull RspecInterface other, boolean overwriteWithNull);
}
