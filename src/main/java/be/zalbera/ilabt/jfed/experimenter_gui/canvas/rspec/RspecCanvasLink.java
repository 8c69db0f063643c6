package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.Label;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How one RSpec link is drawn: a {@link LinkCenter} label (named after the link) in the middle of
 * the nodes on the link, and one {@link InterfaceLink} line from each interface's node to that
 * centre. Adds itself to the binding's canvas and follows changes of the link's interfaces.
 */
public class RspecCanvasLink {
    private static final String LINK_CENTER_STYLECLASS = "link-center";
    private static final String LINK_CENTER_SELECTED_STYLECLASS = "link-center-selected";

    private final FXRspecLink rspecLink;
    private final ModelRspecToCanvasBinding binding;
    private final ExperimentCanvas canvas;
    private final LinkCenter linkCenter;
    private final List<InterfaceLink> interfaceLinks = new ArrayList<>();
    private final List<FXRspecInterface> listenedInterfaces = new ArrayList<>();
    private boolean removed = false;

    private final InvalidationListener rebuildListener = observable -> rebuildInterfaceLinks();
    private final InvalidationListener positionListener = observable -> updateCenterPosition();

    public RspecCanvasLink(@Nonnull FXRspecLink rspecLink, @Nonnull ModelRspecToCanvasBinding binding) {
        this.rspecLink = rspecLink;
        this.binding = binding;
        this.canvas = binding.getExperimentCanvas();
        this.linkCenter = new LinkCenter();
        canvas.addLinkCenter(linkCenter);

        rspecLink.getInterfaces().addListener(rebuildListener);
        rspecLink.getLinkTypes().addListener((Observable o) -> updateLinkType());
        linkCenter.boundsInLocalProperty().addListener(positionListener);
        rebuildInterfaceLinks();
    }

    private void updateLinkType() {
        String type = rspecLink.getLinkTypes().isEmpty() ? "lan" : rspecLink.getLinkTypes().get(0);
        for (InterfaceLink interfaceLink : interfaceLinks) {
            interfaceLink.setLinkType(type);
        }
    }

    private void rebuildInterfaceLinks() {
        if (removed) {
            return;
        }
        clearInterfaceLinks();
        for (FXRspecInterface iface : rspecLink.getInterfaces()) {
            iface.nodeProperty().addListener(rebuildListener);
            listenedInterfaces.add(iface);
            if (iface.getNode() == null) {
                continue;
            }
            RspecCanvasNode canvasNode = binding.getRspecCanvasNode(iface.getNode());
            if (canvasNode == null) {
                continue;
            }
            InterfaceLink interfaceLink = new InterfaceLink(canvasNode, iface);
            interfaceLinks.add(interfaceLink);
            canvasNode.boundsInParentProperty().addListener(positionListener);
            canvas.addLink(interfaceLink);
        }
        updateLinkType();
        updateCenterPosition();
    }

    /** Takes the lines off the canvas and stops listening to the interfaces' nodes. */
    private void clearInterfaceLinks() {
        for (InterfaceLink interfaceLink : interfaceLinks) {
            interfaceLink.getNodeA().boundsInParentProperty().removeListener(positionListener);
            canvas.removeLink(interfaceLink);
        }
        interfaceLinks.clear();
        for (FXRspecInterface iface : listenedInterfaces) {
            iface.nodeProperty().removeListener(rebuildListener);
        }
        listenedInterfaces.clear();
    }

    /** The centre sits at the average of the centres of the nodes on the link. */
    private void updateCenterPosition() {
        if (interfaceLinks.isEmpty()) {
            return;
        }
        double x = 0;
        double y = 0;
        for (InterfaceLink interfaceLink : interfaceLinks) {
            x += NewLinkTarget.getCenterX(interfaceLink.getNodeA());
            y += NewLinkTarget.getCenterY(interfaceLink.getNodeA());
        }
        x /= interfaceLinks.size();
        y /= interfaceLinks.size();
        if (interfaceLinks.size() == 1) {
            // A link with a single node: keep the centre beside that node.
            x += 80;
        }
        NewLinkTarget.setCenterX(x, linkCenter);
        NewLinkTarget.setCenterY(y, linkCenter);
    }

    public void setSelected(boolean selected) {
        if (selected) {
            if (!linkCenter.getStyleClass().contains(LINK_CENTER_SELECTED_STYLECLASS)) {
                linkCenter.getStyleClass().add(LINK_CENTER_SELECTED_STYLECLASS);
            }
        } else {
            linkCenter.getStyleClass().remove(LINK_CENTER_SELECTED_STYLECLASS);
        }
        for (InterfaceLink interfaceLink : interfaceLinks) {
            interfaceLink.setSelected(selected);
        }
    }

    /** Takes the link's centre and lines off the canvas. */
    public void remove() {
        removed = true;
        rspecLink.getInterfaces().removeListener(rebuildListener);
        clearInterfaceLinks();
        canvas.removeLinkCenter(linkCenter);
    }

    @Nonnull
    public FXRspecLink getRspecLink() {
        return rspecLink;
    }

    @Nonnull
    public LinkCenter getLinkCenter() {
        return linkCenter;
    }

    public List<InterfaceLink> getInterfaceLinks() {
        return new ArrayList<>(interfaceLinks);
    }

    @Nullable
    public InterfaceLink getInterfaceLinkByRspecInterface(@Nonnull FXRspecInterface rspecInterface) {
        for (InterfaceLink interfaceLink : interfaceLinks) {
            if (interfaceLink.getRspecInterface() == rspecInterface) {
                return interfaceLink;
            }
        }
        return null;
    }

    /** The label in the middle of a link; new links can be dragged from or to it. */
    public class LinkCenter extends Label implements NewLinkTarget {
        LinkCenter() {
            getStyleClass().add(LINK_CENTER_STYLECLASS);
            textProperty().bind(rspecLink.clientIdProperty());
            setManaged(false);
            // An unmanaged node is not sized by its parent: keep it at its preferred size.
            textProperty().addListener(o -> autosize());
            autosize();
        }

        @Nonnull
        public RspecCanvasLink getRspecCanvasLink() {
            return RspecCanvasLink.this;
        }

        @Nonnull
        public FXRspecLink getRspecLink() {
            return rspecLink;
        }
    }

    /** The line from the node of one of the link's interfaces to the link's centre. */
    public class InterfaceLink extends CanvasLink {
        private final FXRspecInterface rspecInterface;

        InterfaceLink(@Nonnull RspecCanvasNode node, @Nonnull FXRspecInterface rspecInterface) {
            super(node, linkCenter);
            this.rspecInterface = rspecInterface;
        }

        @Nonnull
        public FXRspecInterface getRspecInterface() {
            return rspecInterface;
        }

        @Nonnull
        public RspecCanvasLink getRspecCanvasLink() {
            return RspecCanvasLink.this;
        }
    }
}
