/*
 * Builds the canvas-side counterpart for each kind of RSpec model element. Every node except the
 * GTS node receives the same injected testbed info source and GUI config.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * With javax.inject, one injector hands out a single shared factory, so all canvas nodes it builds
 * share one info source and config.
 */
@Singleton
public class CanvasNodeFactory {
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig config;

    @Inject
    public CanvasNodeFactory(
            TestbedInfoSource testbedInfoSource,
            JFedGuiConfig config) {
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;
    }

    public RspecCanvasNode createRspecCanvasNode(FXRspecNode node) {
        // Delay nodes are checked first so they get the subclass with the orange background and
        // bridge icon. Any other node falls through to a plain RspecCanvasNode.
        if (node instanceof DelayRspecNode) {
            return new DelayRspecCanvasNode((DelayRspecNode) node, testbedInfoSource, config);
        }

        return new RspecCanvasNode(node, testbedInfoSource, config);
    }

    public RspecChannelCanvasNode createRspecChannelCanvasNode(FXRspecChannel rspecChannel) {
        return new RspecChannelCanvasNode(rspecChannel, testbedInfoSource, config);
    }

    /**
     * The GTS node is built from the testbed type alone and gets neither the testbed info source
     * nor the config.
     */
    public RspecGTSNode createRspecGTSNode(FXGeantTestbedType gtt) {
        return new RspecGTSNode(gtt);
    }

    public AddressPoolCanvasNode createAddressPoolCanvasNode(FXAddressPool addressPool) {
        return new AddressPoolCanvasNode(addressPool, testbedInfoSource, config);
    }
}
