package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The request RSpec shown in one editor tab: its name (the tab title), its current content, the
 * file it was opened from or last saved to, and whether it changed since then.
 */
public class EditableRspec {
    /** A request RSpec with no nodes or links: the content of a new editor tab. */
    public static final String EMPTY_REQUEST_RSPEC =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/request.xsd\">\n"
            + "</rspec>\n";

    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<RequestRspecSource> requestRspecSource = new SimpleObjectProperty<>();
    private final ObjectProperty<File> saveFile = new SimpleObjectProperty<>();
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);

    /** A new, empty request RSpec that has never been saved. */
    public EditableRspec(@Nonnull String name) {
        this(new RequestRspecSource(new StringRspec(EMPTY_REQUEST_RSPEC), ModelRspecType.FX), name, null);
    }

    /**
     * @param defaultSaveFile the file the RSpec came from (where "save" writes to), or null
     */
    public EditableRspec(@Nonnull RequestRspecSource requestRspecSource, @Nonnull String name, @Nullable File defaultSaveFile) {
        this.requestRspecSource.set(requestRspecSource);
        this.name.set(name);
        this.saveFile.set(defaultSaveFile);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    @Nonnull
    public RequestRspecSource getRequestRspecSource() {
        return requestRspecSource.get();
    }

    public ObjectProperty<RequestRspecSource> requestRspecSourceProperty() {
        return requestRspecSource;
    }

    /** Replaces the content; the RSpec is then dirty until saved. */
    public void setRequestRspecSource(@Nonnull RequestRspecSource requestRspecSource) {
        if (requestRspecSource != this.requestRspecSource.get()) {
            this.requestRspecSource.set(requestRspecSource);
            dirty.set(true);
        }
    }

    @Nullable
    public File getSaveFile() {
        return saveFile.get();
    }

    public ObjectProperty<File> saveFileProperty() {
        return saveFile;
    }

    public boolean isDirty() {
        return dirty.get();
    }

    public BooleanProperty dirtyProperty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    /** Records that the current content was written to the given file. */
    public void markSaved(@Nonnull File file) {
        saveFile.set(file);
        dirty.set(false);
    }
}
