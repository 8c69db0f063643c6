/*
 * Shows the testbed a canvas node is bound to. Whenever componentManagerId changes, the URN is
 * looked up in the TestbedInfoSource and the inherited color, logo and tooltipText are set from
 * the server found, or reset when none is found. Subclasses only set or bind componentManagerId.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Canvas node of an item bound to a testbed: subclasses bind {@link #componentManagerId}, and the
 * node then shows that testbed's colour, logo and name (or "unbound" when there is none).
 */
public abstract class TestbedAwareCanvasNode extends CanvasNode {
    protected final ObjectProperty<GeniUrn> componentManagerId = new SimpleObjectProperty<>();
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig config;

    protected TestbedAwareCanvasNode(@Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedGuiConfig config) {
        // Both fields are assigned before the listener and the first update use them; that first
        // call gives a node with no URN its transparent, unbound look at once.
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;
        // An invalidation listener fires again only after the value has been read; updateTestbed
        // reads it each time, so every later change is seen.
        componentManagerId.addListener(observable -> updateTestbed());
        updateTestbed();
    }

    @Nullable
    public GeniUrn getComponentManagerId() {
        return componentManagerId.get();
    }

    public ObjectProperty<GeniUrn> componentManagerIdProperty() {
        return componentManagerId;
    }

    /** The server of the bound testbed, or null when unbound or unknown. */
    @Nullable
    public Server getServer() {
        // Looked up anew on each call; with no URN set, the source is not consulted at all.
        GeniUrn urn = componentManagerId.get();
        if (urn == null) {
            return null;
        }
        return testbedInfoSource.getByUrn(urn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL,
                TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
    }

    private void updateTestbed() {
        GeniUrn urn = componentManagerId.get();
        Server server = getServer();
        if (server != null) {
            color.set(config.getColor(server));
            logo.set(ImageUtil.getTestbedDescriptionImage(server, ImageSize.SMALL));
            tooltipText.set(server.getName());
        } else {
            color.set(Color.TRANSPARENT);
            logo.set(null);
            // When a URN is set but no server came back, the tooltip shows the URN itself rather
            // than the unbound message.
            tooltipText.set(urn == null ? "Not bound to a testbed" : urn.toString());
        }
    }
}
