/*
 * Shows the full current text of a live log in a text area, with a spinning progress indicator
 * while the log has not reached its end. The panel registers itself as the log's change listener
 * when built. Every change or end notice replaces the whole text on the FX thread and keeps the
 * scroll position. createAsDialog wraps a panel in a resizable dialog with a close button and
 * removes the listener when the dialog is hidden.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.view;

import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;

public class LimitedLiveLogPanel extends VBox implements LimitedLiveLog.ChangeListener {
	@Nonnull
	private final LimitedLiveLog liveLog;
	@Nonnull
	private final TextArea textArea;
	@Nonnull
	private final ProgressIndicator progress;

	public LimitedLiveLogPanel(@Nonnull LimitedLiveLog liveLog) {
		this.liveLog = liveLog;
		textArea = new TextArea("Initialising log view...");
		// A negative value makes the indicator indeterminate.
		progress = new ProgressIndicator(-1.0);

		// The panel stays registered until someone removes it; createAsDialog does this on hide,
		// and other users must do it themselves.
		liveLog.addChangeListener(this);

		VBox.setVgrow(textArea, Priority.ALWAYS);
		VBox.setVgrow(progress, Priority.NEVER);

		getChildren().addAll(textArea, progress);

		// init text
		onChanged(liveLog, "");
	}

	/**
	 * addedText is ignored; the full text is read again from source each time. The UI update runs
	 * through runLater, so this can be called from any thread.
	 */
	@Override
	public void onChanged(@Nonnull LimitedLiveLog source, @Nonnull String addedText) {
		assert source.getText() != null;

		Platform.runLater(() -> {
			// setText would reset the scroll position, so it is saved before and restored after.
			double scrollTop = textArea.getScrollTop();
			textArea.setText(source.getText());
			textArea.setScrollTop(scrollTop);

			progress.setVisible(!source.isEndReached());
		});
	}

	@Override
	public void onEndReached(@Nonnull LimitedLiveLog source) {
		// Reuses the change path so the final text is shown and the spinner is hidden.
		onChanged(source, "");
	}

	/**
	 * The owner is used only when it is attached to a scene; otherwise the dialog gets no owner
	 * window.
	 */
	public static Dialog createAsDialog(@Nullable Node owner, @Nonnull LimitedLiveLog liveLog) {
		final Dialog<String> dialog = new Dialog<>();
		final DialogPane dialogPane = new DialogPane();
		final LimitedLiveLogPanel panel = new LimitedLiveLogPanel(liveLog);
		dialogPane.setContent(panel);
		// Detaching on hide stops log changes from updating a dialog that is no longer shown.
		dialog.setOnHidden(event -> liveLog.removeChangeListener(panel));
		dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
		dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.FILE_TEXT, Color.NAVY));

		if (owner != null && owner.getScene() != null)
			dialog.initOwner(owner.getScene().getWindow());

		dialog.setTitle("Log");
		dialog.setDialogPane(dialogPane);
		dialog.setResizable(true);
		return dialog;
	}
}
