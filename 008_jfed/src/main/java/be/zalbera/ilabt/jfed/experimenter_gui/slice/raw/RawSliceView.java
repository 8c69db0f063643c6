/*
 * A JavaFX pane that shows the raw state of an experiment's single slice. It shows the slice
 * itself, its slivers with their status, each manifest node's SSH login entries, the IPv4
 * addresses of the manifest's address pools, and the manifest RSpec XML, either combined or for
 * one server, which can also be saved to a file. The constructor injects the FXML, sets up
 * columns, width bindings and context menus, and registers the pane as an experiment listener. The
 * slice is attached once, by initializeSlice. After that, the slivers list, the manifest property
 * and part-added events refresh the tables on the FX thread. Nothing replaces the initializing box
 * until updateView finds both a slice and at least one experiment part.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.raw;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.code.XmlCodeView;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.XmlUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Raw Slice View.
 *
 */
public class RawSliceView extends StackPane implements ExperimentChangeListener {


    private static final Logger LOG = LoggerFactory.getLogger(RawSliceView.class);

    /**
     * Sentinel entry at the head of the manifest combobox. updateManifestView and saveManifest
     * detect it with a reference comparison (==), so this exact constant must be the instance put
     * into the item list.
     */
    private static final String COMBINED_MANIFEST = "Combined Manifest RSpec";


    private final Experiment experiment;
    private final ManifestRspecSource canvasRspecSource;
    private final SSHTerminalUtil sshTerminalUtil;
    private final BrowserUtil browserUtil;
    private final JFedGuiPreferences jFedPreferences;
    /**
     * Used by the address pool testbed column to turn a component manager URN into a testbed name.
     */
    private final TestbedInfoSource testbedInfoSource;

    /**
     * Renders combobox items for display. Null gives null, a Testbed gives its long name, a Server
     * gives its name, and a String is shown as is. Any other type throws. Only the display
     * direction works; fromString always throws.
     */
    private final StringConverter<Object> manifestComboboxStringConverter = new StringConverter<Object>() {

        @Override
        public String toString(Object object) {
            if (object == null) {
                return null;
            } else if (object instanceof Testbed) {
                return ((Testbed) object).getLongName();
            } else if (object instanceof Server) {
                return ((Server) object).getName();
            } else if (object instanceof String) {
                return (String) object;
            }
            // The items this class puts in the combobox are only the COMBINED_MANIFEST string and
            // Server values, so this branch is reached only if other types are added.
            throw new UnsupportedOperationException("Only String and Server/Testbed are supported");
        }

        @Override
        public Object fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };

    @FXML
    private HBox initializingBox;
    @FXML
    private ScrollPane testbedsScrollPane;
    @FXML
    private VBox testbedsVBox;

    @FXML
    private TableView<Slice> sliceTableView;
    @FXML
    private TableColumn<Slice, String> sliceNameTableColumn;
    @FXML
    private TableColumn<Slice, String> sliceProjectTableColumn;
    @FXML
    private TableColumn<Slice, GeniUrn> sliceURNTableColumn;
    @FXML
    private TableColumn<Slice, Instant> sliceExpirationTimeTableColumn;

    @FXML
    private TableView<RawExperimentPart> sliversTableView;
    @FXML
    private TableColumn<RawExperimentPart, String> sliverTestbedTableColumn;
    @FXML
    private TableColumn<RawExperimentPart, String> sliverIdTableColumn;
    @FXML
    private TableColumn<RawExperimentPart, Instant> sliverExpirationTimeTableColumn;
    @FXML
    private TableColumn<RawExperimentPart, StatusDetails> sliverStatusTableColumn;

    @FXML
    private TableView<NodeWithLoginInfo> nodesTableView;
    @FXML
    private TableColumn<NodeWithLoginInfo, String> nodeNameTableColumn;
    @FXML
    private TableColumn<NodeWithLoginInfo, String> hostnameTableColumn;
    @FXML
    private TableColumn<NodeWithLoginInfo, Number> portTableColumn;
    @FXML
    private TableColumn<NodeWithLoginInfo, String> usernameTableColumn;
    @FXML
    private TableColumn<NodeWithLoginInfo, Boolean> loginTableColumn;

