/*
 * Wraps an ExperimentViewController in a closable main-window tab titled with the experiment's
 * name. The constructor applies the current state style, listens to experimentStateProperty so the
 * style follows later changes, and switches the view to its model view. Closing the tab removes
 * that listener and drops the view from the shared map. Ribbon tabs come from the shared
 * SliceRibbonTabs and the status comes from the view controller. TabStyle maps each
 * ExperimentState to at most one style class.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.RibbonEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.StatusEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableMap;
import javafx.scene.control.Tab;

/**
 * Tab of the main window holding the view of one running experiment. Closing it drops the view from the map of open
 * experiment views (the experiment itself keeps running). Its ribbon tabs are the shared slice ribbon tabs; its
 * style follows the experiment's state.
 */
public class ExperimentViewControllerTab extends Tab implements RibbonEnabled, StatusEnabled {
    private final ExperimentViewController experimentViewController;
    private final SliceRibbonTabs sliceRibbonTabs;

    public ExperimentViewControllerTab(ExperimentViewController experimentViewController,
                                       ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers,
                                       SliceRibbonTabs sliceRibbonTabs) {
        // The view controller is the tab's content, and its experiment's name is the title.
        super(experimentViewController.getExperiment().getName(), experimentViewController);
        this.experimentViewController = experimentViewController;
        this.sliceRibbonTabs = sliceRibbonTabs;
        setClosable(true);
        // The style change is posted with Platform.runLater, so the tab's style classes are
        // changed on the FX application thread whichever thread changes the state. The listener is
        // kept in a variable so the close handler can remove this same instance.
        ChangeListener<ExperimentState> stateListener = (obs, o, n) ->
                Platform.runLater(() -> TabStyle.updateTabStyle(this, n));
        setOnClosed(event -> {
            experimentViewController.getExperiment().experimentStateProperty().removeListener(stateListener);
            // Removing through values() drops the entry whose value is this view controller,
            // without needing its GeniUrn key.
            experimentViewControllers.values().remove(experimentViewController);
        });

        // The current state is applied once before the listener is added, because the listener
        // fires only on later changes.
        TabStyle.updateTabStyle(this, experimentViewController.getExperiment().getExperimentState());
        experimentViewController.getExperiment().experimentStateProperty().addListener(stateListener);
        experimentViewController.switchToModelView();
    }

    public ExperimentViewController getExperimentViewController() {
        return experimentViewController;
    }

    @Override
    public List<? extends RibbonTab> getRibbonTabs() {
        return sliceRibbonTabs.getRibbonTabs();
    }

    @Override
    public RibbonTab getInitialTabToActivate() {
        return sliceRibbonTabs.getTopologyViewerRibbonTab();
    }

    @Override
    public ObservableStringValue statusProperty() {
        return experimentViewController.statusProperty();
    }

    /** Colours a tab after the state of its experiment: one of the style classes below at a time. */
    public static final class TabStyle {
        public static final String BUSY = "experiment-busy";
        public static final String READY = "experiment-ready";
        public static final String FAILED = "experiment-failed";
        public static final String ENDED = "experiment-ended";
        /**
         * Lists every class updateTabStyle can set, so all of them can be removed before the new
         * one is added.
         */
        private static final String[] ALL = {BUSY, READY, FAILED, ENDED};

        private TabStyle() { }

        public static void updateTabStyle(Tab tab, ExperimentState state) {
            // Clearing all four first keeps at most one state class on the tab. For example, a tab
            // going from READY to FAILED loses experiment-ready and gains experiment-failed.
            tab.getStyleClass().removeAll(ALL);
            String style = styleOf(state);
            if (style != null)
                tab.getStyleClass().add(style);
        }

        /**
         * READY and RESTORED both give experiment-ready. Null, UNKNOWN and PENDING give null,
         * which leaves the tab with no state class at all. Any state not named in the switch falls
         * to default and counts as busy.
         */
        static String styleOf(ExperimentState state) {
            if (state == null)
                return null;
            switch (state) {
                case READY:
                case RESTORED:
                    return READY;
                case FAILING:
                case FAILED:
                case TIMEOUT_WAITING:
                    return FAILED;
                case EXPIRED:
                case EMPTY:
                case EXPIRED_OR_EMPTY:
                case DELETING:
                    return ENDED;
                case UNKNOWN:
                case PENDING:
                    return null;
                default:
                    return BUSY;
            }
        }
    }
}
