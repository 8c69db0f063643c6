/*
 * Declares a generator configured with a list through setAms, node names, an optional prefix and
 * optional resource classes; generateRequest returns the built request text, never null.
 */
package be.zalbera.ilabt.jfed.rspec.generator;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface StitchingTestRSpecGenerator {
    void setAms(@Nonnull List<String> ams);

    void setNodeNames(@Nonnull List<String> nodeNames);

    void setNodePrefix(@Nullable String nodePrefix);

    void setResourceClasses(@Nullable List<String> resourceClasses);


    @Nonnull
    String generateRequest();
}