    @FXML
    private Label addressPoolsLabel;
    @FXML
    private TableView<AddressPoolIPv4> addressPoolsTableView;
    @FXML
    private TableColumn<AddressPoolIPv4, String> addressPoolClientIdTableColumn;
    @FXML
    private TableColumn<AddressPoolIPv4, String> addressPoolTestbedTableColumn;
    @FXML
    private TableColumn<AddressPoolIPv4, String> ipAddressTableColumn;
    @FXML
    private TableColumn<AddressPoolIPv4, String> netmaskTableColumn;
    /*
     * Manifest tab
     */
    @FXML
    private ComboBox<Object> manifestCombobox;
    @FXML
    private Label manifestLabel;
    @FXML
    private XmlCodeView manifestXmlView;

    /**
     * Stays null until initializeSlice runs, which its assert allows only once; methods that read
     * the slice check for null first.
     */
    private Slice slice = null;

    /**
     * May be notified from a non-FX thread, so it calls updateView directly only on the FX
     * application thread and otherwise schedules it with runLater. It is kept in a field because
     * initializeSlice registers it through a WeakInvalidationListener, which only holds it weakly;
     * the field keeps it reachable for as long as this view exists.
     */
    private final InvalidationListener manifestInvalidationListener = observable -> {
        if (Platform.isFxApplicationThread()) {
            updateView();
        } else {
            Platform.runLater(this::updateView);
        }
    };

