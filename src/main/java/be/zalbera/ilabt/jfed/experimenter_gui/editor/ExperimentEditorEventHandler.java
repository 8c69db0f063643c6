/*
 * Receives the three show-properties events from a Guava event bus and opens the matching dialog
 * for the node, link or channel each event carries, on the event's parent window. Node events are
 * split by type: delay nodes get their own dialog through a static call, and all other nodes go to
 * the injected adaptive dialog factory. Link and channel events each go to their own factory. The
 * channel dialog receives the model rspec taken from the event's editor rather than the editor
 * itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.events.ShowChannelPropertiesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.events.ShowLinkPropertiesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.events.ShowNodePropertiesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.link_properties.LinkPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.DelayNodePropertiesDialog;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;

import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExperimentEditorEventHandler {

    private final AdaptivePropertiesDialogFactory adaptivePropertiesDialogFactory;
    private final LinkPropertiesDialogFactory linkPropertiesDialogFactory;
    private final ChannelPropertiesDialogFactory channelPropertiesDialogFactory;

    @Inject
    public ExperimentEditorEventHandler(AdaptivePropertiesDialogFactory adaptivePropertiesDialogFactory, LinkPropertiesDialogFactory linkPropertiesDialogFactory, ChannelPropertiesDialogFactory channelPropertiesDialogFactory) {
        this.adaptivePropertiesDialogFactory = adaptivePropertiesDialogFactory;
        this.linkPropertiesDialogFactory = linkPropertiesDialogFactory;
        this.channelPropertiesDialogFactory = channelPropertiesDialogFactory;
    }

    @Subscribe
    public void handleShowNodePropertiesEvent(ShowNodePropertiesEvent event) {
        // This check guards the cast below; any node that is not a DelayRspecNode, a null node
        // included, takes the adaptive path.
        if (event.getNode() instanceof DelayRspecNode)
            DelayNodePropertiesDialog.showNodePropertiesDialog(event.getParentWindow(), event.getModelRspecEditor(),(DelayRspecNode)event.getNode());
        else
            adaptivePropertiesDialogFactory.showAdaptivePropertiesDialog(event.getParentWindow(), event.getModelRspecEditor(),event.getNode());
    }

    @Subscribe
    public void handleShowLinkPropertiesEvent(ShowLinkPropertiesEvent event) {
        linkPropertiesDialogFactory.showLinkPropertiesDialog(event.getParentWindow(), event.getModelRspecEditor(),event.getLink());
    }

    @Subscribe
    public void handleShowChannelPropertiesEvent(ShowChannelPropertiesEvent event) {
        channelPropertiesDialogFactory.showChannelPropertiesDialog(event.getParentWindow(), event.getChannel(), event.getModelRspecEditor().getModelRspec());
    }
}
