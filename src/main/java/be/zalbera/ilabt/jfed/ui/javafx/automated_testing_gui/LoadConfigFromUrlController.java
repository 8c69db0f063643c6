/*
 * Backs the load-from-URL dialog. fetch reads a Fedmon URL from the text field and extracts a test
 * instance id from its path. It then fetches that test instance and its test definition through
 * the web API client and turns them into a LoadConfigFromUrlDialogResult holding test class,
 * group, JSON config and server id. Each fetch refills the labels from that result, shows "*none*"
 * when the path holds no id, and sets every label to "*error*" on a malformed URL or web API
 * failure. getConfig hands the last result to the dialog's result converter.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.fedmon.util.TiParamExpander;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadConfigFromUrlController {
    private static final Logger LOG = LoggerFactory.getLogger(LoadConfigFromUrlDialog.class);
    /**
     * Shared across calls; getConfigFromTestInstance enables indented output on this same mapper,
     * and since enable returns the mapper itself the setting stays on.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private FedmonWebApiClient fedmonWebApiClient;

    @FXML
    private VBox root;

    @FXML
    public TextField urlField;

    @FXML
    public Label errorInfoText;

    @FXML
    public Label tiIdText;

    @FXML
    public Label tdIdText;

    @FXML
    public Label testClassText;

    @FXML
    public Label serverIdText;

    @FXML
    public Label testGroupText;

    @FXML
    public Label configText;

    /**
     * Result of the most recent fetch; null before any fetch, after an error, or when the instance
     * maps to no runnable test.
     */
    private LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult currentConfig;


    @Inject
    public LoadConfigFromUrlController(FedmonWebApiClient fedmonWebApiClient) {
        this.fedmonWebApiClient = fedmonWebApiClient;
    }

    @FXML
    public void initialize() {

    }

    @Nullable
    private Integer parseInstanceID(@Nonnull URL url) {
        // Only the URL path is inspected; host and query are ignored. "/testinstance/42" gives 42
        // and "history/7" gives 7. "/testinstance/42/" or "/testinstance/abc" gives null because
        // both patterns are anchored. A digit run beyond int range makes parseInt throw
        // NumberFormatException, which propagates out of fetch.
        String path = url.getPath();
        Pattern tiPattern = Pattern.compile("^/?testinstance/([0-9]+)$");
        Matcher tiMatcher = tiPattern.matcher(path);
        if (tiMatcher.matches()) {
            return Integer.parseInt(tiMatcher.group(1));
        }

        Pattern histPattern = Pattern.compile("^/?history/([0-9]+)$");
        Matcher histMatcher = histPattern.matcher(path);
        if (histMatcher.matches())
            return Integer.parseInt(histMatcher.group(1));
        return null;
    }

    public LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult getConfigFromTestInstance(@Nonnull TestInstance testInstance,
                                                                                           @Nonnull TestDefinition testDefinition) {
        // The server id comes from the instance whatever the type, but only reaches the caller
        // when a result is built below.
        Integer serverId = testInstance.getServerIdParameter();
        boolean unsupportedTest;
        String testClassName = null;
        String testGroup = null;
        String config = null;
        LOG.debug("getConfigFromTestInstance serverId=" + serverId);
        switch (testDefinition.getType()) {
            // Known definition types that the tester GUI cannot run; they all end in a null
            // result.
            case "ping":
            case "aggregatetestbedstatus":
            case "resourcestotests":
            case "replayandsummarize":
            case "parallelstitch":
            case "listresources":
            case "selftest":
                unsupportedTest = true;
                break;
            case "automatedtestertestcall":
                unsupportedTest = false;
                testClassName = testInstance.getStringParameterOrDefault("test_class", testDefinition);
                testGroup = testInstance.getStringParameterOrDefault("test_group", testDefinition);
                testInstance.getStringParameterOrDefault("context-file", testDefinition);
                break;
            case "automatedtester2testcall":
            case "automatedtesterespectestcall":
                unsupportedTest = false;
                testClassName = testInstance.getStringParameterOrDefault("test_class", testDefinition);
                testGroup = testInstance.getStringParameterOrDefault("test_group", testDefinition);

                // For these types the config must be a JSON object. It is expanded against the
                // test instance's parameters and pretty-printed. A non-object value throws a
                // RuntimeException that fetch does not catch. A serialization failure leaves
                // config null while class and group are still returned.
                Object at2config = testInstance.getParameterOrDefault("automated_tester_config", testDefinition);
                if (at2config != null) {
                    if (!(at2config instanceof Map))
                        throw new RuntimeException("Non Map configuration specified in automated_tester_config (must be json object)");
                    Map<?, ?> at2configMap = (Map<?, ?>) at2config;
                    at2configMap = TiParamExpander.expandTiParameters(at2configMap, testInstance);

                    try {
                        config = MAPPER.enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(at2configMap);
                    } catch (JsonProcessingException e) {
                        LOG.error("Failed to convert config to JSON", e);
                        config = null;
                    }
                } else
                    config = null;
                break;

            // Unknown types are logged and then treated like the unsupported ones.
            default:
                LOG.warn("Unmapped TestDefinition: " + testInstance.getTestDefinitionId());
                unsupportedTest = true;
                break;
        }

        LOG.debug("Looking up testDefinition " + testInstance.getTestDefinitionId() + " of type " + testDefinition.getType() + " unsupportedTest="+ unsupportedTest +
                " testClassName=" + testClassName +
                " testGroup=" + testGroup +
                " config=" + config );

        if (unsupportedTest) {
            LOG.info("The TestDefinition does not match a test that the automated tester GUI can run: " + testInstance.getTestDefinitionId());
            return null;
        }

        // A supported type whose test_class resolves to null also yields null.
        if (testClassName != null) {
            return new LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult(testClassName, testGroup, config, serverId);
        }

        return null;
    }

    public void fetch() {
        boolean error = false;
        try {
            // Reset before parsing so that a failed fetch never keeps the previous result or an
            // old error message visible.
            errorInfoText.setVisible(false);
            currentConfig = null;
            URL url = new URL(urlField.getText());
            Integer testInstanceId = parseInstanceID(url);
            if (testInstanceId != null) {
                // The bare id is shown first and replaced by id plus instance name once the
                // instance has been fetched.
                tiIdText.setText("" + testInstanceId);

                TestInstance testInstance = fedmonWebApiClient.get(TestInstance.class, testInstanceId).get();
                // The definition is looked up by the id stored in the instance, so this request
                // depends on the first one.
                TestDefinition testDefinition = fedmonWebApiClient.get(TestDefinition.class, testInstance.getTestDefinitionId()).get();

                tiIdText.setText(testInstanceId + " (" + testInstance.getName() + ")");
                tdIdText.setText(testDefinition.getId());

                currentConfig = getConfigFromTestInstance(testInstance, testDefinition);
            } else {
                // A URL whose path matches neither pattern is not an error: both id labels show
                // "*none*", the rest are blanked and no config is kept.
                tiIdText.setText("*none*");
                tdIdText.setText("*none*");

                currentConfig = null;
            }

            if (currentConfig != null && currentConfig.getTestClassName() != null)
                testClassText.setText(currentConfig.getTestClassName());
            else
                testClassText.setText("");

            if (currentConfig != null && currentConfig.getTestGroup() != null)
                testGroupText.setText(currentConfig.getTestGroup());
            else
                testGroupText.setText("");

            if (currentConfig != null && currentConfig.getConfig() != null)
                configText.setText(currentConfig.getConfig());
            else
                configText.setText("");

            if (currentConfig != null && currentConfig.getServerId() != null)
                serverIdText.setText("" + currentConfig.getServerId());
            else
                serverIdText.setText("");

        } catch (MalformedURLException e) {
            LOG.debug("Malformed URL in LoadConfigFromUrlController: \"" + urlField.getText() + "\": " + e.getMessage());
            errorInfoText.setText("Malformed URL: " + e.getMessage());
            error = true;
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            LOG.debug("Failure when contacting web API.", e);
            errorInfoText.setText("Failure when contacting web API: " + e.getMessage());
            error = true;
        }
        // Handled after both catch blocks, so either failure leaves the same state: no config and
        // every label set to "*error*".
        if (error) {
            currentConfig = null;
            errorInfoText.setVisible(true);
            tiIdText.setText("*error*");
            tdIdText.setText("*error*");
            testClassText.setText("*error*");
            testGroupText.setText("*error*");
            configText.setText("*error*");
            serverIdText.setText("*error*");
        }
    }

    @Nullable
    public LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult getConfig() {
        return currentConfig;
    }
}
