/*
 * Toolbox entry for one resource class from the GUI configuration. The constructor derives the
 * entry's id, label and two icons from that class. Dropping the entry on an experiment canvas asks
 * that canvas's editor to add a node of the class at the drop point.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.impl;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;

import javafx.geometry.Point2D;

import javax.annotation.Nonnull;

/**
 * Toolbox item for one resource class of the GUI config (e.g. "Generic node"): dropping it adds a
 * node of that class.
 */
public class NodeResourceClassToolboxItem extends ToolboxItem {
    private final ResourceClass resourceClass;

    public NodeResourceClassToolboxItem(@Nonnull ResourceClass resourceClass) {
        // The id is the class id behind a fixed prefix. The label is the hrn, or the id when the
        // class has no hrn, so a class with id "pc" and no hrn shows as "pc". Only the large icon
        // is passed through the fallback helper.
        super("resourceclass-" + resourceClass.getId(),
                resourceClass.getHrn() != null ? resourceClass.getHrn() : resourceClass.getId(),
                ImageUtil.imageOrFallback(ImageUtil.getNodeDescriptionImage(resourceClass, ImageSize.LARGE), ImageSize.LARGE),
                ImageUtil.getNodeDescriptionImage(resourceClass, ImageSize.SMALL));
        this.resourceClass = resourceClass;
    }

    public ResourceClass getResourceClass() {
        return resourceClass;
    }

    /**
     * The canvas is cast to EditableExperimentCanvas, so dropping this item on any other kind of
     * canvas throws ClassCastException.
     */
    @Override
    public void onAddedToCanvas(AbstractEditableCanvas canvas, Point2D location) {
        ((EditableExperimentCanvas) canvas).getEditor().addNode(resourceClass, location);
    }

    @Override
    public int getWeight() {
        return 100;
    }
}
