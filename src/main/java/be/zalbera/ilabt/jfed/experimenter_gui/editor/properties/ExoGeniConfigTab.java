/*
 * Offers a choice of ExoGeni resource types for an RSpec node as a properties tab. load maps the
 * node's sliver type name onto the combo box selection, and save writes the selected item back to
 * the node. The tab is shown only when the owning dialog has a selected resource whose server
 * reports an exogeni or orca type. The help handler opens an external resource-types page in the
 * system browser, logging any failure.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExoGeniConfigTab extends AdaptivePropertiesTab<FXRspecNode> {
    private static final Logger LOG = LoggerFactory.getLogger(ExoGeniConfigTab.class);
    private final AdaptivePropertiesDialog adaptivePropertiesDialog;

    @FXML
    private ComboBox<String> exogeniResourceTypeComboBox;

    /**
     * Fills the combo box, but load also accepts names outside this list when they start with xo.
     * or exogeni.
     */
    private static final String[] CORRECT_TYPES = {"default-vm", "xo.small", "xo.medium", "xo.large", "xo.xlarge", "exogeni-m4"};

    public ExoGeniConfigTab(AdaptivePropertiesDialog adaptivePropertiesDialog, BrowserUtil browserUtil) {
        super("ExoGeni");
        this.adaptivePropertiesDialog = adaptivePropertiesDialog;

        // Must run before the combo box is used, since FXML loading is what injects
        // exogeniResourceTypeComboBox.
        setContent((Node) FXMLUtil.createFromFXML(this));

        exogeniResourceTypeComboBox.getItems().addAll(CORRECT_TYPES);
    }

    @Override
    public void load(FXRspecNode rspecNode) {
        String sliverTypeName = rspecNode.getSliverTypeName();
        // Worked cases: null becomes default-vm, "xo.tiny" is kept though unlisted, and "m1.small"
        // falls back to default-vm.
        if(sliverTypeName == null || (!Arrays.asList(CORRECT_TYPES).contains(sliverTypeName) && (!sliverTypeName.startsWith("xo."))&& (!sliverTypeName.startsWith("exogeni")))){
            sliverTypeName="default-vm";
        }
        exogeniResourceTypeComboBox.getSelectionModel().select(sliverTypeName);
    }

    @Override
    public void save(FXRspecNode rspecNode) {
        String selectedTypeName = exogeniResourceTypeComboBox.getSelectionModel().getSelectedItem();
        // With nothing selected, the node keeps its existing sliver type.
        if(selectedTypeName!=null){
            rspecNode.setSliverTypeName(selectedTypeName);
        }
        LOG.debug("After setting sliver type name, slivertype it is: "+rspecNode.getSliverType());
    }

    @Override
    public void onTabShown() {

    }

    @Override
    public boolean shouldBeVisible(FXRspecNode rspecNode) {
        // Visibility depends only on the dialog's selected resource, not on the rspecNode
        // argument.
        if(adaptivePropertiesDialog.getSelectedResource()==null){
            return false;
        }
        Server server = adaptivePropertiesDialog.getSelectedResource().getServer();
        if(server==null){
            return false;
        }

        return server.isServerType("exogeni") || server.isServerType("orca");
    }

    @Override
    public String validateConfiguration() {
        return null;
    }

    public void onExoResourceHelpLinkClicked() {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("https://wiki.exogeni.net/doku.php?id=public:experimenters:resource_types:start"));
            } catch (IOException | URISyntaxException e) {
                LOG.warn("Exception starting browser", e);
            }
        }
    }
}
