/*
 * Wraps the FileSource of an ESpec's request RSpec as an ESpecStep; toString adds the source's own
 * string form.
 */
package be.zalbera.ilabt.jfed.espec.model;

import javax.annotation.Nonnull;

/** The request RSpec of an ESpec. */
public class RspecSpec implements ESpecStep {
    @Nonnull private final FileSource source;

    public RspecSpec(@Nonnull FileSource source) {
        this.source = source;
    }

    @Nonnull
    public FileSource getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "RspecSpec " + source;
    }
}
