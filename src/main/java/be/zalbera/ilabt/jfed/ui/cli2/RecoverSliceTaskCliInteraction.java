package be.zalbera.ilabt.jfed.ui.cli2;

import javax.annotation.Nonnull;

/**
 * The answers of the CLI to the questions a slice recovery asks: the CLI never asks the user, it
 * recovers from all known authorities and reports what it does in the debug log.
 */
public class RecoverSliceTaskCliInteraction {
    @Nonnull
    private final Context context;

    public RecoverSliceTaskCliInteraction(@Nonnull Context context) {
        this.context = context;
    }
}
