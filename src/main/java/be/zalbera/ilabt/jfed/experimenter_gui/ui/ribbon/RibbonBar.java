/*
 * Tab pane for ribbon tabs that keeps the scene's accelerator map in step with the ribbon buttons
 * in its tabs. Each button with an accelerator is put in the map with the button itself as the
 * Runnable to run. Buttons not flagged only-when-visible are registered for every tab in the bar;
 * flagged ones only for the selected tab. Once the scene is available, the current tabs and
 * selection are registered first, then listeners on the tab list and the selection keep the map
 * current.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RibbonBar extends TabPane {
    private static final Logger LOG = LoggerFactory.getLogger(RibbonBar.class);

    /**
     * Resolved relative to this class when the constructor adds it to the pane's stylesheets.
     */
    public static final String STYLESHEET_URL = "ribbon.css";
    private static final String RIBBON_STYLE = "ribbon-tabpane";

    public RibbonBar() {
        getStylesheets().add(getClass().getResource(STYLESHEET_URL).toExternalForm());
        getStyleClass().add(RIBBON_STYLE);

        // The accelerators are registered in the scene, so wait until the scene is set.
        new ExecuteOnNotNull<Scene>(sceneProperty()) {
            @Override
            public void run() {
                // Register the accelerators of all tabs that are always active
                for (Tab tab : getTabs()) {
                    // Asserts act only with assertions enabled; otherwise a tab of another type
                    // fails at the cast with a ClassCastException.
                    assert tab instanceof RibbonTab;
                    registerAcceleratorsOfRibbonTab((RibbonTab)tab, false);
                }

                // Add listeners to register and unregister accelerators when tabs are added and removed.
                getTabs().addListener((ListChangeListener<Tab>) change -> {
                    while (change.next()) {
                        if (change.wasAdded()) {
                            for (Tab tab : change.getAddedSubList()) {
                                assert tab instanceof RibbonTab;
                                registerAcceleratorsOfRibbonTab((RibbonTab)tab, false);
                            }
                        }
                        if (change.wasRemoved()) {
                            for (Tab tab : change.getRemoved()) {
                                assert tab instanceof RibbonTab;
                                unregisterAcceleratorsOfRibbonTab((RibbonTab)tab, false);
                            }
                        }
                    }
                });

                // Find the selected tab at startup and register its accelerators only-when-visible
                if (getSelectionModel().getSelectedItem() != null) {
                    assert getSelectionModel().getSelectedItem() instanceof RibbonTab;
                    registerAcceleratorsOfRibbonTab((RibbonTab)getSelectionModel().getSelectedItem(), true);
                }

                // Add a listener to register and unregister the only-when-visible accelerators when the selected tab is changed
                getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    // The old tab's entries are removed before the new tab's are added, so a
                    // combination used in both tabs ends up mapped to the new tab's button.
                    if (oldValue != null) {
                        assert oldValue instanceof RibbonTab;
                        unregisterAcceleratorsOfRibbonTab((RibbonTab)oldValue, true);
                    }
                    if (newValue != null) {
                        assert newValue instanceof RibbonTab;
                        registerAcceleratorsOfRibbonTab((RibbonTab)newValue, true);
                    }
                });
            }
        };
    }

    /**
     * Walks each group's button children and skips non-RibbonButton nodes and buttons without an
     * accelerator. It keeps only buttons whose only-when-visible flag equals the argument, so the
     * two kinds are handled by separate calls.
     */
    private void registerAcceleratorsOfRibbonTab(RibbonTab ribbonTab, boolean onlyWhenVisible) {
        for (Node node : ribbonTab.getGroups()) {
            assert node instanceof RibbonComponentGroup;
            RibbonComponentGroup ribbonComponentGroup = (RibbonComponentGroup) node;

            ribbonComponentGroup.getButtonChildren().stream()
                    .filter(buttonNode -> buttonNode instanceof RibbonButton)
                    .map(buttonNode -> (RibbonButton)buttonNode)
                    .filter(rb -> rb.getAccelerator() != null)
                    .filter(rb -> rb.getAcceleratorOnlyWhenVisible() == onlyWhenVisible)
                    .forEach(rb -> {
                        if (getScene().getAccelerators().containsKey(rb.getAccelerator())) {
                            // A duplicate is only logged. The put below replaces the earlier
                            // entry, so the button registered last wins.
                            LOG.warn("Accelerator {} is already defined in scene!", rb.getAccelerator());
                        }
                        getScene().getAccelerators().put(rb.getAccelerator(), rb);
                    });
        }
    }

    /**
     * Mirror of registration, using the same filters so it removes exactly the entries the
     * matching register call added.
     */
    private void unregisterAcceleratorsOfRibbonTab(RibbonTab ribbonTab, boolean onlyWhenVisible) {
        for (Node node : ribbonTab.getGroups()) {
            assert node instanceof RibbonComponentGroup;
            RibbonComponentGroup ribbonComponentGroup = (RibbonComponentGroup) node;

            ribbonComponentGroup.getButtonChildren().stream()
                    .filter(buttonNode -> buttonNode instanceof RibbonButton)
                    .map(buttonNode -> (RibbonButton)buttonNode)
                    .filter(rb -> rb.getAccelerator() != null)
                    .filter(rb -> rb.getAcceleratorOnlyWhenVisible() == onlyWhenVisible)
                    .forEach(rb -> {
                        assert getScene().getAccelerators().get(rb.getAccelerator()) == rb;
                        // Removes the key whatever button it maps to. If two buttons share a
                        // combination, removing either one drops the mapping for both.
                        getScene().getAccelerators().remove(rb.getAccelerator());
                    });
        }
    }
}
