/*
 * Chooses the canvas node class from the runtime type of an rspec node: delay nodes get a
 * DelayRspecCanvasNode, any other node gets a plain RspecCanvasNode, and both receive the injected
 * authority list and configuration.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.impl;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CanvasNodeFactory {
    private final AuthorityList authorityList;
    private final JFedConfiguration config;

    @Inject
    public CanvasNodeFactory(AuthorityList authorityList, JFedConfiguration config) {
        this.authorityList = authorityList;
        this.config = config;
    }

    public RspecCanvasNode createRspecCanvasNode(FXRspecNode node, ExperimentCanvas experimentCanvas) {
        // The delay test comes first; a null node fails instanceof and falls through to the plain
        // RspecCanvasNode constructor.
        if (node instanceof DelayRspecNode)
            return new DelayRspecCanvasNode((DelayRspecNode)node, experimentCanvas, authorityList, config);
        else
            return new RspecCanvasNode(node, experimentCanvas, authorityList, config);
    }
}
