/*
 * Describes a generated request RSpec for a stitching test. The source type GENERATED, the value
 * "rspec" and the basename "request.rspec" are fixed; the AMs, node names, name prefix and
 * resource classes are what the RSpec is generated from.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A generated stitching test RSpec: one node on each AM, linked across them. */
public class GeneratedStitchingTestRSpecFileSource extends FileSource {
    @Nonnull private final List<String> ams;
    @Nonnull private final List<String> nodeNames;
    @Nonnull private final String nodeNamePrefix;
    @Nullable private final List<String> resourceClasses;

    public GeneratedStitchingTestRSpecFileSource(@Nonnull List<String> ams, @Nullable List<String> nodeNames,
                                                 @Nullable String nodeNamePrefix, @Nullable List<String> resourceClasses) {
        super(SourceType.GENERATED, "rspec", "request.rspec");
        // ams is required and throws when null. Node names and the prefix default to empty, while
        // resourceClasses is kept as given and may be null.
        this.ams = List.copyOf(ams);
        this.nodeNames = nodeNames == null ? List.of() : List.copyOf(nodeNames);
        this.nodeNamePrefix = nodeNamePrefix == null ? "" : nodeNamePrefix;
        this.resourceClasses = resourceClasses;
    }

    @Nonnull public List<String> getAms() { return ams; }
    @Nonnull public List<String> getNodeNames() { return nodeNames; }
    @Nonnull public String getNodeNamePrefix() { return nodeNamePrefix; }
    @Nullable public List<String> getResourceClasses() { return resourceClasses; }
}
