/*
 * JavaFX controller for a dialog where the user ticks the testbed servers (authorities) that hold
 * parts of their experiment. Once FXML injection has run, initialize fills the list from the
 * testbed info source, skipping edge VLAN servers. It flags each entry as hidden, visible or
 * recently used from the GUI config and the slice model, sorts the entries and installs a checkbox
 * cell factory that styles them by those flags. Each entry's selection listener keeps a shared
 * counter current, and callers read that counter and getSelectedServers after the dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.StyledCheckBoxListCell;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

@SuppressWarnings("WeakerAccess")
public class SelectAuthoritiesController {
    /**
     * Backing item list of the ListView, filled once in initialize; getSelectedServers reads the
     * selection state straight from these entries.
     */
    private final ObservableList<SelectableAuthority> selectableAuthorities = FXCollections.observableArrayList();
    /**
     * Updated by the entries' selection listeners rather than recounted, so it starts at 0 because
     * every entry begins unselected.
     */
    private final IntegerProperty selectedAuthoritiesCount = new SimpleIntegerProperty();
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig jFedGuiConfig;
    private final SfaModel sfaModel;

    @FXML private VBox root;
    @FXML private Label headerLabel;
    @FXML private ListView<SelectableAuthority> authoritiesListView;
    /**
     * Default header text; because initialize binds it bidirectionally to the label,
     * setHeaderLabelText works both before and after the FXML is loaded.
     */
    private StringProperty headerLabelText = new SimpleStringProperty("Could not automatically detect which authorities are involved. " +
            "Please select the authorities which contain (parts of) your experiment:");

    @Inject
    SelectAuthoritiesController(TestbedInfoSource testbedInfoSource, JFedGuiConfig jFedGuiConfig, SfaModel sfaModel) {
        this.testbedInfoSource = testbedInfoSource;
        this.jFedGuiConfig = jFedGuiConfig;
        this.sfaModel = sfaModel;
    }

    @FXML
    private void initialize() {
        // The label takes this property's current value on binding, so the default or a previously
        // set text shows immediately.
        headerLabel.textProperty().bindBidirectional(headerLabelText);

        // Ids of servers that appear in the visible resources; null ids are dropped so the
        // contains lookups below only match real ids.
        Set<Integer> serverIdInResources = jFedGuiConfig.getAllServersInVisibleResources().stream()
                .map(PrimaryIdObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Set<Integer> hiddenServerIds = jFedGuiConfig.getHiddenServers().stream()
                .map(PrimaryIdObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Any server that hosts a sliver of any slice in the model counts as recently used.
        Set<Integer> recentlyUsedServerIds = sfaModel.getSlices().stream()
                .map(Slice::getSlivers)
                .flatMap(Collection::stream)
                .map(Sliver::getServer)
                .map(PrimaryIdObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Each setter returns the same entry, so the map steps only set flags and their order does
        // not matter. The list is sorted by getSortInt, then by name ignoring case. For example, a
        // recently used but hidden server ranks 0 and comes before a visible, non-hidden server
        // that ranks 1.
        selectableAuthorities.addAll(
                testbedInfoSource.getServers().stream()
                .filter(s -> !s.isEdgeVlan())
                        .map(SelectableAuthority::new)
                .map(sa -> sa.setHidden(hiddenServerIds.contains(sa.getServerId())))
                .map(sa -> sa.setVisible(serverIdInResources.contains(sa.getServerId())))
                .map(sa -> sa.setRecentlyUsed(recentlyUsedServerIds.contains(sa.getServerId())))
                .sorted(Comparator.comparingInt(SelectableAuthority::getSortInt).thenComparing(SelectableAuthority::getServerName,String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList()));

        authoritiesListView.setItems(selectableAuthorities);
        authoritiesListView.setCellFactory(StyledCheckBoxListCell.forListView(
                SelectableAuthority::selectedProperty,
                new StringConverter<SelectableAuthority>() {
                    @Override
                    public String toString(SelectableAuthority selectableAuthority) {
                        // Each cell shows the server's name next to its checkbox.
                        return selectableAuthority.getExactSfaAuthority().getName();
                    }
                    @Override
                    public SelectableAuthority fromString(String s) {
                        // The cells only display names, so this converter gives no way to turn
                        // text back into an entry.
                        return null;
                    }
                },
                new StyledCheckBoxListCell.StyleProvider<SelectableAuthority>() {
                    @Nonnull
                    @Override
                    public List<String> getStyleClasses(SelectableAuthority item) {
                        // Style classes stack, so a recently used hidden server gets both strong
                        // and strike. An entry with no flags set gets the single normal class
                        // instead of an empty list.
                        List<String> res = new ArrayList<>();
                        if (item.isRecentlyUsed())
                            res.add("styled-checkbox-listcell-strong");
                        if (item.isHidden())
                            res.add("styled-checkbox-listcell-strike");
                        if (!item.isVisible())
                            res.add("styled-checkbox-listcell-fade");
                        if (res.isEmpty())
                            return Arrays.asList("styled-checkbox-listcell-normal");
                        return res;
                    }
                })
        );
    }



    /**
     * Inner class rather than static so that its selection listener can update the controller's
     * counter.
     */
    private class SelectableAuthority {
        private final BooleanProperty selected = new SimpleBooleanProperty(false);
        private final Server sfaAuthority;
        private boolean visible;
        private boolean recentlyUsed;
        private boolean hidden;

        private SelectableAuthority(Server sfaAuthority) {
            this.sfaAuthority = sfaAuthority;
            // Adds or subtracts one per real change, so the counter matches the number of ticked
            // entries as long as every change goes through this property.
            selected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue == oldValue)
                    return; //ignore these things...
                if (newValue) {
                    selectedAuthoritiesCount.set(selectedAuthoritiesCount.get() + 1);
                } else {
                    selectedAuthoritiesCount.set(selectedAuthoritiesCount.get() - 1);
                }
            });
            // Defaults until initialize sets the flags from the config and slice sets.
            visible = true;
            recentlyUsed = false;
            hidden = false;
        }

        public boolean getSelected() {
            return selected.get();
        }

        public void setSelected(boolean selected) {
            this.selected.set(selected);
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        public Server getExactSfaAuthority() {
            return sfaAuthority;
        }

        /**
         * Returns null when the entry has no server; a null id never matches the id sets, which
         * hold no nulls.
         */
        public Integer getServerId() {
            return (sfaAuthority == null) ? null : sfaAuthority.getId();
        }

        public String getServerName() {
            return (sfaAuthority == null) ? null : sfaAuthority.getName();
        }

        public boolean isVisible() {
            return visible;
        }

        public SelectableAuthority setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public boolean isHidden() {
            return hidden;
        }

        public SelectableAuthority setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public boolean isRecentlyUsed() {
            return recentlyUsed;
        }

        public SelectableAuthority setRecentlyUsed(boolean recentlyUsed) {
            this.recentlyUsed = recentlyUsed;
            return this;
        }

        /**
         * Sort rank: 0 for recently used whatever the other flags, 1 for visible and not hidden, 2
         * for everything else.
         */
        public int getSortInt() {
            if (recentlyUsed)
                return 0;
            if ((!hidden) && visible)
                return 1;
            return 2;
        }
    }


    public VBox getRoot() {
        return root;
    }

    /**
     * Number of currently ticked entries, kept by the listeners.
     */
    public int getSelectedAuthoritiesCount() {
        return selectedAuthoritiesCount.get();
    }

    public IntegerProperty selectedAuthoritiesCountProperty() {
        return selectedAuthoritiesCount;
    }

    public String getHeaderLabelText() {
        return headerLabelText.get();
    }

    public StringProperty headerLabelTextProperty() {
        return headerLabelText;
    }

    public void setHeaderLabelText(String headerLabelText) {
        this.headerLabelText.set(headerLabelText);
    }

    /**
     * Returns the servers of the ticked entries as a set, so the list's display order is not kept.
     */
    public Set<Server> getSelectedServers() {
        return selectableAuthorities.stream()
                .filter(SelectableAuthority::getSelected)
                .map(SelectableAuthority::getExactSfaAuthority)
                .collect(Collectors.toSet());
    }
}
