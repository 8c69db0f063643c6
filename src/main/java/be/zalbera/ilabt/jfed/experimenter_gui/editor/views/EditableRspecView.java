/*
 * Common contract for the editor views: the region to display, which kind of view it is, the rspec
 * it yields, cleanup, and read-only status text.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.layout.Region;

public interface EditableRspecView {

    Region getView();

    EditorViewType getType();

    RequestRspecSource getRequestRspecSource();

    void dispose();

    ReadOnlyStringProperty statusProperty();

}
