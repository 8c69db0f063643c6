/*
 * Contract shared by the GTS editor views: each supplies its UI region, its view kind, the
 * resulting DSL text and a status line.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.layout.Region;

public interface EditableGtsDslView  {
    Region getView();
    EditorViewType getType();
    String getResultDsl();

    void dispose();

    ReadOnlyStringProperty statusProperty();
}
