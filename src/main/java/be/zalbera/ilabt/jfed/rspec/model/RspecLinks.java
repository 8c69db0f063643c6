package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Objects;

/** Rules shared by the link implementations. */
public final class RspecLinks {
    private RspecLinks() {
    }

    /**
     * A link is stitched when it has component managers of at least two different testbeds and is of type lan/vlan
     * (or has no type). Without testbed info, two component managers are taken to mean two testbeds; an unknown
     * component manager also counts as another testbed.
     */
    public static boolean isStitched(RspecLink link, TestbedInfoSource testbedInfoSource) {
        if (link.getComponentManagerUrns().size() < 2)
            return false;
        if (link.getLinkTypes().size() > 1 || (link.getLinkTypes().size() == 1
                && !link.getLinkTypes().get(0).equalsIgnoreCase("lan") && !link.getLinkTypes().get(0).equalsIgnoreCase("vlan")))
            return false;
        if (testbedInfoSource == null)
            return true;
        Server first = null;
        for (GeniUrn urn : link.getComponentManagerUrns()) {
            Server server = testbedInfoSource.getByUrn(urn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_TOPLEVEL);
            if (server == null)
                return true;
            if (first == null)
                first = server;
            else if (!Objects.equals(first.getDefaultComponentManagerUrn(), server.getDefaultComponentManagerUrn()))
                return true;
        }
        return false;
    }
}
