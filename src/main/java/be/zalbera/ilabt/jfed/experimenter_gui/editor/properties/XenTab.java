/*
 * Binds three optional resource settings for a node's Xen virtual machine (cores, RAM and disk) to
 * an editor tab, with one checkbox and one integer text field per setting. load copies the node's
 * sliver type values into the controls. validateConfiguration marks each field OK or ERROR. save
 * rebuilds the sliver type from the checked fields. A checkbox both enables its field and, when it
 * is checked while the field is blank, fills in a default.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TextFieldWithStatus;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XenTab extends AdaptivePropertiesTab<FXRspecNode> {
    private static final Logger LOG = LoggerFactory.getLogger(XenTab.class);

    /**
     * Supplies the currently chosen sliver type name that decides whether this tab is shown.
     */
    private final AdaptivePropertiesDialog adaptivePropertiesDialog;

    @FXML
    private CheckBox coresCheckBox, ramCheckBox, diskCheckBox;
    @FXML
    private TextFieldWithStatus coresField, ramField, diskField;

    public XenTab(AdaptivePropertiesDialog adaptivePropertiesDialog) {
        super("Xen Options");
        this.adaptivePropertiesDialog = adaptivePropertiesDialog;
        // The checkbox and field members are injected while the FXML loads, so the bindings and
        // listeners below must come after this call.
        setContent(FXMLUtil.<Node>createFromFXML(this));
        // Each field can be edited only while its checkbox is selected, so unchecking greys out
        // the value instead of clearing it.
        coresField.disableProperty().bind(coresCheckBox.selectedProperty().not());
        ramField.disableProperty().bind(ramCheckBox.selectedProperty().not());
        diskField.disableProperty().bind(diskCheckBox.selectedProperty().not());

        // fill in a default value when an option is enabled while its field is empty
        coresCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The listener rereads the checkbox rather than using newValue. If RAM is checked with
            // a field holding only spaces, the field becomes "512"; text that is not blank is
            // kept.
            if (coresCheckBox.isSelected()) {
                if (coresField.getText().trim().isEmpty()) {
                    coresField.setText("1");
                }
            }
        });
        ramCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (ramCheckBox.isSelected()) {
                if (ramField.getText().trim().isEmpty()) {
                    ramField.setText("512");
                }
            }
        });
        diskCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (diskCheckBox.isSelected()) {
                if (diskField.getText().trim().isEmpty()) {
                    diskField.setText("8");
                }
            }
        });
    }

    @Override
    public void load(FXRspecNode rspecNode) {

        SliverType sliverType = rspecNode.getSliverType();
        Integer cores = (sliverType == null ? null : sliverType.getXenCores());
        Integer ram = (sliverType == null ? null : sliverType.getXenRam());
        Integer disk = (sliverType == null ? null : sliverType.getXenDisk());

        // Checkboxes are set before the text so that a default filled in by a listener, from a
        // field left over from an earlier node, is then overwritten with the loaded value or "".
        coresCheckBox.setSelected(cores != null);
        ramCheckBox.setSelected(ram != null);
        diskCheckBox.setSelected(disk != null);

        coresField.setText(cores == null ? "" : cores + "");
        ramField.setText(ram == null ? "" : ram + "");
        diskField.setText(disk == null ? "" : disk + "");
    }

    @Override
    public void save(FXRspecNode rspecNode) {
        // One NumberFormatException from any checked field aborts the whole save, so the node
        // keeps its previous sliver type. parseInt accepts no surrounding spaces, so " 4" is
        // rejected.
        try {
            Integer cores = coresCheckBox.isSelected() ? Integer.parseInt(coresField.getText()) : null;
            Integer ram = ramCheckBox.isSelected() ? Integer.parseInt(ramField.getText()) : null;
            Integer disk = diskCheckBox.isSelected() ? Integer.parseInt(diskField.getText()) : null;

            SliverType sliverType = rspecNode.getSliverType();
            // Unchecked options are passed to the builder as null. Other sliver type settings come
            // from the copied original.
            if (sliverType != null) {
                SliverType newSliverType = new SliverTypeBuilder(sliverType)
                        .xenCores(cores)
                        .xenDisk(disk)
                        .xenRam(ram)
                        .build();
                rspecNode.setSliverType(newSliverType);
            } else {
                LOG.warn("XenTab.save() could not set sliver type: original sliver type is null");
            }
        } catch (NumberFormatException e) {
            LOG.warn("XenTab.save() User integer input is invalid: Will not change sliver type", e);
        }
    }

    @Override
    public void onTabShown() {

    }

    @Override
    public boolean shouldBeVisible(FXRspecNode rspecNode) {
        // Visibility depends only on the dialog's current sliver type name; the node argument is
        // not consulted.
        return "emulab-xen".equals(adaptivePropertiesDialog.getCurrentSliverTypeName());
    }

    @Override
    public String validateConfiguration() {
        // Unchecked options skip parsing and still get OK status. Messages are joined by newlines:
        // with bad cores and disk the result is "Invalid integer in cores field\nInvalid integer
        // in disk field".
        String errors = "";
        try {
            Integer cores = coresCheckBox.isSelected() ? Integer.parseInt(coresField.getText()) : null;
            coresField.setStatus(TextFieldWithStatus.Status.OK);
        } catch (NumberFormatException e) {
            coresField.setStatus(TextFieldWithStatus.Status.ERROR);
            errors += "Invalid integer in cores field";
        }
        try {
            Integer ram = ramCheckBox.isSelected() ? Integer.parseInt(ramField.getText()) : null;
            ramField.setStatus(TextFieldWithStatus.Status.OK);
        } catch (NumberFormatException e) {
            ramField.setStatus(TextFieldWithStatus.Status.ERROR);
            if (!errors.isEmpty()) {
                errors += '\n';
            }
            errors += "Invalid integer in RAM field";
        }
        try {
            Integer disk = diskCheckBox.isSelected() ? Integer.parseInt(diskField.getText()) : null;
            diskField.setStatus(TextFieldWithStatus.Status.OK);
        } catch (NumberFormatException e) {
            diskField.setStatus(TextFieldWithStatus.Status.ERROR);
            if (!errors.isEmpty()) {
                errors += '\n';
            }
            errors += "Invalid integer in disk field";
        }
        // Null, not an empty string, signals a valid configuration.
        if (errors.isEmpty()) {
            return null;
        }
        return errors;
    }

    public void onHelpLinkClicked() {
        // Without desktop support the click does nothing. Browser failures are only logged.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://docs.testbed.example/documentation/urnsrspecs.html#xen-vm-options"));
            } catch (IOException | URISyntaxException e) {
                LOG.warn("Exception starting browser", e);
            }
        }

    }
}
