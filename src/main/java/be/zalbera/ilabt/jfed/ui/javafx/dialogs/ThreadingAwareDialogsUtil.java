/*
 * Lets code on any thread show dialogs from a JFDialogs object or a plain Alert on the JavaFX
 * application thread. Each method first checks which thread it is on and, on the FX thread, calls
 * the dialog directly. On any other thread the work is handed to Platform.runLater. Methods
 * without a result (information, exception) return at once. Methods with a result wrap the call in
 * a FutureTask and block the caller until the user answers. An interruption or a failure while
 * waiting is logged and returned as an empty Optional instead of an exception.
 */
package be.zalbera.ilabt.jfed.ui.javafx.dialogs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadingAwareDialogsUtil
{
	private static final Logger LOG = LoggerFactory.getLogger(ThreadingAwareDialogsUtil.class);
	
	private ThreadingAwareDialogsUtil(){}
	
	// Use the following methods instead of using the methods in JFDialogs directly
	
	public static void showInformation(final JFDialogs dialogs){
		// Off the FX thread the dialog is only queued, so this method returns before the user sees
		// it and no answer comes back.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(dialogs::showInformation);
		} else {
			dialogs.showInformation();
		}
	}
	
	public static Optional<ButtonType> showConfirm(final JFDialogs dialogs){
		if (!Platform.isFxApplicationThread()) {
			// Run the dialog on the FX thread and block until it returns
			    final FutureTask<Optional<ButtonType>> futureTask = new FutureTask<>(dialogs::showConfirm);
			    Platform.runLater(futureTask);
			    try {
				    // Blocks the calling thread until the user closes the dialog. On interruption,
				    // or if the dialog throws, an empty Optional is returned.
				    return futureTask.get();
			    } catch (InterruptedException | ExecutionException e) {
				    if (e instanceof InterruptedException) {
					    // Catching InterruptedException clears the thread's interrupt flag, so it
					    // is set again here for code further up the stack to see.
					    Thread.currentThread().interrupt();
				    }
				    LOG.error("Error while showing confirm dialog", e);
				    return Optional.empty();
			    }
		} else {
			// Calling directly matters here: queuing the task and then blocking on get() from the
			// FX thread would wait on the very thread that has to run it.
			return dialogs.showConfirm();
		}
	}
	
	public static Optional<ButtonType> showWarning(final JFDialogs dialogs){
		if (!Platform.isFxApplicationThread()) {
			// Same pattern as showConfirm. An exception thrown by the dialog on the FX thread
			// reaches this thread wrapped in an ExecutionException.
			final FutureTask<Optional<ButtonType>> futureTask = new FutureTask<>(dialogs::showWarning);
			Platform.runLater(futureTask);
			try {
				return futureTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Error while showing confirm dialog", e);
				return Optional.empty();
			}
		} else {
			return dialogs.showWarning();
		}
	}
	
	public static Optional<ButtonType> showError(final JFDialogs dialogs){
		if (!Platform.isFxApplicationThread()) {
			final FutureTask<Optional<ButtonType>> futureTask = new FutureTask<>(dialogs::showError);
			Platform.runLater(futureTask);
			try {
				return futureTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Error while showing confirm dialog", e);
				return Optional.empty();
			}
		} else {
			return dialogs.showError();
		}
	}
	
	public static void showException(JFDialogs dialogs, Throwable exception){
		if (!Platform.isFxApplicationThread()) {
			// The exception is captured by the lambda and shown later. Like showInformation, this
			// never waits for the user.
			Platform.runLater(() -> dialogs.showException(exception));
		} else {
			dialogs.showException(exception);
		}
	}
	
	public static Optional<String> showTextInput(final JFDialogs dialogs, final String defaultValue){
		if (!Platform.isFxApplicationThread()) {
			// defaultValue is captured by the lambda, so the FX thread uses the value given here
			// when the task runs.
			final FutureTask<Optional<String>> futureTask = new FutureTask<>(() -> dialogs.showTextInput(defaultValue));
			Platform.runLater(futureTask);
			try {
				return futureTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Error while showing confirm dialog", e);
				return Optional.empty();
			}
		} else {
			return dialogs.showTextInput(defaultValue);
		}
	}
	public static Optional<String> showTextInput(final JFDialogs dialogs){
		// Delegates with an empty string as the default value.
		return showTextInput(dialogs, "");
	}
	
	public static <T> Optional<T> showChoices(final JFDialogs dialogs, final T defaultChoice, final Collection<T> choices){
		if (!Platform.isFxApplicationThread()) {
			// Both the default choice and the collection are captured and read on the FX thread
			// only when the task runs.
			final FutureTask<Optional<T>> futureTask = new FutureTask<>(() -> dialogs.showChoices(defaultChoice, choices));
			Platform.runLater(futureTask);
			try {
				return futureTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Error while showing confirm dialog", e);
				return Optional.empty();
			}
		} else {
			return dialogs.showChoices(defaultChoice, choices);
		}
	}
	public static <T> Optional<T> showChoices(final JFDialogs dialogs, final Collection<T> choices){
		// A null default choice is passed on unchanged to JFDialogs.showChoices.
		return showChoices(dialogs, null, choices);
	}
	public static <T> Optional<T> showChoices(final JFDialogs dialogs, final T ... choices){
		// Arrays.asList gives a fixed-size list view over the varargs array, so a call with three
		// values offers those three values in the same order.
		return showChoices(dialogs, Arrays.asList(choices));
	}
	
	public static Optional<ButtonType> showAlert(final Alert alert){
		if (!Platform.isFxApplicationThread()) {
			// The Alert's own button types decide the result. If showAndWait throws on the FX
			// thread, the catch below turns that into an empty Optional.
			final FutureTask<Optional<ButtonType>> futureTask = new FutureTask<>(alert::showAndWait);
			Platform.runLater(futureTask);
			try {
				return futureTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Error while showing confirm dialog", e);
				return Optional.empty();
			}
		} else {
			return alert.showAndWait();
		}
	}
}
