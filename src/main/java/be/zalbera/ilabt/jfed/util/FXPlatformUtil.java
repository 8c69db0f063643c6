package be.zalbera.ilabt.jfed.util;

import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** Running code on the JavaFX application thread. */
public class FXPlatformUtil {
    private static final Executor FX_EXECUTOR = command -> {
        if (Platform.isFxApplicationThread())
            command.run();
        else
            Platform.runLater(command);
    };

    private FXPlatformUtil() {
    }

    /** @return an Executor that runs tasks on the JavaFX application thread. */
    public static Executor getExecutor() {
        return FX_EXECUTOR;
    }

    /**
     * Runs the callable on the JavaFX thread and waits for its result (directly if already on that thread).
     * An exception of the callable is rethrown, wrapped in a RuntimeException if it is checked.
     */
    public static <T> T runAndWait(Callable<T> callable) throws InterruptedException {
        if (Platform.isFxApplicationThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        }
    }
}