    public RawSliceView(Experiment experiment, ManifestRspecSource canvasRspecSource, SSHTerminalUtil sshTerminalUtil, BrowserUtil browserUtil, JFedGuiPreferences jFedPreferences, TestbedInfoSource testbedInfoSource) {
        this.experiment = experiment;
        this.canvasRspecSource = canvasRspecSource;
        this.sshTerminalUtil = sshTerminalUtil;
        this.browserUtil = browserUtil;
        this.jFedPreferences = jFedPreferences;
        this.testbedInfoSource = testbedInfoSource;

        FXMLUtil.injectFXML(this);

        // Keeps the VBox 15 pixels narrower than the scroll pane, following every resize.
        testbedsVBox.prefWidthProperty().bind(testbedsScrollPane.widthProperty().subtract(15));

        // slices tableview
        sliceNameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getName()));
        // Name, project and URN are wrapped in fixed read-only values, while the expiration column
        // uses the slice's own property, so only that cell updates when the date changes.
        sliceProjectTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getSubAuthorityName()));
        sliceURNTableColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getUrn()));
        sliceExpirationTimeTableColumn.setCellValueFactory(cellData -> cellData.getValue().expirationDateProperty());
        sliceExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));

        // The slice table width minus 4 is split 15/15/50/20 percent, which adds up to 100. For
        // example, a width of 804 leaves 800, giving columns of 120, 120, 400 and 160.
        DoubleBinding sliceTableWidthLeft = sliceTableView.widthProperty().subtract(4);
        sliceNameTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceProjectTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceURNTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.5));
        sliceExpirationTimeTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.2));

        // Each row gets a context menu whose "Copy URN" item puts the URN string of the slice
        // field on the system clipboard; initializeSlice adds that slice as the table's only row.
        sliceTableView.setRowFactory(tableView -> {
            TableRow<Slice> row = new TableRow<>();
            final ContextMenu sliceUrnContextMenu = new ContextMenu();
            MenuItem copyUrnMenuItem = new MenuItem("Copy URN");
            copyUrnMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyUrnMenuItem.setOnAction(event -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(slice.getUrnString());
                clipboard.setContent(content);
            });
            sliceUrnContextMenu.getItems().add(copyUrnMenuItem);
            row.setContextMenu(sliceUrnContextMenu);
            return row;
        });

        // slivers tableview
        sliverTestbedTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getTestbed()));
        // Testbed and ID are read once per cell; expiration and status come from the sliver's
        // properties, so those cells update live.
        sliverIdTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getId()));
        sliverExpirationTimeTableColumn.setCellValueFactory(param -> param.getValue().expirationTimeProperty());
        sliverExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));
        sliverStatusTableColumn.setCellValueFactory(param -> param.getValue().statusProperty());
        // StatusTableCell shows the global status name and adds a matching CSS style class.
        sliverStatusTableColumn.setCellFactory(column -> new StatusTableCell());

        // Row context menu with "Copy ID", which copies the sliver URN string of the row the menu
        // was opened on.
        sliversTableView.setRowFactory(tableView -> {
            TableRow<RawExperimentPart> row = new TableRow<>();
            final ContextMenu sliverUrnContextMenu = new ContextMenu();
            MenuItem copySliverUrnMenuItem = new MenuItem("Copy ID");
            copySliverUrnMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copySliverUrnMenuItem.setOnAction(event -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getId());
                clipboard.setContent(content);
            });
            sliverUrnContextMenu.getItems().add(copySliverUrnMenuItem);
            row.setContextMenu(sliverUrnContextMenu);
            return row;
        });

        // The status column keeps its own width, and what is left after subtracting it and 4
        // pixels is split 25/50/25. For example, a width of 604 with a status column of 100 leaves
        // 500, giving 125, 250 and 125.
        DoubleBinding sliverTableWidthLeft = sliversTableView.widthProperty().subtract(4).subtract(sliverStatusTableColumn.widthProperty());
        sliverTestbedTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));
        sliverIdTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.5));
        sliverExpirationTimeTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));

        // nodes table
        nodeNameTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getId()));
        hostnameTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getHostname()));
        portTableColumn.setCellValueFactory(t -> new ReadOnlyObjectWrapper<>(t.getValue().getPort()));
        usernameTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getUsername()));
        // True exactly when the row has a hostname; NodeWithLoginInfoButtonTableCell disables its
        // Login button when this is false.
        loginTableColumn.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getHostname() != null));
        loginTableColumn.setCellFactory(t -> new NodeWithLoginInfoButtonTableCell());

        // Each node row gets a menu with the SSH command, then a separator, then hostname,
        // username and port copy items. Each item shows an error alert when its value is missing.
        nodesTableView.setRowFactory(tableView -> {
            TableRow<NodeWithLoginInfo> row = new TableRow<>();
            final ContextMenu loginContextManu = new ContextMenu();
            MenuItem copyLoginInfo = new MenuItem("Copy SSH login command");
            copyLoginInfo.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.TERMINAL));
            copyLoginInfo.setOnAction(event -> {
                // success stays false unless the row is an RspecNodeWithLoginInfo with a login
                // service, so any other case ends in the "No SSH info available." alert.
                boolean success = false;
                if (row.getItem() instanceof RspecNodeWithLoginInfo) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo) row.getItem();
                    ClipboardContent content = new ClipboardContent();
                    if (rspecNodeWithLoginInfo.getLoginService() != null) {
                        BasicStringRspec.LoginService loginService = rspecNodeWithLoginInfo.getLoginService();
                        // Builds the command from the login service. For example, username u,
                        // hostname h and port 22 give "ssh u@h -p 22".
                        content.putString("ssh " +
                                loginService.getUsername() +
                                "@" +
                                loginService.getHostname() +
                                " -p " +
                                loginService.getPort());
                        Clipboard.getSystemClipboard().setContent(content);
                        success = true;
                    }
                }
                if (!success) {
                    new Alert(Alert.AlertType.ERROR, "No SSH info available.").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyLoginInfo);


            loginContextManu.getItems().add(new SeparatorMenuItem());

            MenuItem copyHostnameMenuItem = new MenuItem("Copy hostname");
            copyHostnameMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyHostnameMenuItem.setOnAction(event -> {
                // Reads the hostname through the NodeWithLoginInfo interface, which returns null
                // when the row has no login service.
                if (row.getItem().getHostname() != null) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getHostname());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No hostname available").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyHostnameMenuItem);

            MenuItem copyUsernameMenuItem = new MenuItem("Copy username");
            copyUsernameMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyUsernameMenuItem.setOnAction(event -> {
                // The check uses the interface getter, which is null for a row without a login
                // service, and the copied text comes from the same getter.
                if (row.getItem().getUsername() != null) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo) row.getItem();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getUsername());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No username available").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyUsernameMenuItem);

            MenuItem copyPortMenuItem = new MenuItem("Copy port");
            copyPortMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyPortMenuItem.setOnAction(event -> {
                // The port is an Integer that may be null. After the null check it is unboxed for
                // Integer.toString.
                if (row.getItem().getPort() != null) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(Integer.toString(row.getItem().getPort()));
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No port available").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyPortMenuItem);

            row.setContextMenu(loginContextManu);
            return row;
        });

        // Preferred height is 28 per row plus 27, but never below 100. For example, 5 rows give
        // 167, while 2 rows give 83 and are raised to 100.
        nodesTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(nodesTableView.getItems()).multiply(28).add(27)));

        // The login column's preferred width is taken off first, and the rest is split 30/30/20/20
        // between name, hostname, port and username.
        DoubleBinding nodesTableViewWidthLeft = nodesTableView.widthProperty().subtract(4).subtract(loginTableColumn.prefWidthProperty());
        nodeNameTableColumn.prefWidthProperty().bind(nodesTableViewWidthLeft.multiply(0.3));
        hostnameTableColumn.prefWidthProperty().bind(nodesTableViewWidthLeft.multiply(0.3));
        portTableColumn.prefWidthProperty().bind(nodesTableViewWidthLeft.multiply(0.2));
        usernameTableColumn.prefWidthProperty().bind(nodesTableViewWidthLeft.multiply(0.2));


        // address pools table
        BooleanBinding addressPoolShouldBeVisible = Bindings.isEmpty(addressPoolsTableView.getItems()).not();
        // Table and label are bound to the list being non-empty. While there are no addresses both
        // are hidden and unmanaged, so they take no layout space.
        addressPoolsTableView.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsTableView.visibleProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.visibleProperty().bind(addressPoolShouldBeVisible);

        addressPoolClientIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getAddressPool().clientIdProperty());
        // The testbed cell looks up the pool's component manager URN with an exact URN match and
        // shows the name of the testbed found.
        addressPoolTestbedTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(testbedInfoSource.getByUrnExact(cellData.getValue().getAddressPool().getComponentManagerId()).getName()));
        ipAddressTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getAddress()));
        netmaskTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getNetmask()));

        // Each of the four address columns gets a quarter of the table width minus 2.
        addressPoolClientIdTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        addressPoolTestbedTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        ipAddressTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        netmaskTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));

        addressPoolsTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(addressPoolsTableView.getItems()).multiply(28).add(27)));

        // Row menu copying the row's IPv4 address or netmask as plain text.
        addressPoolsTableView.setRowFactory(tableView -> {
            TableRow<AddressPoolIPv4> row = new TableRow<>();
            MenuItem copyAddressMenuItem = new MenuItem("Copy IP Address");
            copyAddressMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyAddressMenuItem.setOnAction(event -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getiPv4().getAddress());
                Clipboard.getSystemClipboard().setContent(content);

            });
            MenuItem copyNetmaskMenuItem = new MenuItem("Copy Netmask");
            copyNetmaskMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyNetmaskMenuItem.setOnAction(event -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getiPv4().getNetmask());
                Clipboard.getSystemClipboard().setContent(content);
            });

            final ContextMenu contextMenu = new ContextMenu(copyAddressMenuItem, copyNetmaskMenuItem);
            row.setContextMenu(contextMenu);
            return row;
        });


        // Whenever the pane becomes visible with a slice set, any binding on the sliver table's
        // items property is removed and the sliver rows are rebuilt from the current experiment
        // parts.
        this.visibleProperty().addListener(observable -> {
            if (this.isVisible() && this.slice != null) {
                sliversTableView.itemsProperty().unbind();
                updateExperimentPartsTable();
            }
        });


        // The combobox starts with only the combined entry, selected. updateView later replaces
        // the whole item list, and every selection change re-renders the XML view.
        manifestCombobox.setConverter(manifestComboboxStringConverter);
        manifestCombobox.getItems().add(COMBINED_MANIFEST);
        manifestCombobox.getSelectionModel().selectFirst();
        manifestCombobox.getSelectionModel().selectedItemProperty().addListener(observable -> updateManifestView());

        // The listener is registered before the slice check, so a slice that appears later is
        // picked up by onExperimentStateChange.
        experiment.addExperimentChangeListener(this);
        if (experiment.getSliceOrNull() != null) {
            initializeSlice(experiment.getSliceOrNull());
        }

        // Fills the sliver table even when there is no slice yet, from whatever SFA parts the
        // experiment already holds.
        updateExperimentPartsTable();
    }


    /**
     * Hides the placeholder and also drops it from layout, so the scroll pane gets its space.
     */
    private void disableInitializingView() {
        initializingBox.setVisible(false);
        initializingBox.setManaged(false);
        testbedsScrollPane.setVisible(true);
    }

    /**
     * Precondition: slice is non-null, which updateView checks before calling. A node with no
     * login services gives one row with a null login service, and a node with N services gives N
     * rows. For example, two nodes with 0 and 2 services give 3 rows. Rows are sorted by id,
     * hostname, port and username, with nulls last at each level. If the manifest or its FX model
     * is missing, the empty list clears the table.
     */
    private void updateNodesTable() {
        ObservableList<NodeWithLoginInfo> nodeWithLoginInfos = FXCollections.observableArrayList();

        if (slice.getManifestRspec() != null) {
            FXModelRspec modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);

            if (modelRspec != null) {
                for (FXRspecNode node : modelRspec.getNodes()) {
                    List<BasicStringRspec.LoginService> loginServices = slice.getManifestRspec().getNodeLoginInfo(node);

                    if (loginServices == null || loginServices.isEmpty()) {
                        nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, null));
                    } else {
                        for (BasicStringRspec.LoginService loginService : loginServices) {
                            nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, loginService));
                        }
                    }
                }

                FXCollections.sort(nodeWithLoginInfos,
                        Comparator.comparing(NodeWithLoginInfo::getId, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getHostname, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getPort, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getUsername, Comparator.nullsLast(Comparator.naturalOrder()))
                );
            } else {
                LOG.info("Could not retrieve FXModelRspec from slice.getManifestRspec(). Not initialized yet?");
            }

        } else {
            LOG.info("Could not retrieve manifest from slice.getManifestRspec(). Not initialized yet?");
        }

        // setAll replaces the rows in the existing items list, which keeps the size binding on the
        // table's preferred height in effect.
        nodesTableView.getItems().setAll(nodeWithLoginInfos);
    }

    /**
     * Flattens the FX model's address pools into one row per pool address. For example, pools with
     * 3 and 1 addresses give 4 rows. With no manifest or no FX model the table is cleared, which
     * also hides it through the empty-list binding.
     */
    private void updateAddressPoolsTable() {
        if (slice.getManifestRspec() == null || slice.getManifestRspec().getModelRspec(ModelRspecType.FX) == null) {
            LOG.warn("Could not retrieve FXModelRspec from slice.getManifestRspec()!");
            addressPoolsTableView.getItems().clear();
            return;
        }

        FXModelRspec modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);

        List<AddressPoolIPv4> newAddressPoolIPv4s = new ArrayList<>();

        if (modelRspec != null) {
            for (FXAddressPool addressPool : modelRspec.getAddressPools()) {
                for (IPv4 iPv4 : addressPool.getIPv4s()) {
                    newAddressPoolIPv4s.add(new AddressPoolIPv4(addressPool, iPv4));
                }
            }
        }

        addressPoolsTableView.getItems().setAll(newAddressPoolIPv4s);
    }

    /**
     * While there is no slice or the experiment has no parts, this returns early and the
     * initializing box stays visible.
     */
    private void updateView() {
        if (slice == null || experiment.isPartsEmpty()) {
            // slice probably not initialized yet.
            return;
        }

        // Reached only when slice and parts both exist, so the placeholder is dropped from this
        // point on.
        disableInitializingView();

        updateNodesTable();
        updateAddressPoolsTable();

        // Manifest Combobox
        Object oldSelection = manifestCombobox.getSelectionModel().getSelectedItem();
        // The server list is copied before sorting by name; the combined entry always stays first,
        // ahead of the servers.
        List<Server> manifestAMsList = new ArrayList<>(slice.getManifestComponentManagers());
        manifestAMsList.sort(Comparator.comparing(Server::getName));

        ObservableList<Object> allManifests = FXCollections.observableArrayList();
        allManifests.add(COMBINED_MANIFEST);
        allManifests.addAll(manifestAMsList);

        manifestCombobox.setItems(allManifests);
        // The previous choice is reselected by value after setItems, so a user's server selection
        // lasts across manifest refreshes.
        manifestCombobox.getSelectionModel().select(oldSelection);

        // Called explicitly because the manifest content may have changed even when the selection
        // did not, and then the selection listener would not fire.
        updateManifestView();
    }

    @FXML
    private void updateManifestView() {
        // Returns early without a slice or combined manifest. An empty selection or the
        // COMBINED_MANIFEST sentinel shows the combined manifest; any other selection is taken to
        // be a Server and its own manifest is fetched. If the chosen source is null, a placeholder
        // text is shown instead of XML.
        if (slice == null || slice.getManifestRspec() == null) {
            return;
        }
        assert (Platform.isFxApplicationThread());

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        if (manifestCombobox.getSelectionModel().isEmpty() || manifestCombobox.getSelectionModel().getSelectedItem() == COMBINED_MANIFEST) {
            // show the combined manifest, already initialized above: slice.getManifestRspec()
        } else {
            assert (manifestCombobox.getSelectionModel().getSelectedItem() instanceof Server);
            manifestRspecSource = slice.getSpecificManifestRspec((Server) manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource != null) {
            manifestXmlView.setContent(XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString()));
        } else {
            manifestXmlView.setContent("No manifest available");
        }
    }

    @FXML
    private void saveManifest() {
        // Picks the source the same way updateManifestView does, except that an empty selection is
        // not treated as the combined entry. It builds the file name from the combobox label, lets
        // the user choose a file, and writes the formatted XML on a background thread.
        if (slice == null || slice.getManifestRspec() == null) {
            return;
        }
        assert (Platform.isFxApplicationThread());

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        if (manifestCombobox.getSelectionModel().getSelectedItem() == COMBINED_MANIFEST) {
            // use the combined manifest, already initialized above: slice.getManifestRspec()
        } else {
            assert (manifestCombobox.getSelectionModel().getSelectedItem() instanceof Server);
            manifestRspecSource = slice.getSpecificManifestRspec((Server) manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource == null) {
            LOG.warn("No manifest available to save");
            return;
        }

        // The converter's display text becomes the file name, so the combined entry suggests
        // "Combined Manifest RSpec.mrspec" and a server suggests its name plus ".mrspec".
        String selectedTitleString = manifestComboboxStringConverter.toString(manifestCombobox.getSelectionModel().getSelectedItem());
        final String manifestXmlString = XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString());
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Manifest RSpec");
        fc.getExtensionFilters().add(FileUtils.MANIFEST_RSPEC_EXTENSION_FILTER);
        fc.setInitialFileName(selectedTitleString + ".mrspec");

        // Determine initial directory.
        // 1) try to use user.home
        if (System.getProperty("user.home") != null) {
            // Later steps override this one: user.home is only the fallback when no saved folder
            // preference exists or the saved folder no longer exists.
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        // 2) try to use last folder used for request/manifest spec
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)) {
            // The manifest folder preference wins over the request folder preference. The request
            // folder is only consulted when no manifest folder has ever been stored, and either
            // one is used only if the directory still exists.
            String rspecFolder = jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST);
            assert (rspecFolder != null);
            File dir = new File(rspecFolder);
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        } else if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
            String rspecFolder = jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST);
            assert (rspecFolder != null);
            File dir = new File(rspecFolder);
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        }

        // A null result means the dialog was cancelled, so nothing is stored or written.
        File saveFile = fc.showSaveDialog(getScene().getWindow());
        if (saveFile == null) {
            // abort operation
            return;
        }

        // remember the folder as default for next time.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST, saveFile.getParentFile().getAbsolutePath());

        // Adds the extension when missing. For example, "out" becomes "out.mrspec", while
        // "x.mrspec" stays as it is. The folder preference was stored just before this, from the
        // parent directory, which adding the extension does not change.
        if (!saveFile.getAbsolutePath().endsWith(".mrspec")) {
            saveFile = new File(saveFile.getAbsolutePath() + ".mrspec");
        }

        final String fileContents = manifestXmlString;
        // Effectively final copies so the anonymous Task can capture them.
        File finalSaveFile = saveFile;
        // The write runs off the FX thread. On an IOException the error is logged and the dialog
        // is posted back with runLater, because dialogs must be built on the FX thread.
        Task<Void> saveTask = new Task<Void>() {
            @Override
            protected Void call() {
                updateMessage("Saving manifest in \"" + finalSaveFile.getAbsolutePath() + "\"");
                try (FileWriter writer = new FileWriter(finalSaveFile)) {
                    writer.write(fileContents);
                    writer.flush();
                } catch (IOException ex) {
                    LOG.error("Error while saving experiment to file '" + finalSaveFile.getAbsolutePath() + "'", ex);
                    Platform.runLater(() -> JFDialogs.create().owner(RawSliceView.this).message("An error occurred while saving the rspec.").masthead("Error").title("Error").showException(ex));
                    return null;
                }
                updateMessage("Successfully saved experiment in \"" + finalSaveFile.getAbsolutePath() + "\"");
                return null;
            }
        };
        // Started on a new plain thread, so the file may still be being written after saveManifest
        // returns.
        new Thread(saveTask).start();
    }

    @Nullable
    public Slice getSlice() {
        return slice;
    }

    /**
     * Only SfaExperimentPart instances contribute rows, one per sliver, each wrapped in a
     * SliverRawExperimentPart. Other part types are skipped. Rows are sorted by testbed name and
     * then by sliver URN string.
     */
    private void updateExperimentPartsTable() {
        List<RawExperimentPart> mergedList = new ArrayList<>();

        // create a Fake ExperimentPart to show in the Table
        for (ExperimentPart experimentPart : experiment.getPartsListCopy()) {
            if (experimentPart instanceof SfaExperimentPart) {
                mergedList.addAll(((SfaExperimentPart) experimentPart).getSlivers()
                        .stream()
                        .map(SliverRawExperimentPart::new)
                        .collect(Collectors.toList()));
            }
        }

        mergedList.sort(Comparator.comparing(RawExperimentPart::getTestbed).thenComparing(RawExperimentPart::getId));
        // Replaces the contents of the existing items list instead of swapping lists, so the size
        // binding on the sliver table's height keeps tracking it.
        sliversTableView.getItems().setAll(mergedList);
    }

    /**
     * The field is set at once, so null checks made before the FX runnable runs already see the
     * slice. All UI wiring is deferred to the FX thread, because this can be reached from
     * experiment callbacks on other threads.
     */
    private void initializeSlice(@Nonnull Slice slice) {
        assert (this.slice == null);
        this.slice = slice;

        LOG.debug("Initializing RawSliceView with slice {}", slice.getUrn());
        Platform.runLater(() -> {
            sliceTableView.getItems().add(slice);

            // A strong listener on the slice's sliver list rebuilds the sliver table whenever
            // slivers are added or removed.
            slice.getObservableSlivers().addListener((InvalidationListener) observable -> updateExperimentPartsTable());

            updateExperimentPartsTable();
            // Same height rule as the other tables: 28 per row plus 27, with 100 as the minimum.
            sliversTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(sliversTableView.getItems()).multiply(28).add(27)));

            // Weakly wrapped, so the slice's manifest property does not keep this listener alive;
            // the manifestInvalidationListener field is what does.
            slice.manifestRspecProperty().addListener(new WeakInvalidationListener(manifestInvalidationListener));

            updateView();
        });
    }

    @Override
    public void onExperimentStateChange(ExperimentState newState) {
        if (slice == null) {
            if (newState != ExperimentState.PENDING) {
                if (experiment.getSliceOrNull() != null) {
                    assert (experiment.getSliceOrNull() != null);
                    initializeSlice(experiment.getSliceOrNull());
                }
            }
        }
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        // Both refreshes are posted to the FX thread, because part-added events may arrive from
        // elsewhere. updateView may now get past its parts check for the first time.
        Platform.runLater(() -> {
            updateView();
            updateExperimentPartsTable();
        });
    }

    /**
     * Row model for the sliver table. The two property methods feed the expiration and status
     * columns, so those cells follow changes without the list being rebuilt.
     */
    public interface RawExperimentPart {
        String getTestbed();

        String getId();

        Instant getExpirationTime();

        ObjectExpression<Instant> expirationTimeProperty();

        StatusDetails getStatus();

        ObjectExpression<StatusDetails> statusProperty();
    }

    /**
     * Adapter from a Sliver to a table row. The testbed is the sliver server's name and the ID is
     * the sliver URN string, and every value is read from the sliver on each call.
     */
    public static class SliverRawExperimentPart implements RawExperimentPart {
        private final Sliver sliver;

        /**
         * Private, yet the outer class can still use it through the SliverRawExperimentPart::new
         * method reference, as Java allows for nested classes.
         */
        private SliverRawExperimentPart(Sliver sliver) {
            this.sliver = sliver;
        }

        @Override
        public String getTestbed() {
            return sliver.getServer().getName();
        }

        @Override
        public String getId() {
            return sliver.getUrnString();
        }

        @Override
        public Instant getExpirationTime() {
            return sliver.getExpirationDate();
        }

        @Override
        public ReadOnlyObjectProperty<Instant> expirationTimeProperty() {
            return sliver.expirationDateProperty();
        }

        @Override
        public StatusDetails getStatus() {
            return sliver.getStatus();
        }

        @Override
        public ReadOnlyObjectProperty<StatusDetails> statusProperty() {
            return sliver.statusProperty();
        }
    }

    /**
     * Cell that shows a sliver's global status and marks it with one CSS class per status value,
     * which lets stylesheets color each state.
     */
    private static class StatusTableCell extends TableCell<RawExperimentPart, StatusDetails> {
        private static String statusToStyleClass(StatusDetails status) {
            return statusToStyleClass(status.getGlobalStatus());
        }

        /**
         * Maps each SliverStatus constant to its style class. A value without a case reaches
         * default and throws IllegalArgumentException.
         */
        private static String statusToStyleClass(StatusDetails.SliverStatus status) {
            switch (status) {
                case READY:
                    return "testbed-status-ready";
                case CHANGING:
                    return "testbed-status-changing";
                case NOTREADY:
                    return "testbed-status-notready";
                case FAIL:
                    return "testbed-status-fail";
                case UNALLOCATED:
                    return "testbed-status-unallocated";
                case UNINITIALISED:
                    return "testbed-status-uninitialised";
                case UNKNOWN:
                    return "testbed-status-unknown";
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        protected void updateItem(StatusDetails item, boolean empty) {
            super.updateItem(item, empty);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Update sliver status with {} and {}", item, empty);
            }

            // Table cells are reused across rows and updates, so every possible status class is
            // removed first. Without this a cell would build up several status classes at once.
            for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
                getStyleClass().remove(statusToStyleClass(s));
            }

            // An empty cell gets blank text and no status class; a filled cell shows the enum name
            // and its matching class.
            if (empty) {
                setText("");
            } else {
                setText(item.getGlobalStatus().name());
                getStyleClass().add(statusToStyleClass(item));
            }
        }
    }

    /**
     * Row model for the nodes table. Every getter may return null, and the comparator and menu
     * handlers allow for that.
     */
    private interface NodeWithLoginInfo {
        String getId();

        String getHostname();

        Integer getPort();

        String getUsername();
    }

    /**
     * Pairs one manifest node with at most one login service. With a null service, hostname, port
     * and username are all null, and the id is the node's client id.
     */
    private static class RspecNodeWithLoginInfo implements NodeWithLoginInfo {
        private final FXRspecNode rspecNode;
        private final BasicStringRspec.LoginService loginService;

        private RspecNodeWithLoginInfo(FXRspecNode rspecNode, BasicStringRspec.LoginService loginService) {
            this.rspecNode = rspecNode;
            this.loginService = loginService;
        }

        @Override
        public String getId() {
            return rspecNode.getClientId();
        }

        @Override
        public String getHostname() {
            return loginService == null ? null : loginService.getHostname();
        }

        @Override
        public Integer getPort() {
            return loginService == null ? null : loginService.getPort();
        }

        @Override
        public String getUsername() {
            return loginService == null ? null : loginService.getUsername();
        }

        public FXRspecNode getRspecNode() {
            return rspecNode;
        }

        public BasicStringRspec.LoginService getLoginService() {
            return loginService;
        }
    }

    /**
     * A non-static inner class, so its button can reach the view's sshTerminalUtil. The button is
     * always the only graphic and is hidden on empty rows.
     */
    private class NodeWithLoginInfoButtonTableCell extends TableCell<NodeWithLoginInfo, Boolean> {
        private final Button loginButton = new Button("Login");

        public NodeWithLoginInfoButtonTableCell() {
            loginButton.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TERMINAL, Color.BLACK));
            setGraphic(loginButton);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Any binding is removed first, because setDisable on a bound property would
                // throw.
                loginButton.disableProperty().unbind();
                // Disabled when item is false, meaning no hostname. The action launches an SSH
                // terminal with the row's login service, and it is set again on each update
                // because the cell can move to another row.
                if (this.getTableRow().getItem() instanceof RspecNodeWithLoginInfo) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo) this.getTableRow().getItem();
                    loginButton.setDisable(!item);
                    loginButton.setOnAction(event -> sshTerminalUtil.launchSSHTerminal(rspecNodeWithLoginInfo.getLoginService()));
                }
                loginButton.setVisible(true);
            } else {
                loginButton.setVisible(false);
            }
        }
    }

    /**
     * One address pool table row: a pool together with one of its IPv4 entries, so a pool with
     * several addresses spreads over several rows.
     */
    private static class AddressPoolIPv4 {
        private final FXAddressPool addressPool;
        private final IPv4 iPv4;

        public AddressPoolIPv4(FXAddressPool addressPool, IPv4 iPv4) {
            this.addressPool = addressPool;
            this.iPv4 = iPv4;
        }

        public FXAddressPool getAddressPool() {
            return addressPool;
        }

        public IPv4 getiPv4() {
            return iPv4;
        }
    }

}
