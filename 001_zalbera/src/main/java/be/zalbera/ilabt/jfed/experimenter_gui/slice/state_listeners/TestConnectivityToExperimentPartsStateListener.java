/*
 * Reacts to the end of a connectivity test on an experiment's nodes. When at least one node could
 * not be reached, it builds a modal warning that names the failing nodes by client id and offers
 * three follow-up steps: two open documentation pages through the host services, and one opens the
 * bug report dialog. A boolean preference controls whether the dialog appears, and a "do not show
 * again" checkbox rewrites that preference after each showing. A user who has muted the dialog
 * gets only a debug log line on later runs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.state_listeners;

import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs.TestConnectivityJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateFinishedListener;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.inject.Provider;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond its three collaborators, and each call both reads and writes
 * the preference store.
 */
public class TestConnectivityToExperimentPartsStateListener implements StateFinishedListener<TestConnectivityJob.TestConnectivityToExperimentPartsState> {

    private static final Logger LOG = LoggerFactory.getLogger(TestConnectivityToExperimentPartsStateListener.class);

    private final JFedPreferences jFedPreferences;
    private final Provider<HostServices> hostServicesProvider;
    private final BugReportDialogFactory bugReportDialogFactory;

    public TestConnectivityToExperimentPartsStateListener(final JFedPreferences jFedPreferences, final Provider<HostServices> hostServicesProvider, final BugReportDialogFactory bugReportDialogFactory) {
        this.jFedPreferences = jFedPreferences;
        this.hostServicesProvider = hostServicesProvider;
        this.bugReportDialogFactory = bugReportDialogFactory;
    }

    /**
     * Called whenever a state finishes.
     * @param state the finished state
     */
    @Override
    public void onStateFinished(TestConnectivityJob.TestConnectivityToExperimentPartsState state) {
        final List<FXRspecNode> failedNodes = state.getFailedNodes();

        // An empty failure list ends the call with no dialog and no log line.
        if (!failedNodes.isEmpty()) {
            // The default of true means the dialog keeps appearing until the user has ticked the
            // checkbox once.
            if (jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SHOW_CONNECTIVITY_WARNING_DIALOG, true)) {
                // show a message to the user that some nodes were not available
                LOG.debug("Showing connectivity warning dialog");

                final VBox pane = new VBox();
                pane.setSpacing(20.0);
                // Client ids are joined with a comma and a space, so failed nodes "n1" and "n2"
                // give the text "node(s) n1, n2 cannot be reached".
                final Text introText = new Text(String.format("jFed detected that node(s) %s cannot be reached.\nYou can take the following steps to resolve the problem:\n\n", failedNodes.stream().map(FXRspecNode::getClientId).collect(Collectors.joining(", "))));
                introText.setStyle("-fx-font-weight: bold");
                final Hyperlink text1 = new Hyperlink("1. Try enabling the proxy for SSH connections\n");
                // The host services are taken from the provider only when a link is clicked, not
                // when the dialog is built.
                text1.setOnAction(event -> hostServicesProvider.get().showDocument("http://docs.example/jfed-documentation/advancedfeatures.html#proxy-settings"));

                final Hyperlink text2 = new Hyperlink("2. Check the support forum");
                text2.setOnAction(event -> hostServicesProvider.get().showDocument("http://support.example/support.html"));

                final Hyperlink text3 = new Hyperlink("3. Request assistance by submitting a bug report");
                text3.setOnAction(event -> bugReportDialogFactory.showDialog());

                // The plain newline texts sit between the links so that each step starts on its
                // own line inside the flow.
                final TextFlow errorMessageTextFlow = new TextFlow(introText, text1, new Text("\n"), text2, new Text("\n"), text3);

                pane.getChildren().add(errorMessageTextFlow);

                final CheckBox checkBox = new CheckBox("Do not show this dialog again");
                pane.getChildren().add(checkBox);

                final DialogPane dialogPane = new DialogPane();
                dialogPane.setHeaderText("Experiment connectivity issues");
                dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
                dialogPane.setContent(pane);
                dialogPane.getButtonTypes().setAll(ButtonType.OK);

                final Dialog<ButtonType> dialog = new Dialog<>();
                dialog.setTitle("Experiment connectivity issues");
                dialog.setDialogPane(dialogPane);
                // showAndWait blocks until the user closes the dialog, so the checkbox is read
                // only after its final state is set.
                dialog.showAndWait();

                // The preference is stored inverted. A ticked box saves false and mutes later
                // dialogs, while an unticked box saves true and keeps them.
                jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SHOW_CONNECTIVITY_WARNING_DIALOG, !checkBox.isSelected());
            } else {
                LOG.debug("Skipping connectivity issues dialog because user muted it before");
            }
        }

    }
}
