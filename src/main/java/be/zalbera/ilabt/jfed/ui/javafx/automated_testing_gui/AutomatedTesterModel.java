/*
 * Keeps the automated tester's chosen test class, test group, server and raw-view flag in step
 * with a properties file in the user's preferences. The constructor hooks a listener that calls
 * autoSave onto each of the four UI selections. Autosave stays off until restore has run, so
 * nothing is written before the saved state is loaded. restore and save share one lazily loaded
 * PropertiesConfiguration, and save copies the current selections into it before writing it to
 * disk. The other accessors just forward to the wrapped selection models, server chooser and
 * boolean property.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.ui.javafx.choosers.ServerChooser;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.control.SelectionModel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomatedTesterModel {
    private static final Logger LOG = LoggerFactory.getLogger(AutomatedTesterModel.class);

    @Nonnull
    private final SelectionModel<String> classNameSelectionModel;

    @Nonnull
    private final SelectionModel<String> testGroupSelectionModel;

    @Nonnull
    private final ServerChooser serverChooser;

    @Nonnull
    private final BooleanProperty showRawModel;

    /**
     * May be null when the preferences file could not be created; then no configuration is ever
     * loaded and both restore and save return without doing anything.
     */
    @Nullable
    private final File propertiesFile;

    /**
     * Starts false and only becomes true at the end of restore; while false, listener-driven
     * autoSave calls are ignored, though an explicit save still writes.
     */
    private boolean autosaveEnabled = false;

    /**
     * Shared by restore and save so both work on one in-memory configuration; stays null after a
     * failed load, so the next call tries the file again.
     */
    private PropertiesConfiguration cachedConf = null;

    public AutomatedTesterModel(@Nonnull SelectionModel<String> classNameSelectionModel,
                                @Nonnull SelectionModel<String> testGroupSelectionModel,
                                @Nonnull ServerChooser serverChooser,
                                @Nonnull BooleanProperty showRawModel) {
        autosaveEnabled = false;
        this.classNameSelectionModel = classNameSelectionModel;
        this.testGroupSelectionModel = testGroupSelectionModel;
        this.serverChooser = serverChooser;
        this.showRawModel = showRawModel;

        // These listeners save on every change, including changes made by restore's own select
        // calls.
        classNameSelectionModel.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            autoSave();
        });
        testGroupSelectionModel.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            autoSave();
        });
        serverChooser.selectedAuthorityProperty().addListener((observable, oldValue, newValue) -> {
            autoSave();
        });
        showRawModel.addListener((observable, oldValue, newValue) -> {
            autoSave();
        });
        propertiesFile = JFedUtils.createPreferencesFile("automated-tester.properties");
    }

    private PropertiesConfiguration getPropertiesConfiguration() {
        if (cachedConf != null)
            return cachedConf;
        if (propertiesFile == null) {
            System.err.println("Cannot load AutomatedTester properties");
            return null;
        }
        PropertiesConfiguration conf;
        try {
            conf = new PropertiesConfiguration(propertiesFile);
        } catch (ConfigurationException e) {
            System.err.println("Cannot restore AutomatedTester properties: " + e.getMessage());
            LOG.error("Error restoring AutomatedTester config", e);
            return null;
        }
        // With this off, lookups of absent keys return the supplied default (null or false in
        // restore) instead of throwing.
        conf.setThrowExceptionOnMissing(false);
        cachedConf = conf;
        return conf;
    }

    public void restore() {
        // Switched off because each select below fires a listener, and a save then would write
        // current selections into the cached configuration, overwriting keys such as class_name
        // before they are read.
        autosaveEnabled = false;

        PropertiesConfiguration conf = getPropertiesConfiguration();
        if (conf == null)
            return;

        // A missing server_id leaves the current server untouched, while a missing class_name or
        // test_group clears that selection. Example: a file with server_id=5 and no class_name
        // selects server 5 and clears the class name.
        Integer serverId = conf.getInteger("server_id", null);
        if (serverId != null)
            serverChooser.select(serverId);

        String className = conf.getString("class_name", null);
        if (className == null)
            classNameSelectionModel.clearSelection();
        else
            classNameSelectionModel.select(className);

        String testGroup = conf.getString("test_group", null);
        if (testGroup == null)
            testGroupSelectionModel.clearSelection();
        else
            testGroupSelectionModel.select(testGroup);

        boolean showRaw = conf.getBoolean("show_raw", false);
        showRawModel.setValue(showRaw);

        autosaveEnabled = true;
    }

    /**
     * Called by every selection listener; it has an effect only once restore has completed.
     */
    public void autoSave() {
        if (autosaveEnabled)
            save();
    }

    public void save() {
        PropertiesConfiguration conf = getPropertiesConfiguration();
        if (conf == null)
            return;

        // Empty selections remove their key, so a later restore clears that selection instead of
        // reselecting an old value.
        if (classNameSelectionModel.isEmpty())
            conf.clearProperty("class_name");
        else
            conf.setProperty("class_name", classNameSelectionModel.getSelectedItem());

        if (testGroupSelectionModel.isEmpty())
            conf.clearProperty("test_group");
        else
            conf.setProperty("test_group", testGroupSelectionModel.getSelectedItem());

        if (serverChooser.getSelectedServer() == null)
            conf.clearProperty("server_id");
        else
            conf.setProperty("server_id", serverChooser.getSelectedServer().getId());

        // show_raw is written on every save, since a boolean has no empty state; absent it
        // restores as false.
        conf.setProperty("show_raw", showRawModel.get());

        try {
            // A failed write is only reported and logged; the cached configuration keeps the new
            // values and is written again on the next save.
            conf.save();
        } catch (ConfigurationException e) {
            System.err.println("Cannot saving AutomatedTester properties: " + e.getMessage());
            LOG.error("Error saving AutomatedTester config", e);
        }
    }


    public String getSelectedClassName() {
        return classNameSelectionModel.selectedItemProperty().get();
    }

    public ReadOnlyObjectProperty<String> selectedClassNameProperty() {
        return classNameSelectionModel.selectedItemProperty();
    }

    public void setSelectedClassName(String selectedClassName) {
        classNameSelectionModel.select(selectedClassName);
    }

    public String getSelectedTestGroup() {
        return testGroupSelectionModel.selectedItemProperty().get();
    }

    public ReadOnlyObjectProperty<String> selectedTestGroupProperty() {
        return testGroupSelectionModel.selectedItemProperty();
    }

    public void setSelectedTestGroup(String selectedTestGroup) {
        testGroupSelectionModel.select(selectedTestGroup);
    }

    public Server getSelectedServer() {
        return serverChooser.selectedAuthorityProperty().get();
    }

    public Integer getSelectedServerId() {
        Server res = getSelectedServer();
        if (res == null)
            return null;
        return res.getId();
    }

    public ReadOnlyObjectProperty<Server> selectedSelectedServerProperty() {
        return serverChooser.selectedAuthorityProperty();
    }

    public void setSelectedServer(Server server) {
        serverChooser.select(server);
    }

    public void setSelectedServer(int serverId) {
        serverChooser.select(serverId);
    }

    @Nonnull
    public boolean isShowRawModel() {
        return showRawModel.get();
    }

    @Nonnull
    public BooleanProperty showRawModelProperty() {
        return showRawModel;
    }

    /**
     * Setting the property fires its listener, so after restore the flipped value is autosaved.
     */
    public boolean toggleShowRaw() {
        boolean newValue = !showRawModel.get();
        showRawModel.setValue(newValue);
        return newValue;
    }
}
