/*
 * Holds one GTS document in one of two forms: a JavaFX-bound FXGtsType model, or raw DSL text.
 * tryConvertToModel parses text into a model, and convertToDsl serializes a model back into text.
 * In model form the name is bound both ways to the model's name; in text form it is a plain value.
 * save records a snapshot of name and text, which isDirty compares against and revert restores.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.gts.GtsDslReader;
import be.zalbera.ilabt.jfed.gts.GtsDslWriter;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import java.io.StringReader;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableGtsDsl {

    private static final Logger LOG = LoggerFactory.getLogger(EditableGtsDsl.class);

    /**
     * In model form model is set and dsl is null (setModel clears dsl). In text form model is null
     * and dsl holds the text (setDsl clears model). Both are null only before any content is set.
     */
    private final ReadOnlyObjectWrapper<FXGtsType> model = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper name = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper dsl = new ReadOnlyStringWrapper();

    /**
     * Set only by save(String, String). revert requires both to be set.
     */
    @Nullable
    private String lastSavedName = null;
    @Nullable
    private String lastSavedDsl = null;
    // The text of the first model held, which isDirty compares against until the first save.
    @Nullable
    private String firstModelDsl = null;

    public EditableGtsDsl(String name) {
        this(new FXGtsType(name));
    }

    public EditableGtsDsl(FXGtsType model) {
        setModel(model);
    }

    public EditableGtsDsl(String name, String dsl) {
        setDsl(name, dsl);
    }

    public String getName() {
        return name.get();
    }

    public void setDsl(String name, String dsl) {
        // The old model's name is unbound before the model is dropped, so later name edits do not
        // flow into the discarded model.
        if (model.get() != null) {
            this.name.unbindBidirectional((Property) model.get().nameProperty());
        }
        this.dsl.set(dsl);
        this.name.unbind(); // release any unidirectional binding before setting the name directly
        this.name.set(name);
        model.set(null);
    }

    /**
     * bindBidirectional first copies the model's name into this name property, so the document
     * takes the model's name.
     */
    public void setModel(FXGtsType model) {
        this.model.set(model);
        name.bindBidirectional((Property) model.nameProperty());
        // Clearing the text makes getCurrentDsl serialize the model from now on.
        dsl.set(null);
        // Only the first model ever held is captured. Later setModel calls, such as after a
        // text-to-model conversion, leave it unchanged.
        if (firstModelDsl == null)
            firstModelDsl = getCurrentDsl();
    }

    public void setName(String name) {
        // Hyphens become underscores, so "my-net" is stored as "my_net".
        name = name.replace("-", "_");
        this.name.set(name);
    }

    public static boolean verifyName(String name) {
        // The whole string must match and at least one character is required, so an empty name
        // fails.
        return name.matches("[A-Za-z0-9_]+");
    }

    public ReadOnlyStringProperty nameProperty() {
        return name.getReadOnlyProperty();
    }

    public FXGtsType getModel() {
        return model.get();
    }

    /**
     * In text form returns the stored text. In model form serializes the model on every call, and
     * wraps a writer failure in a RuntimeException.
     */
    private String getCurrentDsl() {
        if (dsl.get() != null) {
            return dsl.get();
        }
        assert model.get() != null;
        GtsDslWriter writer = new GtsDslWriter((GtsType) model.get());
        try {
            return writer.call();
        } catch (DSLStreamException e) {
            throw new RuntimeException("Error while saving GTS DSL model", e);
        }
    }

    /**
     * Returns null in model form, unlike getCurrentDsl, which always produces text.
     */
    public String getDsl() {
        return dsl.get();
    }

    /**
     * The current text is compared exactly with the saved text or, if never saved, with the text of
     * the first model held. Never saved and never held a model means not dirty.
     */
    public boolean isDirty() {
        String baseDsl = lastSavedDsl != null ? lastSavedDsl : firstModelDsl;
        if (baseDsl == null)
            return false;
        return !getCurrentDsl().equals(baseDsl);
    }

    /**
     * Returns false and changes nothing if the document was never saved. Otherwise it switches to
     * text form with the saved name and text, even if a model was being edited.
     */
    public boolean revert() {
        if (lastSavedDsl == null)
            return false;
        assert lastSavedName != null;
        setDsl(lastSavedName, lastSavedDsl);

        return true;
    }

    /**
     * Convert the DSL to a JavaFX binded model, if not already the case.
     *
     * @return true if success, false otherwise
     */
    public boolean tryConvertToModel() {
        // Already in model form: returns true without parsing.
        if (model.get() != null)
            return true;
        assert dsl.get() != null;

        // A parse failure is logged and returns false, so the document stays in text form with its
        // text unchanged.
        GtsDslReader reader = new GtsDslReader(new StringReader(dsl.get()));
        try {
            setModel((FXGtsType) reader.call());
            return true;
        } catch (GtsDslReader.GtsDslParseException ex) {
            LOG.error("Could not convert GTS DSL to model: {}", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Always returns true. In model form the model is serialized and the document switches to text
     * form under the model's name; a writer failure throws a RuntimeException.
     */
    public boolean convertToDsl() {
        if (model.get() == null)
            return true;

        GtsDslWriter writer = new GtsDslWriter((GtsType) model.get());
        try {
            setDsl(model.get().getName(), writer.call());
        } catch (DSLStreamException e) {
            throw new RuntimeException("Error while saving GTS DSL model", e);
        }
        return true;
    }

    /**
     * In model form the snapshot is the freshly serialized model, and a writer failure propagates
     * as the checked DSLStreamException. In text form the stored name and text are recorded as
     * they are.
     */
    public void save() throws DSLStreamException {
        if (model.get() != null) {
            GtsDslWriter writer = new GtsDslWriter((GtsType) model.get());
            save(model.get().getName(), writer.call());
        } else {
            save(name.get(), dsl.get());
        }
    }

    protected void save(String name, String dsl) {
        lastSavedName = name;
        lastSavedDsl = dsl;
    }

    /**
     * True only while neither form is set, for instance right after setDsl with null text.
     */
    public boolean isEmpty() {
        return model.get() == null && dsl.get() == null;
    }
}
