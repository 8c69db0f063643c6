/*
 * An exception that ends the CLI run and carries the ExitReason whose exit code the process ends
 * with; the three constructors differ only in where the message comes from.
 */
package be.zalbera.ilabt.jfed.ui.cli2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ends the CLI run: the main prints the message and exits with the reason's exit code.
 */
public class CliExitException extends Exception {
    @Nonnull
    private final Context.ExitReason exitReason;

    public CliExitException(@Nonnull Context.ExitReason exitReason, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        this.exitReason = exitReason;
    }

    public CliExitException(@Nonnull Context.ExitReason exitReason, @Nullable String message) {
        this(exitReason, message, null);
    }

    /**
     * Takes the cause's own message, which may be null.
     */
    public CliExitException(@Nonnull Context.ExitReason exitReason, @Nonnull Throwable cause) {
        this(exitReason, cause.getMessage(), cause);
    }

    @Nonnull
    public Context.ExitReason getExitReason() {
        return exitReason;
    }
}
