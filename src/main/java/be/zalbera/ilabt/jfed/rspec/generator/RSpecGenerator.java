/*
 * Declares a request generator that is configured through setters for nodes, disk image and an
 * optional link, several of which accept null. generateRequest then returns the built request
 * text, never null.
 */
package be.zalbera.ilabt.jfed.rspec.generator;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RSpecGenerator {
    void setAm(@Nonnull String am);

    void setNodeCount(int nodeCount);

    void setNodeNames(@Nonnull List<String> nodeNames);

    void setNodePrefix(@Nullable String nodePrefix);

    void setResourceClassIdPrefix(@Nullable String resourceClassIdPrefix);

    void setNodeAnsibleGroup(@Nonnull List<String> nodeAnsibleGroup);

    void setDiskImage(@Nullable String diskImage);

    void setLink(@Nullable Boolean link);

    void setLinkSubnet(@Nullable String linkSubnet);

    void setLinkStartIpIndex(@Nullable Integer linkStartIpIndex);

    @Nonnull
    String generateRequest();
}
