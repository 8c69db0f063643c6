/*
 * Finds nodes in the request RSpec that have no component manager id and, with the user's consent,
 * binds all of them to one chosen testbed. call() reads the FX model from the request source
 * captured at construction and filters the unbound nodes. It then walks the user through up to
 * three modal dialogs: a data-loss warning, a resolve-now-or-later choice, and a server picker
 * with a health pane. On confirmation it writes the chosen server's default component manager URN
 * into every unbound node and installs a new request source built from the edited model. It
 * returns true when nothing was unbound or the binding was applied, and false otherwise.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.HealthStatusPane;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ResourceCell;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * possible results:
 * "inner task". Result = true when there are no unboud nodes or when user solved them, else false
 */
public class ProcessUnboundNodesAction extends EditorAction<Boolean> {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessUnboundNodesAction.class);

    /**
     * Captured once in the constructor, so call() works on the source the editor held when this
     * action was created, not on the one it holds at call time.
     */
    private final RequestRspecSource requestRspecSource;

    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig config;
    private final BrowserUtil browserUtil;

    ProcessUnboundNodesAction(EditableRspec editableRspec, Window parentWindow,
                              TestbedInfoSource testbedInfoSource, JFedGuiConfig config, BrowserUtil browserUtil) {
        super(editableRspec, parentWindow);

        this.testbedInfoSource=testbedInfoSource;
        this.config=config;
        this.requestRspecSource = editableRspec.getRequestRspecSource();
        this.browserUtil = browserUtil;
    }

    @Override
    public Boolean call() {
        // Asking for the FX type yields the JavaFX model, which the cast relies on; a null result
        // is handled just below.
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.
                getModelRspec(ModelRspecType.FX);
        // A null model means the RSpec could not be turned into a model, which is reported as
        // failure (false) rather than as "nothing unbound".
        if (modelRspec==null) {
            // should not call actions before RSpec is valid!
            LOG.warn("Cannot process unbound nodes as modelRspec is null!");
            return false;
        }

        // This is a view over the model's nodes keeping only those whose component manager id is
        // null; its size is what both dialogs report.
        Collection<FXRspecNode> unboundNodes =
                modelRspec.getNodes().filtered(node ->
                        node.getComponentManagerId()==null);

        if (!unboundNodes.isEmpty()) {

            // If converting to the FX model drops information from the RSpec, the user must agree
            // first, because the source is later rebuilt from that model.
            if (requestRspecSource.isLosingData(ModelRspecType.FX)) {
                LOG.warn("Cannot process unbound nodes as modelRspec is losing data!");
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setContentText("jFed detected unbound resources. These need to be bound to an authority " +
                        "before the experiment can be run." +
                        "jFed has detected that information will be lost when resolving this issue. " +
                        "Do you want to continue?");
                alert.setTitle("Unbound nodes detected");
                alert.setHeaderText("Unbound nodes detected");
                alert.setResizable(true);
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

                // Closing the alert without pressing a button gives an empty result, which orElse
                // treats as No, so the action stops with false.
                if (alert.showAndWait().orElse(ButtonType.NO)==ButtonType.NO)
                    return false;

                LOG.info("User accepted data loss to resolve unbound nodes.");
            }


            Dialog<ButtonType> dialog=new Dialog<>();
            dialog.initOwner(parentWindow);
            dialog.setTitle("Unbound nodes detected");
            dialog.setHeaderText("Unbound nodes detected");
            dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PUZZLE_PIECE, Color.CHOCOLATE));
            dialog.setContentText(String.format("This RSpec contains %d unbound nodes. " +
                    "These nodes need to be assigned to a testbed before starting the experiment.\n\n" +
                    "Do you want to assign these nodes to a testbed now, or do you want to resolve this issue later?", unboundNodes.size()));
            // These custom button types are compared by identity below, so the same instances must
            // be used here and in the check.
            ButtonType resolveNowButtonType = new ButtonType("Assign these nodes now", ButtonBar.ButtonData.YES);
            ButtonType resolveLaterButtonType = new ButtonType("Resolve later", ButtonBar.ButtonData.NO);
            dialog.getDialogPane().getButtonTypes().setAll(resolveNowButtonType, resolveLaterButtonType);
            Optional<ButtonType> result = dialog.showAndWait();

            // Any result other than the "assign now" button, including an empty one, leaves the
            // nodes untouched and returns false.
            if (result.isPresent() && result.get()==resolveNowButtonType) {

                // The servers are copied into a new list before sorting, so the config's own
                // collection is not reordered; the sort ignores case, so for example "alpha" comes
                // before "Beta".
                List<Server> bindableAuthorities = new ArrayList<>(config.getBindableServers());
                bindableAuthorities.sort(
                        Comparator.comparing(auth -> auth.getName().toLowerCase()));

                Dialog<Server> unboundNodesDialog=new Dialog<>();
                unboundNodesDialog.initOwner(parentWindow);
                unboundNodesDialog.setGraphic(GlyphUtils.createDialogGlyph(
                        FontAwesome.Glyph.PUZZLE_PIECE, Color.CHOCOLATE));
                unboundNodesDialog.setHeaderText("Unbound nodes detected");
                VBox dialogContent=new VBox(10);
                dialogContent.getChildren().add(new Label(String.format(
                        "Please select the testbed to which the %d unbound nodes must be assigned:",
                        unboundNodes.size())));
                ComboBox<Server> serverComboBox = new ComboBox<>();
                serverComboBox.setPrefWidth(300);
                serverComboBox.setCellFactory(listView -> new ResourceCell(null, config));
                serverComboBox.setConverter(StringConverters.SERVER_STRING_CONVERTER);
                serverComboBox.getItems().setAll(bindableAuthorities);
                unboundNodesDialog.getDialogPane().setContent(dialogContent);
                // Only OK yields the selected server; Cancel yields null, which showAndWait turns
                // into an empty Optional.
                unboundNodesDialog.setResultConverter(buttonType -> {
                    if (buttonType==ButtonType.OK)
                        return serverComboBox.getSelectionModel().getSelectedItem();
                    return null;
                });

                dialogContent.getChildren().add(serverComboBox);

                HealthStatusPane healthStatusPane=new HealthStatusPane();
                healthStatusPane.setBrowserUtil(browserUtil);
                healthStatusPane.setConfig(config);
                dialogContent.getChildren().add(healthStatusPane);

                // The cast picks the invalidation-listener overload; reading the selection inside
                // it keeps the health pane following each new choice.
                serverComboBox.getSelectionModel().selectedItemProperty().
                        addListener((InvalidationListener) observable -> {
                            healthStatusPane.setServer(serverComboBox.getSelectionModel().getSelectedItem());
                        });

                unboundNodesDialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
                Node okButton = unboundNodesDialog.getDialogPane().lookupButton(ButtonType.OK);
                // OK stays disabled until a server is selected, so a present result always carries
                // a real server.
                okButton.disableProperty().bind(serverComboBox.getSelectionModel().selectedItemProperty().isNull());
                Optional<Server> chosenAuthorityInfo = unboundNodesDialog.showAndWait();
                if (chosenAuthorityInfo.isPresent()) {
                    // Every unbound node gets the same URN; for example, with 3 unbound nodes and
                    // one chosen server, all 3 receive that server's default component manager
                    // URN.
                    for (RspecNode rspecNode : unboundNodes) {
                        rspecNode.setComponentManagerId(chosenAuthorityInfo.get()
                                .getDefaultComponentManagerAsGeniUrn());
                    }

                    // The editor gets a source rebuilt from the edited model so it sees the new
                    // bindings; if data loss was accepted above, that is where it takes effect.
                    editableRspec.setRequestRspecSource(
                            new RequestRspecSource(modelRspec));
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // With no unbound nodes the action succeeds at once, without showing any dialog.
            return true;
        }
    }
}
