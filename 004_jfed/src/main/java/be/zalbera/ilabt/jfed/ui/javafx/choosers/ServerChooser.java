/*
 * Offers a combo box for picking a Server from the testbed info source, with menu actions that
 * change how entries are labelled and sorted. initialize copies getServers into a backing list
 * once, shows it through a SortedList built from the current ServerChooserViewConfig, and selects
 * the first entry. setSort and setNameShown swap in a new immutable config and call configView.
 * configView rebuilds the sorted view over the full or the filtered list and restores the prior
 * selection. setServerFilter replaces the items directly and selects the first entry.
 */
package be.zalbera.ilabt.jfed.ui.javafx.choosers;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.text.Collator;
import java.util.Comparator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChooser {
    private final static Logger LOG = LoggerFactory.getLogger(ServerChooser.class);

    @FXML private VBox root;
    @FXML private ComboBox<Server> comboBox;
    @FXML private MenuButton configViewMenuButton;

    private final TestbedInfoSource testbedInfoSource;

    /**
     * Replaced, never mutated. The default sorts and labels by testbed long name.
     */
    private ServerChooserViewConfig viewConfig = new ServerChooserViewConfig();
    /**
     * Snapshot of getServers taken in initialize; it stays null until FXML loading has run
     * initialize.
     */
    private ObservableList<Server> serverObservableList;
    /**
     * Listeners are attached in initialize and fire only on change, so the initial true values are
     * not pushed to the controls.
     */
    private final BooleanProperty editable = new SimpleBooleanProperty(true);
    private final BooleanProperty showEditListButton = new SimpleBooleanProperty(true);

    /**
     * Reused across setServerFilter calls: it is cleared and refilled in place rather than
     * replaced.
     */
    private final ObservableList<Server> filteredAuthorities = FXCollections.observableArrayList();

    /**
     * When non-null, configView uses filteredAuthorities instead of the full snapshot as its
     * source.
     */
    private ServerFilter serverFilter;

    @Inject
    public ServerChooser(TestbedInfoSource testbedInfoSource) {
        this.testbedInfoSource = testbedInfoSource;
    }

    @FXML
    private void initialize() {
        // toString reads viewConfig on each call, so labels follow whichever config is current
        // when cells are drawn. fromString throws, so the converter can only render, never parse
        // text.
        comboBox.setConverter(new StringConverter<Server>() {
            @Override
            public String toString(Server object) {
                assert object != null;
                assert object.getTestbed() != null;
                return viewConfig.getShownName(object);
            }

            @Override
            public Server fromString(String string) {
                throw new RuntimeException("unused");
            }
        });

        editable.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> comboBox.disableProperty().set(!newValue));
        showEditListButton.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            configViewMenuButton.setVisible(newValue);
            configViewMenuButton.setManaged(newValue);
        });

        assert testbedInfoSource != null;
        serverObservableList = FXCollections.observableArrayList(testbedInfoSource.getServers());
        // The combo shows a sorted view, while serverObservableList itself keeps the source order.
        comboBox.setItems(new SortedList<>(serverObservableList, viewConfig.getComparator()));

        // On an empty server list nothing gets selected, and getSelectedServer then returns null.
        comboBox.getSelectionModel().selectFirst();
    }

    public Server getSelectedServer() {
        return comboBox.getSelectionModel().getSelectedItem();
    }

    public ReadOnlyObjectProperty<Server> selectedAuthorityProperty() {
        return comboBox.getSelectionModel().selectedItemProperty();
    }

    public void select(Server server) {
        assert server != null : "must always select something";
        comboBox.getSelectionModel().select(server);
    }

    /**
     * shown by ID
     * shown by name
     * shown by testbed-id
     * shown by testbed name
     * sorted by ID
     * sorted by Testbed ID
     * sorted by testbed name
     */


    public void setSort(ActionEvent e) {
        // The event source must be a MenuItem, or the cast throws ClassCastException.
        MenuItem menuItem = (MenuItem) e.getSource();

        ServerChooserViewConfig.SortOrder newSortOrder=null;

        // Items are matched by substring of their text, and a later match overrides an earlier
        // one.
        if (menuItem.getText().contains("Server ID"))
            newSortOrder = ServerChooserViewConfig.SortOrder.SERVER_ID;
        if (menuItem.getText().contains("Testbed ID"))
            newSortOrder = ServerChooserViewConfig.SortOrder.TESTBED_ID;
        if (menuItem.getText().contains("Testbed Name"))
            newSortOrder = ServerChooserViewConfig.SortOrder.TESTBED_NAME;

        // Text that matches none of the phrases throws before viewConfig is touched.
        if (newSortOrder == null)
            throw new RuntimeException("BUG: did not find sort order: \""+menuItem.getText()+"\"");

        // Keeps the current label mode and swaps only the order.
        viewConfig = new ServerChooserViewConfig(newSortOrder, viewConfig.nameShown);

        configView();
    }

    public void setNameShown(ActionEvent e) {
        MenuItem menuItem = (MenuItem) e.getSource();

        ServerChooserViewConfig.NameShown newNameShown=null;

        // Check order matters: a label such as "Server Name & ID" also contains "Server Name" and
        // "Server ID", so the combined checks come last and win, giving SERVER_BOTH.
        if (menuItem.getText().contains("Server Name"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_NAME;
        if (menuItem.getText().contains("Server ID"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_ID;
        if (menuItem.getText().contains("Testbed Name"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_NAME;
        if (menuItem.getText().contains("Testbed ID"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_ID;
        if (menuItem.getText().contains("Server Name & ID"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_BOTH;
        if (menuItem.getText().contains("Testbed Name & ID"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_BOTH;

        if (newNameShown == null)
            throw new RuntimeException("BUG: did not find name to show: \""+menuItem.getText()+"\"");

        // Keeps the current sort order and swaps only the label mode.
        viewConfig = new ServerChooserViewConfig(viewConfig.sortOrder, newNameShown);

        configView();
    }

    @FXML
    public void configView() {
        // The selection is read before the items are swapped, so it can be restored afterwards.
        Server selected = comboBox.getSelectionModel().getSelectedItem();

        // The empty list is set first, so the combo is handed a different list even when the
        // source and content are unchanged.
        comboBox.setItems(FXCollections.emptyObservableList());
        // A new SortedList is needed to pick up the new comparator; its source is the full
        // snapshot without a filter, else the filtered list.
        comboBox.setItems(new SortedList<>(serverFilter == null ? serverObservableList : filteredAuthorities, viewConfig.getComparator()));

        // An empty prior selection stays empty instead of falling back to the first entry.
        if (selected == null)
            comboBox.getSelectionModel().clearSelection();
        else
            comboBox.getSelectionModel().select(selected);
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    public BooleanProperty showEditListButtonProperty() {
        return showEditListButton;
    }

    public void setServerFilter(ServerFilter serverFilter) {
        // Queries getServers on each call rather than reusing the snapshot taken in initialize.
        assert testbedInfoSource.getServers() != null;
        // Null removes the filter. The items become a new copy of all servers in source order,
        // without the SortedList wrapper that configView uses.
        if (serverFilter == null) {
            this.serverFilter = null;
            comboBox.setItems(
                    FXCollections.observableArrayList(testbedInfoSource.getServers())
            );
            comboBox.getSelectionModel().selectFirst();
            return;
        }

        this.serverFilter = serverFilter;
        filteredAuthorities.clear();
        // Keeps the servers for which includeAuthority returns true, in getServers order.
        for (Server server : testbedInfoSource.getServers()
                ) {
            if (serverFilter.includeAuthority(server))
                filteredAuthorities.add(server);
        }
        // The filtered list is shown in source order until configView wraps it in a SortedList.
        comboBox.setItems(filteredAuthorities);
        // If the filter kept no servers, nothing is selected.
        comboBox.getSelectionModel().selectFirst();
    }

    public VBox getRoot() {
        return root;
    }

    /**
     * Predicate that setServerFilter applies to each server from the info source.
     */
    public interface ServerFilter {
        boolean includeAuthority(Server server);
    }

    /**
     * Immutable pair of sort order and label mode that controls both the converter's text and the
     * comparator.
     */
    public static class ServerChooserViewConfig {
        public enum SortOrder {
            SERVER_ID,
            TESTBED_ID,
            TESTBED_NAME
        }

        public enum NameShown {
            SERVER_NAME,
            TESTBED_NAME,
            TESTBED_ID,
            SERVER_ID,
            TESTBED_BOTH,
            SERVER_BOTH
        }

        private final SortOrder sortOrder;
        private final NameShown nameShown;

        public ServerChooserViewConfig(SortOrder sortOrder, NameShown nameShown) {
            this.sortOrder = sortOrder;
            this.nameShown = nameShown;
        }

        public ServerChooserViewConfig() {
            this.sortOrder = SortOrder.TESTBED_NAME;
            this.nameShown = NameShown.TESTBED_NAME;
        }

        public String getShownName(Server server) {
            assert server != null;
            assert server.getTestbed() != null;
            // Each value is joined with an empty string or other text, so a null name or id shows
            // as the text null rather than throwing. Example: SERVER_BOTH for a server named X
            // with id 3 gives "X (3)".
            switch (nameShown) {
                case SERVER_NAME:
                    return server.getName()+"";
                case TESTBED_NAME:
                    return server.getTestbed().getLongName()+"";
                case TESTBED_ID:
                    return server.getTestbed().getId()+"";
                case SERVER_ID:
                    return server.getId()+"";
                case TESTBED_BOTH:
                    return server.getTestbed().getLongName()+" ("+server.getTestbed().getId()+")";
                case SERVER_BOTH:
                    return server.getName()+" ("+server.getId()+")";
                default:
                    throw new RuntimeException("NameShown not supported: "+nameShown);
            }
        }

        public SortOrder getSortOrder() {
            return sortOrder;
        }

        public Comparator<Server> getComparator() {
            // A Collator for the default locale is fetched on every comparison. Server ids use
            // their own compareTo, while testbed ids and long names use locale-aware text order.
            return (s1, s2) -> {
                Collator c = Collator.getInstance();
                switch (sortOrder) {
                    case SERVER_ID:
                        return s1.getId().compareTo(s2.getId());
                    case TESTBED_ID:
                        return c.compare(s1.getTestbed().getId(), s2.getTestbed().getId());
                    case TESTBED_NAME:
                        return c.compare(s1.getTestbed().getLongName(), s2.getTestbed().getLongName());
                    default:
                        throw new RuntimeException("SortOrder not supported: "+sortOrder);
                }
            };
        }
    }
}
