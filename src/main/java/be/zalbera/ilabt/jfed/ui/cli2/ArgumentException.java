package be.zalbera.ilabt.jfed.ui.cli2;

import javax.annotation.Nullable;

/**
 * A bad value in the instruction: ends the run with {@link Context.ExitReason#BAD_ARGS}.
 */
public class ArgumentException extends CliExitException {
    public ArgumentException(String message) {
        this(message, null);
    }

    public ArgumentException(String message, @Nullable Throwable cause) {
        super(Context.ExitReason.BAD_ARGS, message, cause);
    }
}
