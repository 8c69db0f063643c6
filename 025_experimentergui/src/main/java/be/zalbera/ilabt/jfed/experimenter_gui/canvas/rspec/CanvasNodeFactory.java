/*
 * Builds the canvas elements that stand for model rspec objects, handing each one the testbed info
 * source and GUI config this factory got by injection. Node creation looks at the model node's
 * runtime type, so callers get the delay-node variant without checking types themselves. GTS
 * testbed type nodes are built from the type alone and get neither dependency.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CanvasNodeFactory {

    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig config;

    @Inject
    public CanvasNodeFactory(TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;
    }

    @Nonnull
    public RspecCanvasNode createRspecCanvasNode(@Nonnull FXRspecNode node) {
        // DelayRspecNode is tested first; every other FXRspecNode, including any other subclass,
        // gets a plain RspecCanvasNode.
        if (node instanceof DelayRspecNode)
            return new DelayRspecCanvasNode((DelayRspecNode) node, testbedInfoSource, config);
        else
            return new RspecCanvasNode(node, testbedInfoSource, config);
    }

    @Nonnull
    public RspecChannelCanvasNode createRspecChannelCanvasNode(FXRspecChannel rspecChannel) {
        return new RspecChannelCanvasNode(rspecChannel, testbedInfoSource, config);
    }

    @Nonnull
    public RspecGTSNode createRspecGTSNode(FXGeantTestbedType gtt) {
        return new RspecGTSNode(gtt);
    }

    @Nonnull
    public AddressPoolCanvasNode createAddressPoolCanvasNode(FXAddressPool addressPool) {
        return new AddressPoolCanvasNode(addressPool, testbedInfoSource, config);
    }

}
