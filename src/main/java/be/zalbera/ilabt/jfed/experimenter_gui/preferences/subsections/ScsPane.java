/*
 * Preferences pane that picks which SCS the user's work goes through, in one of three modes: auto
 * (the default SCS of the logged-in user's authority), auth (a server chosen from those offering
 * GENI_SCS v1), or url (a typed URL). initialize ties the chooser, URL label and text field to the
 * selected radio button, attaches listeners that show the resolved URL and fill an empty text
 * field, then restores the mode from preferences. check and save both parse the typed URL in url
 * mode, and save stores the choice through the matching setScs overload.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.choosers.ServerChooser;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

public class ScsPane extends AbstractPreferencesSubPane {
    private final GeniUserProvider geniUserProvider;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiPreferences jFedPreferences;

    @FXML
    protected Label prefSCSLabel;
    @FXML
    protected RadioButton autoScsRadioButton, authScsRadioButton, urlScsRadioButton;
    @FXML
    protected ServerChooser scsAuthChooserController;
    @FXML
    protected Label scsUrlLabel;
    @FXML
    protected Label scsUrlChooseLabel;
    @FXML
    protected TextField scsUrlField;
    @FXML
    private BorderPane root;

    @Override
    public Node getRoot() {
        return root;
    }

    @Inject
    ScsPane(GeniUserProvider geniUserProvider,
             TestbedInfoSource testbedInfoSource,
             JFedGuiPreferences jFedPreferences) {
        super("SCS", true);
        this.geniUserProvider = geniUserProvider;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private void initialize() {
        // Only choosing a server is allowed here; editing the list is hidden.
        scsAuthChooserController.showEditListButtonProperty().setValue(false);

        // Binding managed to visible makes hidden controls take up no layout space.
        scsAuthChooserController.getRoot().managedProperty().bind(scsAuthChooserController.getRoot().visibleProperty());
        scsUrlLabel.managedProperty().bind(scsUrlLabel.visibleProperty());
        scsUrlChooseLabel.managedProperty().bind(scsUrlChooseLabel.visibleProperty());
        scsUrlField.managedProperty().bind(scsUrlField.visibleProperty());

        // Visibility follows the mode: the chooser appears in auth mode, the text field and its
        // label in url mode, and the read-only URL label in auto or auth mode.
        scsUrlChooseLabel.visibleProperty().bind(scsUrlField.visibleProperty());
        scsAuthChooserController.getRoot().visibleProperty().bind(authScsRadioButton.selectedProperty());
        scsUrlField.visibleProperty().bind(urlScsRadioButton.selectedProperty());
        scsUrlLabel.visibleProperty().bind(autoScsRadioButton.selectedProperty().or(authScsRadioButton.selectedProperty()));

        // Lists only servers that offer GENI_SCS version 1.
        scsAuthChooserController.setServerFilter(server -> ApiInfo.hasService(server, ApiInfo.ApiName.GENI_SCS, 1));

        // Runs whenever the chosen authority or the auth button changes, but acts only while auth
        // is selected. It fills the text field only when that field is empty, so a URL already
        // typed is kept.
        InvalidationListener updateUrl = observable -> {
            if (authScsRadioButton.isSelected()) {
                Server newSelectedServer = scsAuthChooserController.getSelectedServer();
                if (newSelectedServer == null) {
                    scsUrlLabel.setText("Error: no SCS selected.");
                    return;
                }
                URL scsUrl1 = ApiInfo.findUrl(newSelectedServer, ApiInfo.ApiName.GENI_SCS, 1);
                if (scsUrl1 == null) {
                    scsUrlLabel.setText("Error: selected authority has no SCS URL");
                    return;
                }
                scsUrlLabel.setText("URL: " + scsUrl1);
                if (scsUrlField.getText().trim().isEmpty())
                    scsUrlField.setText(scsUrl1 + "");
            }
        };

        scsAuthChooserController.selectedAuthorityProperty().addListener(updateUrl);
        authScsRadioButton.selectedProperty().addListener(updateUrl);


        // Runs only when auto becomes selected. A missing default SCS id, or one the testbed info
        // does not know, shows an error with that id, for example "id=null".
        autoScsRadioButton.selectedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> {
            if (newValue) {
                GeniUser user = geniUserProvider.getLoggedInGeniUser();
                Server userAuthServer = user.getUserAuthorityServer();
                Integer scsId = userAuthServer.getDefaultScsId();
                Service scsService = scsId == null ? null : testbedInfoSource.getServiceById(scsId);
                GeniUrn scsUrn =  scsService == null ? null : scsService.getUrnAsGeniUrn();

                if (scsService == null) {
                    scsUrlLabel.setText("Error: user authority has an invalid SCS: id=" + scsId);
                } else {
                    URL scsUrl = null;
                    try {
                        scsUrl = new URL(scsService.getUrl());
                    } catch (MalformedURLException e) {
                        throw new RuntimeException("Should never get this error here: TestbedInfoSource should prevent this on init.", e);
                    }

                    if (scsUrl == null)
                        scsUrlLabel.setText("Error: user authority has no SCS URL");
                    else {
                        scsUrlLabel.setText("URL: " + scsUrl);

                        // if we got the URL, fill in the text field
                        if (scsUrlField.getText().trim().isEmpty())
                            scsUrlField.setText(scsUrl + "");
                    }
                }

            }
        });

        // Gives an empty field a template URL to edit; existing text is left alone.
        urlScsRadioButton.selectedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> {
            if (newValue) {
                if (scsUrlField.getText().trim().isEmpty())
                    scsUrlField.setText("http://MYSCS:8081/geni/xmlrpc");
            }
        });

        // default: user auth
        autoScsRadioButton.setSelected(true);

        // update based on jfedPref
        URL scsUrl = jFedPreferences.getScsUrl();
        // A stored URN takes precedence over a stored URL when choosing which mode to restore.
        GeniUrn scsUrn = jFedPreferences.getScsUrn();

        if (scsUrn != null) {
            authScsRadioButton.setSelected(true);

            // If the stored authority cannot be found, the chooser keeps its current selection.
            Server selectedAuth = jFedPreferences.getScsAuthority(testbedInfoSource);

            if (selectedAuth != null)
                scsAuthChooserController.select(selectedAuth);
        } else if (scsUrl != null) {
            // The text is set before the url button is selected, so its listener sees a non-empty
            // field and keeps the stored URL instead of the template.
            scsUrlField.setText(scsUrl + "");
            urlScsRadioButton.setSelected(true);
        } else {
            // Reached only when neither a URN nor a URL is stored, so auto stays the mode.
            autoScsRadioButton.setSelected(false);
            autoScsRadioButton.setSelected(true); // force changelistener trigger
        }
    }

    @Override
    public boolean check() {
        // Only url mode is validated, on the trimmed text; auth mode with no server chosen still
        // passes.
        if (urlScsRadioButton.isSelected()) {
            String urlTxt = scsUrlField.getText().trim();
            try {
                new URL(urlTxt);
            } catch (MalformedURLException e) {
                JFDialogs.create().owner(root).message("The provided SCS URL is not a valid URL").showError();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean save() {
        // save "use auto selection" preference
        if (autoScsRadioButton.isSelected())
            jFedPreferences.setScs((URL) null);
        // Stores the chooser's current selection, which can be null when no server is chosen.
        if (authScsRadioButton.isSelected()) {
            Server auth = scsAuthChooserController.getSelectedServer();
            jFedPreferences.setScs(auth);
        }
        if (urlScsRadioButton.isSelected()) {
            // The URL is parsed again here, so an invalid URL still shows the error and save
            // returns false.
            String urlTxt = scsUrlField.getText().trim();
            try {
                URL u = new URL(urlTxt);
                jFedPreferences.setScs(u);
            } catch (MalformedURLException e) {
                JFDialogs.create().owner(root).message("The provided SCS URL is not a valid URL").showError();
                return false;
            }
        }

        return true;
    }

}
