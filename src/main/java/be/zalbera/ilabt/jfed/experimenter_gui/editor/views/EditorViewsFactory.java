/*
 * Creates the three editor views and holds the shared services they need, received once through
 * injection. The canvas view takes almost all of these services. The raw editor needs only the
 * string rspec. The controller view needs only the timeline factory and the model editor. Each
 * create method builds a new view on every call; none is cached.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties.AddressPoolPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineViewFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import com.google.common.eventbus.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * With javax.inject, Singleton means the injector creates one instance of this factory and shares
 * it, so every view gets the same services.
 */
@Singleton
public class EditorViewsFactory {

    private final JFedGuiConfig conf;
    private final TimelineViewFactory timelineViewFactory;
    private final CanvasNodeFactory canvasNodeFactory;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final ChannelPropertiesDialogFactory channelPropertiesDialogFactory;
    private final AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory;
    private final EventBus eventBus;

    @Inject
    public EditorViewsFactory(JFedGuiConfig conf, TimelineViewFactory timelineViewFactory, CanvasNodeFactory canvasNodeFactory, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, ChannelPropertiesDialogFactory channelPropertiesDialogFactory, AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory, EventBus eventBus) {
        this.conf = conf;
        this.timelineViewFactory = timelineViewFactory;
        this.canvasNodeFactory = canvasNodeFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.channelPropertiesDialogFactory = channelPropertiesDialogFactory;
        this.addressPoolPropertiesDialogFactory = addressPoolPropertiesDialogFactory;
        this.eventBus = eventBus;
    }

    /**
     * The new view's constructor registers its canvas with the given modelRspecEditor, so creating
     * a view also changes the editor's state, not just returns a node.
     */
    public EditableCanvasEditorView createEditableCanvasEditorView(ModelRspecEditor modelRspecEditor) {
        return new EditableCanvasEditorView(modelRspecEditor, conf, canvasNodeFactory, testbedInfoSource, authorityFinder, channelPropertiesDialogFactory, addressPoolPropertiesDialogFactory, eventBus);
    }

    public RawRspecEditor createRawRspecEditor(StringRspec stringRspec) {
        // The one-argument constructor leaves the dirty flag false, so the new editor counts as
        // changed only after its content changes according to XmlCodeView.
        return new RawRspecEditor(stringRspec);
    }

    public EditableControllerView createControllerUI(ModelRspecEditor modelRspecEditor) {
        return new EditableControllerView(modelRspecEditor, timelineViewFactory);
    }
}
