/*
 * Shows a dialog where the user enters the details for starting an experiment run, with a form
 * loaded from FXML through Guice whose controller supplies the field values and the validation
 * state. When the dialog is built, it works out a maximum slice name length from the request
 * RSpec's nodes and their authorities and passes it to that controller. The start button and Enter
 * in the name field both go through checkAndStartExperiment. That method re-checks validation,
 * hides the dialog and posts a StartExperimentEvent holding the entered values, the RSpec source
 * and the optional ESpec bundle on the event bus.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.experimenter_gui.events.StartExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog used to enter details to start an experiment.
 */
public class StartExperimentDialog extends Dialog<ButtonType> {
    
    private static final Logger LOG = LoggerFactory.getLogger(StartExperimentDialog.class);
    
    private final RequestRspecSource requestRspecSource;
    private final StartExperimentController controller;
    private final AuthorityFinder authorityFinder;
    private final GeniUserProvider geniUserProvider;
    private final EventBus eventBus;
    /** The ESpec the request RSpec comes from, or null. */
    private final ESpecBundle eSpecBundle;
    
    public StartExperimentDialog(
            GuiceFXMLUtil guiceFXMLUtil,
            Window parentWindow,
            RequestRspecSource requestRspecSource,
            AuthorityFinder authorityFinder,
            GeniUserProvider geniUserProvider,
            EventBus eventBus,
            ESpecBundle eSpecBundle) {
        this.eSpecBundle = eSpecBundle;
        this.authorityFinder=authorityFinder;
        this.geniUserProvider=geniUserProvider;
        this.requestRspecSource = requestRspecSource;
        this.eventBus = eventBus;
        // The FXML root becomes the dialog content, and the controller is kept because it owns the
        // validation support, the name field and every value later copied into the event.
        GuiceFXMLUtil.Result<?, StartExperimentController> result = guiceFXMLUtil.createFromFXML(StartExperimentController.class);
        controller = result.getController();
        
        // Runs in the constructor, so the limit is fixed from the RSpec as it stands when the
        // dialog is created and is not recomputed later.
        controller.setMaximumSliceNameLength(getMaximumSliceNameLength());
        
        initOwner(parentWindow); // make sure our dialog is a "child" of the main window (so it'll move along, get minimized together, ...)

        setTitle("Start an experiment run");
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
        setHeaderText("Enter experiment run details");
        

        getDialogPane().setContent(UIUtils.wrapWithDecorationPane(result.getRoot()));
        this.setResizable(false);

        final ButtonType startExperimentAction = new ButtonType("Start Experiment", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(startExperimentAction, ButtonType.CANCEL);

        // class Button from openjfx, do not get confused with
        // class Button from controlsfx!
        final Button startExperimentButton = (Button) getDialogPane().lookupButton(startExperimentAction);
        // The button stays disabled for as long as the controller's validation reports the form
        // invalid.
        startExperimentButton.disableProperty().bind(controller.getValidationSupport().invalidProperty());
        // An event filter runs before the dialog's default button handling. Consuming the event
        // stops the dialog from closing on its own, so it closes only when startExperiment calls
        // hide().
        startExperimentButton.addEventFilter(ActionEvent.ACTION, event -> {
            checkAndStartExperiment();
            event.consume(); // prevent actual closing of the dialog
        });
        // Pressing Enter in the name field bypasses the disabled button, which is why
        // checkAndStartExperiment checks validation again.
        controller.getNameTextField().setOnAction(event -> checkAndStartExperiment());
    }
    
    /**
     * Returns 8 for XML-based sources. For model-based sources it starts at 10 and only lowers
     * that value when some node's authority is of type emulab or instageni.
     */
    private int getMaximumSliceNameLength() {
        if (requestRspecSource.isXmlBased()) {
            // We will probably not recognize emulab-style.
            //TODO: add way to know rspec is emulab-style.
            // safe choice
            return 8;
        } else {
            FXModelRspec modelRspec = requestRspecSource.getModelRspec(ModelRspecType.FX);
            assert modelRspec != null;
            // Keeps only nodes whose component manager id resolves, for sliver creation, to a
            // server of type emulab or instageni. Nodes with no id, or with an authority the
            // finder does not know, are dropped.
            List<RspecNode> emulabBasedNodes=modelRspec.getNodes().stream()
                .filter((RspecNode rspecNode)->{
                    GeniUrn compManId=rspecNode.getComponentManagerId();
                    if (compManId==null)
                        return false;
                    Server nodeAuth=authorityFinder.findByUrn(compManId, AuthorityFinder.Purpose.CREATE_SLIVER);
                    if (nodeAuth==null)
                        return false;
                    return nodeAuth.isServerType("emulab") || nodeAuth.isServerType("instageni");
                })
                .collect(Collectors.toList());
            LOG.debug("getMaximumSliceNameLength() emulabBasedNodes.size()="+emulabBasedNodes.size());

            final int emulabMaxLength=60;
            int res = 10;

            if (!emulabBasedNodes.isEmpty()) {
                // there are names from the Emulab-based testbeds in this request (not from OpenStack for example)
                // We will base the slice name on the available authorities

                int nodeNameAndTestBedAuthorityLength=emulabBasedNodes.stream()
                    .mapToInt((RspecNode n)->{
                        int totalLength=0;
                        if (n.getClientId()!=null)
                            totalLength+=n.getClientId().length();
                        if (n.getComponentManagerId()!=null)
                            totalLength+=n.getComponentManagerId().getEncodedTopLevelAuthority().length();
                        return totalLength;
                    }).max().orElse(15);

                //check cert user authority
                Server userAuthorityServer=geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
                //user authority will never be null
                assert(userAuthorityServer!=null);
                // The logged-in user's top-level authority, taken from the default component
                // manager of the user authority, also counts against the length budget.
                String userTld=userAuthorityServer.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority();

                // Worked example: if the longest node sum is 30 and the user TLD has 25
                // characters, then 60 - 30 - 25 = 5. Because 5 is less than 10, the method returns
                // 5.
                int maxLength=emulabMaxLength;
                maxLength-=nodeNameAndTestBedAuthorityLength;
                maxLength-=userTld.length();

                // This can only lower the result, so a large budget still gives 10.
                if (maxLength<res) {
                    // oh, we need to use less characters then rspec-based
                    res = maxLength;
                }

            }

            LOG.debug("getMaximumSliceNameLength() res="+res);
            return res;
        }
        
    }
    
    /**
     * Hides the dialog first, then builds the event from the controller's current values and posts
     * it, so subscribers see the values as they were at the moment the user confirmed.
     */
    private void startExperiment() {
        hide();
        StartExperimentEvent startExperimentEvent = new StartExperimentEvent(
                controller.getSliceName(),
                controller.getSubAuthName(),
                controller.getExpirationTime(),
                requestRspecSource,
                controller.isIncludeSshKeys(),
                controller.isRequestSla(),
                eSpecBundle
        );
        LOG.info("User pressed \"Start Exeriment\" button: {}", startExperimentEvent);
        this.eventBus.post(startExperimentEvent);
    }
    
    /**
     * If the form is invalid, it only logs a warning and leaves the dialog open.
     */
    public void checkAndStartExperiment() {
        if (controller.getValidationSupport().isInvalid()) {
            LOG.warn("Cannot start because validationSupport is currently invalid");
            return;
        }
        String sliceName=controller.getSliceName();
        LOG.info("Trying to make a slice with sliceName '{}'", sliceName);
        startExperiment();
    }

}
