/*
 * Shows one scanned testbed in a text area and lets the user save or install that text. The text
 * can take four forms: indented JSON of the testbed, JSON of a one-element list, an authority XML
 * snippet, or an authority XML list. The two XML forms go through convertToSfaAuthority, which
 * maps each service API name of the first server to a ServerType via apiToServerRole. The caller
 * must set the testbed and stage before showing the panel, then read isScanAgain once the stage
 * has closed. save and addToLocalJFed both write whatever the text area currently holds, so the
 * view last selected decides the file contents.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.Gid;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanResultPanelController {

    private static final Logger LOG = LoggerFactory.getLogger(ScanResultPanelController.class);

    @FXML
    private TextArea outputTextArea;

    @FXML
    private Button addButton;


    private final JavaFXLogger logger;
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;
    /**
     * Set by setStage; scan and close only close it when it is non-null.
     */
    private Stage stage;

    // Input
    private Testbed testbed;

    // output
    private boolean scanAgain;


    @Inject
    public ScanResultPanelController(JavaFXLogger logger, GeniUserProvider geniUserProvider, JFedPreferences jFedPreferences) {
        this.logger = logger;
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        // Starts false, so closing the window in any way other than scan makes isScanAgain report
        // false.
        scanAgain = false;
    }


    @FXML // This method is called by the FXMLLoader when initialization is complete
    private void initialize() {
    }

    /**
     * Serializes the single testbed object as indented JSON with Dropwizard's preconfigured
     * Jackson mapper. This is the only view that makes addButton visible; every other view hides
     * it, so adding to local jFed always writes this snippet text.
     */
    public void showJsonSnippet() {
        assert (outputTextArea != null);

        if (testbed != null) {
            ObjectMapper MAPPER = Jackson.newObjectMapper();
            String testbedJson = null;
            try {
                testbedJson = MAPPER
                        .writer()
                        .with(SerializationFeature.INDENT_OUTPUT)
                        .writeValueAsString(testbed);
            } catch (JsonProcessingException e) {
                // A serialization failure becomes the displayed text instead of an exception,
                // combining Jackson's message, original message and location.
                testbedJson = "Error serializing to JSON:\n" + e.getMessage() + " (" + e.getOriginalMessage() + ") @ " + e.getLocation();
            }
            outputTextArea.setText(testbedJson);
        } else {
            outputTextArea.setText("No testbed");
        }
        addButton.setVisible(true);
    }

    /**
     * Same as showJsonSnippet, but the testbed is wrapped in a one-element list, so the output is
     * a JSON array.
     */
    public void showJsonStandalone() {
        assert (outputTextArea != null);

        if (testbed != null) {
            ObjectMapper MAPPER = Jackson.newObjectMapper();
            String testbedsJson = null;
            try {
                testbedsJson = MAPPER
                        .writer()
                        .with(SerializationFeature.INDENT_OUTPUT)
                        .writeValueAsString(Arrays.asList(testbed));
            } catch (JsonProcessingException e) {
                testbedsJson = "Error serializing to JSON:\n" + e.getMessage() + " (" + e.getOriginalMessage() + ") @ " + e.getLocation();
            }
            outputTextArea.setText(testbedsJson);
        } else {
            outputTextArea.setText("No testbed");
        }
        addButton.setVisible(false);
    }


    /**
     * Pairs the role derived from the API name with the service's API version exactly as given.
     */
    public static ServerType getServiceServerType(Service service) {
        ServerType.GeniServerRole role = apiToServerRole(service.getApi());
        return new ServerType(role, service.getApiVersion());
    }

    /**
     * Lowercases the name and strips every character that is not a letter or digit before
     * matching. For example "GENI-SA", "geni_sa" and "Geni SA" all normalize to "genisa" and map
     * to GENI_CH_SA. Any name with no match throws IllegalArgumentException showing both the raw
     * and the normalized form.
     */
    public static ServerType.GeniServerRole apiToServerRole(String api) {
        assert (api != null);
        assert (!api.isEmpty());

        String normalized = api.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
        assert (!normalized.isEmpty());

        if (normalized.equals("am"))
            return ServerType.GeniServerRole.AM;
        if (normalized.equals("scs"))
            return ServerType.GeniServerRole.SCS;

        // The prefix groups only narrow the checks. A name such as "genifoo" matches none inside
        // its group, falls through to the later checks, and ends in the exception.
        if (normalized.startsWith("geni")) {
            if (normalized.equals("geniam"))
                return ServerType.GeniServerRole.AM;
            if (normalized.equals("genisa"))
                return ServerType.GeniServerRole.GENI_CH_SA;
            if (normalized.equals("genima"))
                return ServerType.GeniServerRole.GENI_CH_MA;
            if (normalized.equals("genich"))
                return ServerType.GeniServerRole.GENI_CH;
            if (normalized.equals("geniscs"))
                return ServerType.GeniServerRole.SCS;
        }
        if (normalized.startsWith("protogeni")) {
            if (normalized.equals("protogenisa"))
                return ServerType.GeniServerRole.PROTOGENI_SA;
            if (normalized.equals("protogenich"))
                return ServerType.GeniServerRole.PROTOGENI_CH;
        }
        if (normalized.startsWith("fed4fire")) {
            if (normalized.equals("fed4firefedmon"))
                return ServerType.GeniServerRole.Fedmon;
            if (normalized.equals("fed4firereputationservice"))
                return ServerType.GeniServerRole.REPUTATION_SERVICE;
        }

        if (normalized.equals("reservationcalendarpage"))
            return ServerType.GeniServerRole.ReservationCalendarPage;
        if (normalized.equals("slacollector"))
            return ServerType.GeniServerRole.SLA_COLLECTOR;
        // Both "bonfireocci" and "occi" map to OCCI, and "planetlabsr" below is an alias for the
        // slice registry.
        if (normalized.equals("bonfireocci"))
            return ServerType.GeniServerRole.OCCI;
        if (normalized.equals("occi"))
            return ServerType.GeniServerRole.OCCI;
        if (normalized.equals("gts"))
            return ServerType.GeniServerRole.GTS_REST;

        if (normalized.startsWith("planetlab")) {
            if (normalized.equals("planetlabsliceregistry"))
                return ServerType.GeniServerRole.PlanetLabSliceRegistry;
            if (normalized.equals("planetlabsr"))
                return ServerType.GeniServerRole.PlanetLabSliceRegistry;
        }

        throw new IllegalArgumentException("Invalid server role: \"" + api + "\"  (normalized=" + normalized + ")");
    }

    /**
     * Builds an authority from the first server only: the location, type and services come from
     * getServers().get(0), and the URN and long name come from the testbed. Each service adds one
     * URL keyed by its ServerType, so two services with the same type overwrite each other and the
     * last one wins. The method returns null instead of throwing for an unknown API, a missing or
     * malformed URL, or a JFedException. Proxies and gid are always passed as null.
     */
    public static LegacySfaAuthority convertToSfaAuthority(Testbed testbed) {
        String urnString = testbed.getDefaultComponentManagerUrn();
        String hrn = testbed.getLongName();
        Location loc = testbed.getServers().get(0).getLocation();
        // Copies country, latitude and longitude; a server without a location gives a null
        // location.
        LegacySfaAuthority.Location location = (loc == null) ? null : new LegacySfaAuthority.Location(loc.getCountry(), loc.getLatitude(), loc.getLongitude());
        List<LegacySfaAuthority.ProxyInfo> proxies = null;
        Gid gid = null;
        String type = testbed.getServers().get(0).getServerType();
        Map<ServerType, URL> urls = new HashMap<>();
        try {
            for (Service service : testbed.getServers().get(0).getServices()) {
                ServerType serverType;
                try {
                    serverType = getServiceServerType(service);
                } catch (IllegalArgumentException e) {
                    serverType = null;
                }
                if (serverType == null) {
                    LOG.error("Could not find ServerType matching \"" + service.getApi() + "\" for uri " + service.getUri());
                    return null;
                }
                if (service.getUrl() == null) {
                    LOG.error("Service with api \"" + service.getApi() + "\" has no url");
                    return null;
                }
                // A malformed URL throws MalformedURLException, which is caught below and makes
                // the whole conversion return null.
                urls.put(serverType, new URL(service.getUrl()));
            }


            // Reached only when every service mapped to a type and had a valid URL.
            return new LegacySfaAuthority(urnString, hrn, location, urls, proxies, gid, type);
        } catch (JFedException e) {
            LOG.warn("Failed to convert testbed to SfaAuthority", e);
            return null;
        } catch (MalformedURLException e) {
            LOG.warn("Failed to convert testbed to SfaAuthority due to URL problem", e);
            return null;
        }
    }

    /**
     * Separates "No authority" (no testbed set) from "Error converting authority" (conversion
     * returned null).
     */
    public void showXmlSnippet() {
        assert (outputTextArea != null);

        if (testbed != null) {
            LegacySfaAuthority authority = convertToSfaAuthority(testbed);
            if (authority == null) {
                outputTextArea.setText("Error converting authority");
            } else {
                outputTextArea.setText(authority.toXmlString(true, true));
            }
        } else {
            outputTextArea.setText("No authority");
        }
        addButton.setVisible(false);
    }

    /**
     * Wraps the single authority in a list and renders it through LegacyStoredAuthorityList.toXml.
     */
    public void showXmlStandalone() {
        assert (outputTextArea != null);

        if (testbed != null) {
            LegacySfaAuthority authority = convertToSfaAuthority(testbed);
            if (authority == null) {
                outputTextArea.setText("Error converting authority");
            } else {
                outputTextArea.setText(LegacyStoredAuthorityList.toXml(Arrays.asList(authority), false, false));
            }
        } else {
            outputTextArea.setText("No authority");
        }
        addButton.setVisible(false);
    }


    /**
     * Suggests new_authority.xml in the user's home directory whichever view is shown, and writes
     * the current text area contents. The dialog is opened without an owner window.
     */
    public void save() {
        FileChooser fc = new FileChooser();
        if (System.getProperty("user.home") != null)
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        fc.setInitialFileName("new_authority.xml");

        File file = fc.showSaveDialog(null);
        // showSaveDialog returns null when the dialog is dismissed.
        if (file == null) // user cancelled
            return;

        IOUtils.stringToFile(file, outputTextArea.getText());
    }

    /**
     * Only valid while the panel is attached to a scene in a window.
     */
    private Window getOwner() {
        return addButton.getScene().getWindow();
    }

    /**
     * Chooses the file name from the first server, trying in order: its URN top-level domain, the
     * top-level authority of its default component manager URN, the host of its base URL, then the
     * first service's URN authority and the first service's URL host. Dots become underscores, so
     * host "example.org" gives "example_org.json", and if every step fails the name is
     * "newserver.json". Needs a non-null testbed with at least one server.
     */
    public void addToLocalJFed() {
        File dir = JFedTestbedInfoSource.getExtraTestbedsDir();
        // assume only 1 server per testbed

        String baseName;

        final Server server = testbed.getServers().get(0);
        baseName = server.getUrnTld(); // for new format
        if (baseName == null)
            baseName = server.getDefaultComponentManagerAsGeniUrn() == null ? null : server.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority_withoutSubAuth();
        if (baseName == null)
            try {
                baseName = server.getBaseUrl() == null ? null : new URL(server.getBaseUrl()).getHost();
            } catch (MalformedURLException e) {
                // A bad URL is only logged, so the next fallback is still tried.
                LOG.warn("error is Server baseUrl", e);
            }
        if (server.getServices() != null && !server.getServices().isEmpty()) {
            if (baseName == null)
                try {
                    baseName = server.getServices().get(0).getUrn() == null ? null : new GeniUrn(server.getServices().get(0).getUrn()).getEncodedTopLevelAuthority_withoutSubAuth();
                } catch (GeniUrn.GeniUrnParseException e) {
                    LOG.warn("error is Server service 0 urn", e);
                }
            if (baseName == null)
                try {
                    baseName = server.getServices().get(0).getUrl() == null ? null : new URL(server.getServices().get(0).getUrl()).getHost();
                } catch (MalformedURLException e) {
                    LOG.warn("error is Server service 0 url", e);
                }
        }

        // Pattern.quote is needed because replaceAll takes a regex, in which an unquoted "." would
        // match every character.
        String name = (baseName == null) ? "newserver" : baseName.replaceAll(Pattern.quote("."), "_");


        File file = new File(dir, name + ".json");

        if (file.exists()) {
            Optional<ButtonType> reply = JFDialogs.create()
                    .owner(getOwner())
                    .message("Overwrite existing \"" + file.getAbsolutePath() + "\"?")
                    .masthead("File exists")
                    .showConfirm();

            // Anything other than an explicit YES, including dismissing the dialog, cancels
            // without writing.
            if (!reply.isPresent() || reply.get() != ButtonType.YES)
                return;
        }


        try {
            // mkdir creates only the final directory level, not any missing parents.
            if (!dir.exists()) dir.mkdir();
            IOUtils.stringToFile(file, outputTextArea.getText());
            System.out.println("Wrote testbed to jFed: " + file.getAbsolutePath());
            LOG.debug("Wrote testbed to jFed: " + file.getAbsolutePath());
            JFDialogs.create()
                    .owner(getOwner())
                    .message("The Authority XML has been successfully stored to the jFed \"extra authorities dir\".\nFilename: " + file.getAbsolutePath())
                    .masthead("Successfully stored info")
                    .showInformation();
        } catch (Exception | AssertionError t) {
            // AssertionError is caught alongside exceptions, so a failed assertion during the
            // write also ends in the error dialog.
            LOG.error("Error writing \"" + file.getAbsolutePath() + "\"", t);
            JFDialogs.create()
                    .owner(getOwner())
                    .message("Error writing \"" + file.getAbsolutePath() + "\": " + t.getMessage())
                    .masthead("Error writing file")
                    .showError();
        }
    }

    /**
     * Sets the flag before closing, so the caller's showAndWait returns with isScanAgain already
     * true.
     */
    public void scan() {
        // output
        scanAgain = true;
        if (stage != null) {
            stage.close();
        }
    }

    public void close() {
        scanAgain = false;
        if (stage != null) {
            stage.close();
        }
    }

    public void setTestbed(Testbed testbed) {
        this.testbed = testbed;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Only meaningful after the stage has closed.
     */
    public boolean isScanAgain() {
        return scanAgain;
    }

}
