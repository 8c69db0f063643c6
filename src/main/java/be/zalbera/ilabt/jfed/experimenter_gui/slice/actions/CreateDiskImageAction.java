/*
 * Shows a dialog that asks for a disk image name and whether to prepare the image, and on OK asks
 * the experiment controller to create that image of one node. The constructor builds the dialog
 * and keeps OK disabled while the name fails DISK_IMAGE_PATTERN. It also registers a result
 * listener that does the work, so showDialog returns at once. Before the request is made, the
 * node's component manager URN must resolve to an authority; otherwise only an error is logged.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDiskImageAction extends ExperimentAction {
    private static final Logger LOG = LoggerFactory.getLogger(CreateDiskImageAction.class);
    /**
     * Accepts 1 to 30 letters, digits, underscores or hyphens: "img_v2-base" passes, while "my
     * image" (it has a space) or an empty field fails.
     */
    private static final Pattern DISK_IMAGE_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,30}");
    private final FXRspecNode node;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    /**
     * Passed as the global flag of every image request made here; nothing in the dialog lets the
     * user change it.
     */
    private static final boolean GLOBAL = true;

    CreateDiskImageAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder) {
        super(parentWindow, experimentController);
        this.node = node;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
    }

    @Override
    public void run() {
        // Only checked when assertions are enabled; the dialog below must be built on the FX
        // application thread.
        assert Platform.isFxApplicationThread();
        new CreateDiskImageDialog().showDialog();
    }

    private class CreateDiskImageDialog extends GridPane {
        private final Dialog<ButtonType> dialog;
        @FXML
        private TextField textField;
        @FXML
        private CheckBox prepareImageCheckBox;

        CreateDiskImageDialog() {
            // Fills the @FXML fields, so it must run before the validator and focus code below,
            // which dereference textField.
            FXMLUtil.injectFXML(this);

            dialog = new Dialog<>();

            dialog.initOwner(parentWindow);
            dialog.setTitle("Create a Disk Image of " + node.getClientId());
            dialog.setHeaderText("Create a Disk Image of " + node.getClientId());
            dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.UPLOAD, Color.GREEN));
            dialog.getDialogPane().setContent(UIUtils.wrapWithDecorationPane(this));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

            // The listener fires on every change of the result, so the image is requested only
            // when that change is to OK; Cancel or closing the window requests nothing.
            dialog.resultProperty().addListener((InvalidationListener) observable -> {
                if (dialog.getResult() == ButtonType.OK) {
                    createDiskImage();
                }
            });

            ValidationSupport validationSupport = new ValidationSupport();
            validationSupport.registerValidator(textField, Validator.createRegexValidator("Please provide a valid disk image name!", DISK_IMAGE_PATTERN, Severity.ERROR));
            validationSupport.setValidationDecorator(new GraphicValidationDecoration());

            Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
            // Binding OK to the invalid state means createDiskImage is only reached through a name
            // the pattern accepted.
            okButton.disableProperty().bind(validationSupport.invalidProperty());

            new ExecuteOnNotNull<Scene>(this.sceneProperty()) {
                @Override
                public void run() {
                    // Deferred with runLater so the focus request runs as a later FX event rather
                    // than inside the current one.
                    Platform.runLater(textField::requestFocus);
                }
            };
        }

        private void createDiskImage() {
            // The authority found is not passed on: the lookup only decides whether the request is
            // made, and a null result ends in a log entry with no message shown to the user.
            Server auth = authorityFinder.findByUrn(node.getComponentManagerId(), AuthorityFinder.Purpose.CREATE_SLIVER);
            if (auth == null) {
                LOG.error("Could not fetch authority info for node {} with componentManagerId {}", node.getClientId(), node.getComponentManagerId());
            } else {
                // The name and checkbox state are read here, at the moment OK is chosen, not when
                // the dialog was built.
                experimentController.createDiskImage(node, getDiskImageName(), GLOBAL, isPrepareImage());
            }
        }

        public String getDiskImageName() {
            return textField.getText();
        }

        public boolean isPrepareImage() {
            return prepareImageCheckBox.isSelected();
        }

        public void showDialog() {
            dialog.show();
        }
    }
}
