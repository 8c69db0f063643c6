package be.zalbera.ilabt.jfed.experimenter_gui.slice.progress;

import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.scene.control.Tab;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Details tab of an experiment view listing the progress of the experiment's jobs and tasks. It
 * cannot be closed.
 */
public class ProgressViewTab extends Tab {
    private final ProgressView progressView;

    public ProgressViewTab(ProgressView progressView) {
        super("Progress", progressView);
        this.progressView = progressView;
        setClosable(false);
        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TASKS));
    }

    public ProgressView getProgressView() {
        return progressView;
    }
}
