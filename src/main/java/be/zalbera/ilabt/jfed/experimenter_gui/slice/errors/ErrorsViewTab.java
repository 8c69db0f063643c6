package be.zalbera.ilabt.jfed.experimenter_gui.slice.errors;

import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Tab;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Details tab of an experiment view listing the errors testbeds returned. Its title shows how many
 * errors there are. It cannot be closed.
 */
public class ErrorsViewTab extends Tab {
    private final ErrorsView errorsView;

    public ErrorsViewTab(ErrorsView errorsView) {
        super("Errors", errorsView);
        this.errorsView = errorsView;
        setClosable(false);
        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.EXCLAMATION_TRIANGLE));
        errorsView.getItems().addListener((ListChangeListener<Object>) c -> updateTitle());
        updateTitle();
    }

    private void updateTitle() {
        int count = errorsView.getItems().size();
        setText(count == 0 ? "Errors" : "Errors (" + count + ")");
    }

    public ErrorsView getErrorsView() {
        return errorsView;
    }
}
