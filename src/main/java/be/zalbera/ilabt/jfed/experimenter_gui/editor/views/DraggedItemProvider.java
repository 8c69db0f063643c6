/*
 * Gives access to the toolbox item being dragged and lets it be cleared.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;

public interface DraggedItemProvider {

    ToolboxItem getDraggedItem();

    void clearDraggedItem();
}
