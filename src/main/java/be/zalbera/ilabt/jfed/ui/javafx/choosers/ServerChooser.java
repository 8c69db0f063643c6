/*
 * Controller for an FXML view that lets the user pick one Server from a combo box filled from
 * TestbedInfoSource when initialize runs. The combo box shows a SortedList over either the full
 * server list or, once a filter is set, the filtered list. Order and labels follow an immutable
 * ServerChooserViewConfig. The sort and label menu handlers replace that config and call
 * configView, which rebuilds the items while keeping the current selection. The editable and
 * showEditListButton properties drive the combo box's disabled state and the menu button's
 * visibility through listeners added in initialize.
 */
package be.zalbera.ilabt.jfed.ui.javafx.choosers;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.text.Collator;
import java.util.Comparator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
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

    /**
     * Used by setServerFilter; a server is kept when includeAuthority returns true.
     */
    public interface ServerFilter {
        boolean includeAuthority(Server authority);
    }

    @FXML
    private VBox root;

    @FXML
    private ComboBox<Server> comboBox;

    @FXML
    private MenuButton configViewMenuButton;



    private final TestbedInfoSource testbedInfoSource;

    /**
     * Replaced, not changed in place, by setSort and setNameShown; the default sorts and labels by
     * testbed long name.
     */
    private ServerChooserViewConfig viewConfig = new ServerChooserViewConfig();

    /**
     * Copy of the servers assigned only in initialize; configView sorts this list whenever no
     * filter is set.
     */
    private ObservableList<Server> serverObservableList;

    /**
     * Enabled or disabled chooser (if false, editing is not allowed).
     */
    private final BooleanProperty editable = new SimpleBooleanProperty(true);
    /**
     * When set to false, the listener in initialize hides the menu button and also removes it from
     * layout.
     */
    private final BooleanProperty showEditListButton = new SimpleBooleanProperty(true);

    /**
     * Cleared and refilled in place by setServerFilter, so the same list object always holds the
     * latest filter result.
     */
    private final ObservableList<Server> filteredAuthorities = FXCollections.observableArrayList();
    private ServerFilter serverFilter;


    @Inject
    public ServerChooser(TestbedInfoSource testbedInfoSource) {
        this.testbedInfoSource = testbedInfoSource;
    }


    @FXML
    private void initialize(){
        // Item labels come from viewConfig at render time; fromString throws because this
        // converter is only used to display servers.
        comboBox.setConverter(new StringConverter<Server>() {
            @Override
            public String toString(Server server) {
                assert(server!=null);
                assert(server.getTestbed()!=null);

                return viewConfig.getShownName(server);
            }

            @Override
            public Server fromString(String s) {
                throw new RuntimeException("unused");
            }
        });

        // These listeners fire only on a change, so until a property is set the combo box stays
        // enabled and the button shown.
        editable.addListener((observableValue, oldBoolean, newBoolean) -> comboBox.disableProperty().set(!newBoolean));
        showEditListButton.addListener((observableValue, oldBoolean, newBoolean) -> {
            configViewMenuButton.setVisible(newBoolean);
            configViewMenuButton.setManaged(newBoolean);
        });


        assert(testbedInfoSource != null);
        // selectFirst picks the first item in sorted order, by default the testbed long name the
        // Collator ranks first.
        serverObservableList = FXCollections.observableArrayList(testbedInfoSource.getServers());
        comboBox.setItems(new SortedList(serverObservableList, viewConfig.getComparator()));
        comboBox.getSelectionModel().selectFirst();
    }


    public Server getSelectedServer() {
        return comboBox.getSelectionModel().getSelectedItem();
    }

    public ReadOnlyObjectProperty<Server> selectedAuthorityProperty() {
        return comboBox.getSelectionModel().selectedItemProperty();
    }

    public void select(Server server) {
        assert(server!=null) : "must always select something";
        comboBox.getSelectionModel().select(server);
    }

    public void select(int serverId) {
        Server server = testbedInfoSource.getServerById(serverId);
        assert server != null : "Server with id="+serverId+ " not found";
        comboBox.getSelectionModel().select(server);
    }




    /**
     * Chooses the order from the menu item text and keeps the current label choice; text matching
     * none of the three phrases throws.
     */
    public void setSort(ActionEvent e) {
        MenuItem menuItem = (MenuItem) e.getSource();

        ServerChooserViewConfig.SortOrder newSortOrder = null;
        if(menuItem.getText().contains("Server ID"))
            newSortOrder = ServerChooserViewConfig.SortOrder.SERVER_ID;
        if(menuItem.getText().contains("Testbed ID"))
            newSortOrder = ServerChooserViewConfig.SortOrder.TESTBED_ID;
        if(menuItem.getText().contains("Testbed Name"))
            newSortOrder = ServerChooserViewConfig.SortOrder.TESTBED_NAME;

        if(newSortOrder == null) {
            throw new RuntimeException("BUG: did not find sort order: \""+menuItem.getText()+"\"");
        }
        viewConfig = new ServerChooserViewConfig(newSortOrder, viewConfig.nameShown);
        configView();
    }

    public void setNameShown(ActionEvent e) {
        MenuItem menuItem = (MenuItem) e.getSource();

        ServerChooserViewConfig.NameShown newNameShown = null;
        if(menuItem.getText().contains("Server Name"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_NAME;
        if(menuItem.getText().contains("Server ID"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_ID;
        if(menuItem.getText().contains("Testbed Name"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_NAME;
        if(menuItem.getText().contains("Testbed ID"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_ID;
        // Checks run in order and later matches overwrite earlier ones, so "Server Name & ID"
        // first matches SERVER_NAME and then ends as SERVER_BOTH; "Testbed Name & ID" resolves to
        // TESTBED_BOTH the same way.
        if(menuItem.getText().contains("Server Name & ID"))
            newNameShown = ServerChooserViewConfig.NameShown.SERVER_BOTH;
        if(menuItem.getText().contains("Testbed Name & ID"))
            newNameShown = ServerChooserViewConfig.NameShown.TESTBED_BOTH;

        if(newNameShown == null) {
            throw new RuntimeException("BUG: did not find name to show: \""+menuItem.getText()+"\"");
        }
        viewConfig = new ServerChooserViewConfig(viewConfig.sortOrder, newNameShown);
        configView();
    }

    @FXML
    public void configView() {
        // Saved first because replacing the items drops the selection.
        Server selected = comboBox.getSelectionModel().getSelectedItem();
        comboBox.setItems(FXCollections.emptyObservableList());
        // Without a filter this sorts serverObservableList; with one it sorts filteredAuthorities,
        // so after a filter that keeps three servers, only those three are shown in the new order.
        comboBox.setItems(new SortedList(serverFilter == null ? serverObservableList : filteredAuthorities, viewConfig.getComparator()));
        if(selected == null)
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
        assert testbedInfoSource.getServers() != null;
        // Clearing the filter shows a fresh unsorted copy of all servers; the view config order
        // applies again once configView runs.
        if(serverFilter ==null) {
            this.serverFilter = null;

            comboBox.setItems(FXCollections.observableArrayList(testbedInfoSource.getServers()));
            comboBox.getSelectionModel().selectFirst();
            return;
        }

        this.serverFilter = serverFilter;

        filteredAuthorities.clear();
        for(Server server : testbedInfoSource.getServers()) {
            if(serverFilter.includeAuthority(server))
                filteredAuthorities.add(server);
        }
        // The filtered list is shown directly, in source order, until configView wraps it in a
        // SortedList.
        comboBox.setItems(filteredAuthorities);
        // If the filter keeps no servers, nothing is selected and getSelectedServer returns null.
        comboBox.getSelectionModel().selectFirst();
    }

    /**
     * Immutable pair of sort order and label choice; each change of either creates a new instance.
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
            assert(server!=null);
            assert(server.getTestbed()!=null);

            // The leading "" turns a null value into "null" instead of throwing; TESTBED_BOTH for
            // long name "Lab A" and id "x" gives "Lab A (x)".
            switch (this.nameShown) {
                case SERVER_NAME: return ""+server.getName();
                case TESTBED_NAME: return ""+server.getTestbed().getLongName();
                case TESTBED_ID: return ""+server.getTestbed().getId();
                case SERVER_ID: return ""+server.getId();
                case TESTBED_BOTH: return server.getTestbed().getLongName() + " (" + server.getTestbed().getId() +")";
                case SERVER_BOTH: return server.getName() + " (" + server.getId() +")";
                default:
                    throw new RuntimeException("NameShown not supported: "+nameShown);
            }
        }

        public SortOrder getSortOrder() {
            return sortOrder;
        }

        /**
         * Testbed ids and names are compared with a locale-sensitive Collator fetched per
         * comparison, so they order by the default locale's rules; SERVER_ID uses the id's own
         * compareTo.
         */
        public Comparator<Server> getComparator() {
            return (s1, s2) -> {
                Collator c = Collator.getInstance();
                switch (sortOrder) {
                    case SERVER_ID: return s1.getId().compareTo(s2.getId());
                    case TESTBED_ID: return c.compare(s1.getTestbed().getId(), s2.getTestbed().getId());
                    case TESTBED_NAME: return c.compare(s1.getTestbed().getLongName(), s2.getTestbed().getLongName());
                    default:
                        throw new RuntimeException("SortOrder not supported: "+sortOrder);
                }
            };
        }
    }


    /**
     * The VBox injected by the FXML loader; it is null until the view has been loaded.
     */
    public VBox getRoot() {
        return root;
    }

}
