/*
 * Holds where eSpec execution logs go. The target defaults to DEBUG when missing, and location is
 * null unless given as "location" or "filename".
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ESpecExecuteLogOutput {
    @Nonnull
    public final OutputTarget target;

    @Nullable
    public final String location;

    public ESpecExecuteLogOutput(@JsonProperty("target") @Nullable
                                 OutputTarget target,
                                 @JsonProperty("location") @JsonAlias("filename") @Nullable
                                 String location) {

        // The default target comes from the no-arg constructor, so both constructors agree.
        this.target = (target == null) ? new ESpecExecuteLogOutput().target : target;
        this.location = location;
    }

    public ESpecExecuteLogOutput() {
        this.target = OutputTarget.DEBUG;
        this.location = null;
    }

    @Nonnull
    public OutputTarget getTarget() {
        return target;
    }

    @Nullable
    public String getLocation() {
        return location;
    }
}
