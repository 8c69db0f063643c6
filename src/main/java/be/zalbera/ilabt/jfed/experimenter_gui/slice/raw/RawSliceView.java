/*
 * Shows an experiment's slice as raw data in a JavaFX pane: a one-row slice table, a table of
 * slivers and GTS reservations, a table of nodes with login actions, a table of address pools, and
 * a syntax-highlighted manifest XML viewer that can save to file. The constructor wires every
 * table and then either initializes the slice at once or waits for an experiment state change.
 * Once initializeSlice has stored the slice, manifest changes drive updateView, which refreshes
 * the node, address pool and manifest parts. Changes on GTS experiment parts rebuild the shared
 * gtsNodesInfo list, which updateNodesTable merges with the RSpec nodes. Several listeners are
 * kept in fields because they are registered only through weak wrappers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.raw;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TransformingObjectBinding;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.XmlUtil;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPart;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.raw.RTSyntaxHighlighter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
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
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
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
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess"})
public class RawSliceView extends StackPane implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(RawSliceView.class);
    // Sentinel first item of the manifest combobox; updateManifestView and saveManifest test for
    // it with != (reference comparison), so the combobox must hold this same constant instance, as
    // the constructor and updateView add it.
    private static final String COMBINED_MANIFEST = "Combined Manifest RSpec";

    private final Experiment experiment;
    private final ManifestRspecSource canvasRspecSource;
    private final SSHTerminalUtil sshTerminalUtil;
    private final BrowserUtil browserUtil;
    private final JFedGuiPreferences jFedPreferences;
    private final TestbedInfoSource testbedInfoSource;

    // Turns combobox items into display text: a Testbed gives its long name, a Server its name,
    // and a String is shown as it is; any other type throws. saveManifest also uses it to build
    // the initial file name. Only this direction is implemented, and fromString throws.
    private final StringConverter<Object> manifestComboboxStringConverter = new StringConverter<Object>() {
        @Override
        public String toString(Object object) {
            if (object instanceof Testbed) {
                return ((Testbed) object).getLongName();
            } else if (object instanceof Server) {
                return ((Server) object).getName();
            } else if (object instanceof String) {
                return (String) object;
            } else {
                throw new UnsupportedOperationException("Only String and Server/Testbed are supported");
            }
        }

        @Override
        public Object fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };

    //Initializing View
    @FXML
    private HBox initializingBox;

    //Testbeds View
    @FXML
    private ScrollPane testbedsScrollPane;
    @FXML
    private VBox testbedsVBox;
    @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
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

    //Manifest view
    @FXML
    @SuppressWarnings({"NullableProblems"})
    private ComboBox<Object> manifestCombobox;
    @FXML
    private Label manifestLabel;
    @FXML
    private CodeArea manifestXmlView;
    // Null until initializeSlice sets it, which happens once (guarded by an assert), so most
    // update methods return early or are skipped while it is null.
    private Slice slice = null;
    // Needs manifestXmlView, so it is created only after the FXML injection in the constructor.
    private final RTSyntaxHighlighter highlighter;

    // Kept in a field because the experiment's parts list holds it only through a
    // WeakListChangeListener; without this strong reference it could be garbage collected and stop
    // firing. It reacts only to added parts, and only GTS parts get registered.
    private final ListChangeListener<ExperimentPart> experimentPartsListener = change -> {
        while (change.next()) {
            for (ExperimentPart experimentPart : change.getAddedSubList()) {
                if (experimentPart instanceof GtsExperimentPart) {
                    registerGtsExperimentPart((GtsExperimentPart) experimentPart);
                }
            }
        }
    };
    // Shared by the reservation and resource properties of every registered GTS part; the rebuild
    // is posted with runLater so it runs on the FX application thread whatever thread fired the
    // change.
    private final InvalidationListener gtsInvalidationListener = observable -> {
        LOG.trace("Updating GTS parts");
        Platform.runLater(this::updateGtsReservations);
    };
    // Runs updateView directly when already on the FX thread, otherwise schedules it there,
    // because updateView touches UI controls.
    private final InvalidationListener manifestInvalidationListener = observable -> {
        if (Platform.isFxApplicationThread()) {
            updateView();
        } else {
            Platform.runLater(this::updateView);
        }
    };

    // Replaced as a whole by updateGtsReservations rather than edited in place; updateNodesTable
    // puts its entries into the nodes table before the RSpec nodes. It stays empty until the first
    // GTS update runs.
    private List<GtsNodeWithLoginInfo> gtsNodesInfo = Collections.emptyList();

    // Maps a GTS reservation status to the sliver status used by the status column: ACTIVE becomes
    // READY, RESERVED becomes UNINITIALISED, ACTIVATING, DEACTIVATING and RESERVING become
    // CHANGING, RELEASING, DEACTIVED and DELETED become UNALLOCATED, and FAILURE becomes FAIL. Any
    // other value throws, and a null status fails when the switch evaluates it. Each call builds a
    // new StatusDetails.
    public static StatusDetails convertStatus(GtsXmlReservation.Status status) {
        switch (status) {
            case ACTIVATING:
                return new StatusDetails(StatusDetails.SliverStatus.CHANGING);
            case ACTIVE:
                return new StatusDetails(StatusDetails.SliverStatus.READY);
            case DEACTIVATING:
                return new StatusDetails(StatusDetails.SliverStatus.CHANGING);
            case RELEASING:
            case DEACTIVED:
                return new StatusDetails(StatusDetails.SliverStatus.UNALLOCATED);
            case RESERVED:
                return new StatusDetails(StatusDetails.SliverStatus.UNINITIALISED);
            case RESERVING:
                return new StatusDetails(StatusDetails.SliverStatus.CHANGING);
            case DELETED:
                return new StatusDetails(StatusDetails.SliverStatus.UNALLOCATED);
            case FAILURE:
                return new StatusDetails(StatusDetails.SliverStatus.FAIL);
            default:
                throw new RuntimeException("Unexpected status: " + status);
        }
    }

    public RawSliceView(Experiment experiment,
                        ManifestRspecSource canvasRspecSource,
                        SSHTerminalUtil sshTerminalUtil,
                        BrowserUtil browserUtil,
                        JFedGuiPreferences jFedPreferences,
                        TestbedInfoSource testbedInfoSource) {
        this.experiment = experiment;
        this.canvasRspecSource = canvasRspecSource;
        this.sshTerminalUtil = sshTerminalUtil;
        this.browserUtil = browserUtil;
        this.jFedPreferences = jFedPreferences;
        this.testbedInfoSource = testbedInfoSource;
        // Must come before everything below, because every @FXML field stays null until the FXML
        // is injected.
        FXMLUtil.injectFXML(this);

        //Testbeds View

        testbedsVBox.prefWidthProperty().bind(testbedsScrollPane.widthProperty().subtract(15));

        // These columns copy plain getter values into read-only wrappers, so they show a snapshot;
        // the expiration column instead binds to the slice's live property so it updates when the
        // date changes.
        sliceNameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getName()));

        sliceProjectTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getSubAuthorityName()));

        sliceURNTableColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getUrn()));

        sliceExpirationTimeTableColumn.setCellValueFactory(cellData -> cellData.getValue().expirationDateProperty());
        sliceExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));

        // The slice table width minus 2 is split 15/15/50/20 percent. For example, a table 1002
        // wide leaves 1000, giving name 150, project 150, URN 500 and expiration 200.
        DoubleBinding sliceTableWidthLeft = sliceTableView.widthProperty().subtract(2);
        sliceNameTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceProjectTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceURNTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.5));
        sliceExpirationTimeTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.2));

        // Each row gets a context menu to copy a URN. The action reads the view's slice field;
        // this table is filled only in initializeSlice, with that same slice.
        sliceTableView.setRowFactory(table -> {
            TableRow<Slice> row = new TableRow<>();

            ContextMenu sliceUrnContextMenu = new ContextMenu();

            MenuItem copyUrnMenuItem = new MenuItem("Copy URN");
            copyUrnMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyUrnMenuItem.setOnAction(event -> {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(slice.getUrnString());
                clipboard.setContent(content);
            });

            sliceUrnContextMenu.getItems().add(copyUrnMenuItem);

            row.setContextMenu(sliceUrnContextMenu);
            return row;
        });

        sliverTestbedTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getTestbed()));

        sliverIdTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getId()));

        // Bound to the live expiration property so that renewals show without rebuilding the
        // table; the converter formats the Instant as text.
        sliverExpirationTimeTableColumn.setCellValueFactory(cellData -> cellData.getValue().expirationTimeProperty());
        sliverExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));

        sliverStatusTableColumn.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
        // StatusTableCell shows the status name and colours the cell through a style class.
        sliverStatusTableColumn.setCellFactory((column) -> new StatusTableCell());

        // The null check in the copy action covers empty rows, where a context menu can still open
        // even though no item is present.
        sliversTableView.setRowFactory(table -> {
            TableRow<RawExperimentPart> row = new TableRow<>();

            ContextMenu sliverUrnContextMenu = new ContextMenu();

            MenuItem copySliverUrnMenuItem = new MenuItem("Copy ID");
            copySliverUrnMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copySliverUrnMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getId());
                clipboard.setContent(content);
            });

            sliverUrnContextMenu.getItems().add(copySliverUrnMenuItem);

            row.setContextMenu(sliverUrnContextMenu);
            return row;
        });

        // The status column's own width is subtracted first, so testbed, ID and expiration share
        // only the rest at 25/50/25 percent. For example, a table 802 wide with a 100 wide status
        // column leaves 700, giving 175, 350 and 175.
        DoubleBinding sliverTableWidthLeft = sliversTableView.widthProperty().subtract(2).subtract(sliverStatusTableColumn.widthProperty());
        sliverTestbedTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));
        sliverIdTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.5));
        sliverExpirationTimeTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));

        // The port column uses an object wrapper because the port is an Integer that can be null
        // for rows without login data.
        nodeNameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getId()));

        hostnameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getHostname()));

        portTableColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getPort()));

        usernameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getUsername()));

        // The cell value is true when a hostname exists. GTS rows always return a null hostname,
        // so for them it is false, and the button cell takes their state from the VNC URL instead.
        loginTableColumn.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getHostname() != null));
        loginTableColumn.setCellFactory((column) -> new NodeWithLoginInfoButtonTableCell());

        // The context menu actions all work on the row's current item and show an error alert
        // instead of copying when the needed field is null.
        nodesTableView.setRowFactory(table -> {
            TableRow<NodeWithLoginInfo> row = new TableRow<>();

            ContextMenu loginContextManu = new ContextMenu();


            MenuItem copyLoginInfo = new MenuItem("Copy SSH login command");
            copyLoginInfo.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.TERMINAL));
            // Only RSpec rows that carry a login service can produce a command, in the form "ssh
            // <user>@<host> -p <port>"; for example, user u, host h and port 22 give "ssh u@h -p
            // 22". GTS rows and empty rows fall through to the error alert.
            copyLoginInfo.setOnAction(event -> {
                boolean success = false;
                if (row.getItem() instanceof RspecNodeWithLoginInfo) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo)row.getItem();
                    final ClipboardContent content = new ClipboardContent();
                    if (rspecNodeWithLoginInfo.getLoginService() != null) {
                        BasicStringRspec.LoginService loginService = rspecNodeWithLoginInfo.getLoginService();
                        content.putString("ssh " + loginService.getUsername() + "@" + loginService.getHostname() + " -p " + loginService.getPort());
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
            // GTS rows have no hostname, so for them this action always shows the alert.
            copyHostnameMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                if (row.getItem().getHostname() != null) {
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getHostname());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No hostname available").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyHostnameMenuItem);

            MenuItem copyUsernameMenuItem = new MenuItem("Copy username");
            copyUsernameMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            // A null username, as on every GTS row and on RSpec rows without a login service,
            // leads to the alert.
            copyUsernameMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                if (row.getItem().getUsername() != null) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo)row.getItem();
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getUsername());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No username available").showAndWait();
                }
            });
            loginContextManu.getItems().add(copyUsernameMenuItem);

            MenuItem copyPortMenuItem = new MenuItem("Copy port");
            copyPortMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            // The port is an Integer, so it is checked for null before it is unboxed into
            // Integer.toString.
            copyPortMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                if (row.getItem().getPort() != null) {
                    final ClipboardContent content = new ClipboardContent();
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

        // The height is 28 per row plus 27, never less than 100. For example, 3 rows give 111,
        // while 2 rows give 83, which is raised to 100. It is bound to the items list itself, so
        // that list must be updated in place (setAll) rather than replaced.
        nodesTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(nodesTableView.getItems()).multiply(28).add(27)));

        // The login column's preferred width is read once here and not bound, so later changes to
        // it are not reflected. The rest of the width is split 30/30/20/20 percent.
        nodeNameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2).multiply(0.3));
        hostnameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2).multiply(0.3));
        portTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2).multiply(0.2));
        usernameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2).multiply(0.2));

        // While the list is empty, the pool table and its label are hidden and unmanaged, so they
        // take up no layout space. Clearing the list therefore hides them.
        BooleanBinding addressPoolShouldBeVisible = Bindings.isEmpty(addressPoolsTableView.getItems()).not();
        addressPoolsTableView.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsTableView.visibleProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.visibleProperty().bind(addressPoolShouldBeVisible);

        // The client id binds to the pool's live property, while the testbed name is looked up
        // once by the exact component manager URN.
        addressPoolClientIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getAddressPool().clientIdProperty());

        addressPoolTestbedTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(testbedInfoSource.getByUrnExact(cellData.getValue().getAddressPool().getComponentManagerId()).getName()));

        ipAddressTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getAddress()));

        netmaskTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getNetmask()));

        // The four columns each get a quarter of the width minus 2.
        addressPoolClientIdTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        addressPoolTestbedTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        ipAddressTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        netmaskTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));

        // Same height formula as the nodes table: 28 per row plus 27, at least 100.
        addressPoolsTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(addressPoolsTableView.getItems()).multiply(28).add(27)));

        // Context menu to copy the IP address or the netmask of the row's IPv4 entry.
        addressPoolsTableView.setRowFactory((table) -> {
            TableRow<AddressPoolIPv4> row = new TableRow<>();

            MenuItem copyAddressMenuItem = new MenuItem("Copy IP Address");
            copyAddressMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyAddressMenuItem.setOnAction(event -> {
                final ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getiPv4().getAddress());
                Clipboard.getSystemClipboard().setContent(content);
            });
            MenuItem copyNetmaskMenuItem = new MenuItem("Copy Netmask");
            copyNetmaskMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyNetmaskMenuItem.setOnAction(event -> {
                final ClipboardContent content = new ClipboardContent();
                content.putString(row.getItem().getiPv4().getNetmask());
                Clipboard.getSystemClipboard().setContent(content);
            });
            ContextMenu contextMenu = new ContextMenu(copyAddressMenuItem, copyNetmaskMenuItem);
            row.setContextMenu(contextMenu);

            return row;
        });

        // Each time the pane turns visible after a slice is known, the sliver table's items are
        // unbound and rebuilt from the experiment's current parts.
        this.visibleProperty().addListener(observable -> {
            if (isVisible() && slice != null) {
                //clear listener
                sliversTableView.itemsProperty().unbind();

                //refresh content
                updateExperimentPartsTable();
            }
        });

        //Manifest view

        manifestCombobox.setConverter(manifestComboboxStringConverter);
        // The combined manifest is the first item and starts out selected, so until per-server
        // manifests are listed the viewer shows the combined one.
        manifestCombobox.getItems().add(COMBINED_MANIFEST);
        manifestCombobox.getSelectionModel().selectFirst();
        // Any change of selection reloads the viewer text for the newly chosen manifest.
        manifestCombobox.getSelectionModel().selectedItemProperty().addListener(observable -> updateManifestView());

        // Adds line numbers in the margin of the XML viewer.
        manifestXmlView.setParagraphGraphicFactory(LineNumberFactory.get(manifestXmlView));
        // The viewer width follows the testbeds column minus 42.
        manifestXmlView.prefWidthProperty().bind(testbedsVBox.widthProperty().subtract(42));

        highlighter = new RTSyntaxHighlighter(manifestXmlView, "xml");

        // Registering here lets onExperimentStateChange initialize the slice later if the
        // experiment has none yet.
        experiment.addExperimentChangeListener(this);

        if (experiment.getSlice() != null) {
            initializeSlice(experiment.getSlice());
        }

        // The weak wrapper sees only parts added from now on, so the GTS parts that already exist
        // are registered right after.
        experiment.getParts().addListener((ListChangeListener<? super ExperimentPart>) new WeakListChangeListener<>(experimentPartsListener));
        experiment.getParts().stream().filter(experimentPart -> experimentPart instanceof GtsExperimentPart).forEach(experimentPart -> {
            registerGtsExperimentPart((GtsExperimentPart) experimentPart);
        });
        // Fills the sliver table at once, even before any slice exists, from whatever parts the
        // experiment already has.
        updateExperimentPartsTable();
    }

    // Hooks the shared GTS listener to both properties of the part through weak wrappers, then
    // calls it once so that a reservation which already exists is shown without waiting for a
    // change.
    private void registerGtsExperimentPart(GtsExperimentPart experimentPart) {
        experimentPart.reservationProperty().addListener(new WeakInvalidationListener(gtsInvalidationListener));
        experimentPart.resourceProperty().addListener(new WeakInvalidationListener(gtsInvalidationListener));
        gtsInvalidationListener.invalidated(null);
    }

    // Hides the initializing box and removes it from layout, then shows the scroll pane.
    // updateView calls it on every refresh, and repeated calls leave the same state.
    private void disableInitializingView() {
        initializingBox.setVisible(false);
        initializingBox.setManaged(false);

        testbedsScrollPane.setVisible(true);
    }

    // Needs a non-null slice, which all its callers check. GTS nodes are added first; then each
    // RSpec node in the FX manifest model adds one row per login service, or a single row with no
    // login service when it has none. The combined list is sorted only when the model exists;
    // otherwise the GTS rows keep the order they were built in.
    private void updateNodesTable() {
        ObservableList<NodeWithLoginInfo> nodeWithLoginInfos = FXCollections.observableArrayList();

        nodeWithLoginInfos.addAll(gtsNodesInfo);

        if (slice.getManifestRspec() != null) {
            FXModelRspec modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
            if (modelRspec != null) {
                for (FXRspecNode node : modelRspec.getNodes()) {
                    List<BasicStringRspec.LoginService> loginServices = slice.getManifestRspec().getNodeLoginInfo(node);
                    if (loginServices != null && !loginServices.isEmpty()) {
                        for(BasicStringRspec.LoginService loginService : loginServices) {
                            nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, loginService));
                        }
                    } else {
                        nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, null));
                    }
                }
                // Sorts by id, then hostname, port and username, with nulls last at each level. In
                // natural String order, GTS ids starting with "[" come after ids starting with
                // digits or uppercase letters and before those starting with lowercase ones. For
                // example, one node with two login services on ports 22 and 2222 on the same host
                // gives two adjacent rows, with port 22 first.
                FXCollections.sort(nodeWithLoginInfos,
                        Comparator.comparing(NodeWithLoginInfo::getId, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getHostname, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getPort, Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(NodeWithLoginInfo::getUsername, Comparator.nullsLast(Comparator.naturalOrder())));
            } else {
                LOG.info("Could not retrieve FXModelRspec from slice.getManifestRspec(). Not initialized yet?");
            }
        } else {
            LOG.info("Could not retrieve manifest from slice.getManifestRspec(). Not initialized yet?");
        }
        // setAll keeps the same items list, so the height binding made on that list in the
        // constructor keeps tracking it.
        nodesTableView.getItems().setAll(nodeWithLoginInfos);
    }

    // Turns every address pool into one row per IPv4 entry; a pool with three addresses gives
    // three rows. Without a manifest or an FX model, the table is cleared, and the visibility
    // binding then hides it and its label.
    private void updateAddressPoolsTable() {
        if (slice.getManifestRspec() != null && slice.getManifestRspec().getModelRspec(ModelRspecType.FX) != null) {
            FXModelRspec modelRspec = (FXModelRspec) slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
            List<AddressPoolIPv4> newAddressPoolIPv4s = new ArrayList<>();
            if (modelRspec != null) {
                for (FXAddressPool addressPool : modelRspec.getAddressPools()) {
                    for (IPv4 iPv4 : addressPool.getIPv4s()) {
                        newAddressPoolIPv4s.add(new AddressPoolIPv4(addressPool, iPv4));
                    }
                }
            }
            // Replaced in place, for the same reason as in the nodes table: the visibility and
            // height bindings track this exact list.
            addressPoolsTableView.getItems().setAll(newAddressPoolIPv4s);
        } else {
            LOG.warn("Could not retrieve FXModelRspec from slice.getManifestRspec()!");
            addressPoolsTableView.getItems().clear();
        }
    }

    // While the experiment has no parts or no slice yet, the initialising view stays shown and
    // nothing is filled in.
    private void updateView() {
        if (experiment.getParts().isEmpty() || slice == null) {
            // initialization: there are no nodes, addresspools, etc
            return;
        }

        disableInitializingView();


        // Runs after the slice check, because both table updates dereference the slice.
        updateNodesTable();
        updateAddressPoolsTable();

        // The remembered selection is selected again after the item list is swapped, so the user's
        // chosen manifest survives a refresh.
        Object oldSelection = manifestCombobox.getSelectionModel().getSelectedItem();

        // Servers are sorted by name and listed after the combined entry.
        List<Server> manifestAMsList = new ArrayList<>(slice.getManifestComponentManagers());
        manifestAMsList.sort(Comparator.comparing(Server::getName));

        //If you initialise a _new_ ObservableArray from a pre-sourted ArrayList, will it still be sorted?
        ObservableList<Object> allManifests = FXCollections.observableArrayList();
        allManifests.add(COMBINED_MANIFEST);
        allManifests.addAll(manifestAMsList);

        manifestCombobox.setItems(allManifests);
        manifestCombobox.getSelectionModel().select(oldSelection);

        // Refreshes the text even when the selection ends up unchanged, since the manifest content
        // itself may have changed.
        updateManifestView();
    }

    // Leaves the current text alone when there is no slice or manifest yet. It shows the combined
    // manifest by default; if a Server is selected, it shows that server's own manifest, and a
    // null result gives a placeholder message. The XML is reformatted before display.
    @FXML
    private void updateManifestView() {
        if (slice == null) {
            return;
        }
        if (slice.getManifestRspec() == null) {
            return;
        }

        // Everything below replaces text in a UI control, so this method is expected to run on the
        // FX thread.
        assert Platform.isFxApplicationThread();

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();

        if (!manifestCombobox.getSelectionModel().isEmpty()
                && manifestCombobox.getSelectionModel().getSelectedItem() != COMBINED_MANIFEST) {
            assert manifestCombobox.getSelectionModel().getSelectedItem() instanceof Server;
            manifestRspecSource = slice.getSpecificManifestRspec((Server) manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource != null) {
            manifestXmlView.replaceText(XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString()));
        } else {
            manifestXmlView.replaceText("No manifest available");
        }
    }

    // Chooses the manifest the same way as updateManifestView, then asks the user for a file and
    // writes the reformatted XML on a background thread. It returns without doing anything when
    // there is no slice, no manifest or no chosen source, or when the user cancels the dialog.
    @FXML
    private void saveManifest() {
        if (slice == null) {
            return;
        }
        if (slice.getManifestRspec() == null) {
            return;
        }

        assert Platform.isFxApplicationThread();

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();

        if (manifestCombobox.getSelectionModel().getSelectedItem() != COMBINED_MANIFEST) {
            assert manifestCombobox.getSelectionModel().getSelectedItem() instanceof Server;
            manifestRspecSource = slice.getSpecificManifestRspec((Server) manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource == null) {
            LOG.warn("No manifest available to save");
            return;
        }

        // The suggested file name is the combobox label plus ".mrspec"; for example, the combined
        // entry suggests "Combined Manifest RSpec.mrspec".
        String selectedTitleString = manifestComboboxStringConverter.toString(manifestCombobox.getSelectionModel().getSelectedItem());
        String manifestXmlString = XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString());

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Manifest RSpec");
        fc.getExtensionFilters().add(FileUtils.MANIFEST_RSPEC_EXTENSION_FILTER);
        fc.setInitialFileName(selectedTitleString + ".mrspec");
        // The start folder is the user's home directory, unless a saved manifest folder exists. If
        // no manifest folder is saved, a saved request folder is used when it exists. A saved
        // manifest folder that no longer exists does not fall back to the request folder.
        if (System.getProperty("user.home") != null) {
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        File dir;
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)) {
            dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        } else if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
            dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        }
        File saveFile = fc.showSaveDialog(getScene().getWindow());
        if (saveFile == null) {
            return;
        }
        // The chosen folder is saved as the manifest folder, so the next save dialog opens there.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST, saveFile.getParentFile().getAbsolutePath());

        // Adds the extension when it is missing; for example, "out.xml" becomes "out.xml.mrspec".
        if (!saveFile.getAbsolutePath().endsWith(".mrspec")) {
            saveFile = new File(saveFile.getAbsolutePath() + ".mrspec");
        }

        // The lambda and the anonymous task need effectively final copies, and the XML was already
        // formatted on the FX thread, so the task only writes it.
        final String fileContents = manifestXmlString;
        final File finalSaveFile = saveFile;

        Task<Void> saveTask = new Task<Void>() {
            @Override
            protected Void call() {
                updateMessage("Saving manifest in \"" + finalSaveFile.getAbsolutePath() + "\"");
                try {
                    try (FileWriter writer = new FileWriter(finalSaveFile)) {
                        writer.write(fileContents);
                        writer.flush();
                    }
                } catch (IOException ex) {
                    LOG.error("Error while saving experiment to file '" + finalSaveFile.getAbsolutePath() + "'", ex);
                    // The write error is logged and then reported in a dialog, which is shown
                    // through runLater because the task runs off the FX thread.
                    Platform.runLater(() -> JFDialogs.create().owner(RawSliceView.this)
                            .message("An error occurred while saving the rspec.")
                            .masthead("Error")
                            .title("Error")
                            .showException(ex));
                    return null;
                }
                updateMessage("Successfully saved experiment in \"" + finalSaveFile.getAbsolutePath() + "\"");
                return null;
            }

        };
        // A plain thread runs the write so that the UI does not block on file I/O.
        new Thread(saveTask).start();
    }

    // Null until the experiment's slice has been initialized.
    @Nullable
    public Slice getSlice() {
        return slice;
    }

    // Builds one row per SFA sliver and one row per GTS part that has a reservation. For a GTS
    // part whose reservation is still null, an ExecuteOnNotNull is created on its reservation
    // property, and its run() schedules this method again on the FX thread. Rows are sorted by
    // testbed label, then by id.
    private void updateExperimentPartsTable() {
        List<RawExperimentPart> mergedList = new ArrayList<>();
        for (ExperimentPart experimentPart : experiment.getParts()) {
            if (experimentPart instanceof SfaExperimentPart) {
                mergedList.addAll(
                        ((SfaExperimentPart) experimentPart).getSlivers().stream()
                                .map(sliver -> new SliverRawExperimentPart(sliver))
                                .collect(Collectors.toList()));
            }
            if (experimentPart instanceof GtsExperimentPart) {
                GtsExperimentPart gtsExperimentPart = (GtsExperimentPart) experimentPart;
                if (gtsExperimentPart.getReservation() != null) {
                    mergedList.add(new GtsRawExperimentPart(gtsExperimentPart.getGeantTestbedType(), gtsExperimentPart.getReservation()));
                } else {
                    new ExecuteOnNotNull<GtsXmlReservation>(gtsExperimentPart.reservationProperty()) {
                        @Override
                        public void run() {
                            Platform.runLater(RawSliceView.this::updateExperimentPartsTable);
                        }
                    };
                }
            }
        }

        mergedList.sort(Comparator.comparing(RawExperimentPart::getTestbed)
                .thenComparing(RawExperimentPart::getId));

        // setAll keeps the list that the sliver table's height binding tracks.
        sliversTableView.getItems().setAll(mergedList);
    }

    // Must be called only while no slice is set. The field is set at once on the calling thread,
    // so later state changes see it and skip a second initialization, while all UI work is posted
    // to the FX thread.
    private void initializeSlice(@Nonnull Slice slice) {
        assert this.slice == null;
        this.slice = slice;

        LOG.debug("Initializing RawSliceView with slice {}", slice.getUrn());
        Platform.runLater(() -> {
            sliceTableView.getItems().add(slice);

            // Any change to the slice's slivers rebuilds the sliver table. This listener is
            // strong, so it lives as long as the slice's sliver list.
            slice.getSlivers().addListener((InvalidationListener) observable -> updateExperimentPartsTable());

            updateExperimentPartsTable();

            // The sliver table uses 25 per row plus 27, at least 100; for example, 4 slivers give
            // 127, and 2 slivers give 77, which is raised to 100.
            sliversTableView.prefHeightProperty().bind(Bindings.max(100, Bindings.size(sliversTableView.getItems()).multiply(25).add(27)));

            //Nodes table view
            slice.manifestRspecProperty().addListener(new WeakInvalidationListener(manifestInvalidationListener));

            // Fills the nodes, address pools and manifest right away, without waiting for the
            // first manifest change.
            updateView();
        });
    }

    // Initializes the slice only once: the state must have left PENDING, the experiment must have
    // a slice, and none may be set here yet, because a second call would break initializeSlice's
    // precondition.
    @Override
    public void onExperimentStateChange(ExperimentState newState) {
        if (slice == null && newState != ExperimentState.PENDING && experiment.getSlice() != null) {
            assert experiment.getSlice() != null;
            initializeSlice(experiment.getSlice());
        }
    }

    // A new part can bring slivers, a GTS reservation or nodes, so all three views are refreshed
    // together on the FX thread.
    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        Platform.runLater(() -> {
            updateView();
            updateExperimentPartsTable();
            updateGtsReservations();
        });
    }

    // Rebuilds the whole GTS node list from every GTS part that has a reservation, then refreshes
    // the nodes table if a slice exists. Without a slice, the list waits for the first updateView,
    // which reads it through updateNodesTable. Each rebuild creates new node objects, and each one
    // registers its own capabilities listener.
    private void updateGtsReservations() {
        List<GtsNodeWithLoginInfo> newGtsNodeInfoList = new ArrayList<>();

        for (ExperimentPart experimentPart : experiment.getParts()) {
            if (experimentPart instanceof GtsExperimentPart) {
                GtsExperimentPart gtsExperimentPart = (GtsExperimentPart) experimentPart;
                if (gtsExperimentPart.getReservation() != null) {
                    processNodesInReservation(gtsExperimentPart, newGtsNodeInfoList);
                }
            }
        }

        gtsNodesInfo = newGtsNodeInfoList;
        if (slice != null) {
            updateNodesTable();
        }
    }

    // Only Host resources become rows; other resource types in the reservation are skipped.
    private void processNodesInReservation(GtsExperimentPart experimentPart,
                                           List<GtsNodeWithLoginInfo> result) {
        LOG.debug("Processing nodes in reservation {}", experimentPart.getName());
        experimentPart.getResourcesInReservation().stream()
                .filter(resource -> resource.getType() == GtsXmlResource.Type.Host)
                .map(resource -> new GtsNodeWithLoginInfo(experimentPart.getGeantTestbedType(), resource))
                .forEach(result::add);
    }

    // One address pool table row: a pool together with one of its IPv4 entries.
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

    // Each cell keeps a single Login button that updateItem rewires whenever the cell is reused
    // for another row. The disable property is unbound first because a GTS row may have bound it,
    // and a bound property cannot be set directly. RSpec rows disable the button when there is no
    // hostname and open an SSH terminal; GTS rows disable it while no VNC URL is known and open
    // that URL in the browser. Empty cells hide the button.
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
                loginButton.disableProperty().unbind();

                if (getTableRow().getItem() instanceof RspecNodeWithLoginInfo) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo) getTableRow().getItem();

                    // The item comes from the login column's value, which is true only when a
                    // hostname exists.
                    loginButton.setDisable(! item);
                    loginButton.setOnAction(e -> {
                        sshTerminalUtil.launchSSHTerminal(rspecNodeWithLoginInfo.getLoginService());
                    });
                } else if (getTableRow().getItem() instanceof GtsNodeWithLoginInfo) {
                    GtsNodeWithLoginInfo gtsNodeWithLoginInfo = (GtsNodeWithLoginInfo)getTableRow().getItem();

                    loginButton.disableProperty().bind(gtsNodeWithLoginInfo.vncUrlProperty().isNull());
                    loginButton.setOnAction(event -> {
                        browserUtil.openUrlInBrowser(gtsNodeWithLoginInfo.getVncUrl());
                    });
                }

                loginButton.setVisible(true);
            } else {
                loginButton.setVisible(false);
            }
        }
    }

    // Wraps one GTS Host resource as a node row. Hostname, port and username are always null, so
    // the SSH and copy actions show alerts for these rows; login works only through the console
    // URL. The URL is read from the resource's "console" capability and refreshed whenever the
    // capabilities change.
    public static class GtsNodeWithLoginInfo implements NodeWithLoginInfo {
        private final GeantTestbedType gtt;
        private final GtsXmlResource resource;
        /**
         * Kept in a field because the capabilities property holds it only weakly; it stays active
         * as long as this row object is reachable.
         */
        private final InvalidationListener capabilitiesListener = observable -> updateVncUrl();

        private GtsNodeWithLoginInfo(GeantTestbedType gtt, GtsXmlResource resource) {
            this.gtt = gtt;
            this.resource = resource;

            // Instance field initializers, including vncUrl below, run before the constructor
            // body, so updateVncUrl can set vncUrl here.
            resource.capabilitiesProperty().addListener(new WeakInvalidationListener(capabilitiesListener));

            updateVncUrl();
        }

        private final ObjectProperty<URL> vncUrl = new SimpleObjectProperty<>();

        /**
         * Sets the URL to null when the capabilities are missing, lack a "console" entry, or hold
         * a malformed URL; the malformed case is logged as a warning.
         */
        private void updateVncUrl() {
            URL newVncUrl = null;
            if (resource.getCapabilities() != null && resource.getCapabilities().containsKey("console")) {
                try {
                    newVncUrl = new URL(resource.getCapabilities().get("console"));
                    LOG.info("Found login-url {} for GTS resource {} (providerId: {})", newVncUrl, resource.getId(), resource.getProviderId());
                } catch (MalformedURLException e) {
                    LOG.warn("Got invalid URL {} while processing GTS resource {}", resource.getCapabilities().get("console"), resource.getProviderId(), e);
                }
            } else {
                LOG.info("No login-url found for GTS resource {} (providerId: {})", resource.getId(), resource.getProviderId());
            }
            vncUrl.setValue(newVncUrl);
        }

        @Override
        public String getId() {
            // For example, a testbed type named X with resource id r1 gives "[GTS X] r1".
            return "[GTS " + gtt.getName() + "] "+resource.getId();
        }

        @Override
        public String getHostname() {
            return null;
        }

        @Override
        public Integer getPort() {
            return null;
        }

        @Override
        public String getUsername() {
            return null;
        }

        public URL getVncUrl() {
            return vncUrl.get();
        }

        public ObjectProperty<URL> vncUrlProperty() {
            return vncUrl;
        }
    }

    // Wraps a manifest node with one of its login services, or with null when it has none; a null
    // service makes hostname, port and username all null, which disables the Login button.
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
            return loginService != null ? loginService.getHostname() : null;
        }

        @Override
        public Integer getPort() {
            return loginService != null ? loginService.getPort() : null;
        }

        @Override
        public String getUsername() {
            return loginService != null ? loginService.getUsername() : null;
        }

        public FXRspecNode getRspecNode() {
            return rspecNode;
        }

        public BasicStringRspec.LoginService getLoginService() {
            return loginService;
        }
    }

    // Common row type of the nodes table; every getter may return null, which the sort handles by
    // placing nulls last.
    private interface NodeWithLoginInfo {
        String getId();

        String getHostname();

        Integer getPort();

        String getUsername();
    }

    // Shows the global status name and adds a matching CSS style class. All status classes are
    // removed first, because cells are reused and old classes would otherwise pile up.
    private static class StatusTableCell extends TableCell<RawExperimentPart, StatusDetails> {

        private static String statusToStyleClass(StatusDetails status) {
            return statusToStyleClass(status.getGlobalStatus());
        }

        /**
         * Covers the six listed statuses; any other value throws IllegalArgumentException.
         */
        private static String statusToStyleClass(StatusDetails.SliverStatus status) {
            switch (status) {
                case READY:
                    return "testbed-status-ready";
                case CHANGING:
                    return "testbed-status-changing";
                case FAIL:
                    return "testbed-status-fail";
                case UNALLOCATED:
                    return "testbed-status-unallocated";
                case UNINITIALISED:
                    return "testbed-status-uninitialised";
                case UNKNOWN:
                    return "testbed-status-unknown";
            }
            throw new IllegalArgumentException();
        }

        @Override
        protected void updateItem(StatusDetails item, boolean empty) {
            super.updateItem(item, empty);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Update sliver status with {} and {}", item, empty);
            }
            for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
                getStyleClass().remove(statusToStyleClass(s));
            }

            if (empty){
                setText("");
            } else {
                // Reached only for non-empty cells, where the item is expected to be non-null.
                setText(item.getGlobalStatus().name());
                getStyleClass().add(statusToStyleClass(item));
            }
        }

    }

    // Shows a GTS reservation as a sliver-table row: the testbed label gets a "[GTS] " prefix, and
    // the id is the reservation's numeric id as text. The property methods build derived bindings
    // that convert the end time to an Instant and the status through convertStatus; each call
    // creates a new binding.
    private class GtsRawExperimentPart implements RawExperimentPart {
        private final GeantTestbedType gtt;
        private final GtsXmlReservation reservation;

        private GtsRawExperimentPart(GeantTestbedType gtt, GtsXmlReservation reservation) {
            this.gtt = gtt;
            this.reservation = reservation;
        }

        @Override
        public String getTestbed() {
            return "[GTS] " + gtt.getName();
        }

        @Override
        public String getId() {
            return Integer.toString(reservation.getId());
        }

        @Override
        public Instant getExpirationTime() {
            return reservation.getEndTime().toInstant();
        }

        @Override
        public ObjectExpression<Instant> expirationTimeProperty() {
            return new TransformingObjectBinding<>(reservation.endTimeProperty(), ChronoZonedDateTime::toInstant);
        }

        @Override
        public StatusDetails getStatus() {
            return convertStatus(reservation.getStatus());
        }

        @Override
        public ObjectExpression<StatusDetails> statusProperty() {
            return new TransformingObjectBinding<>(reservation.statusProperty(), RawSliceView::convertStatus);
        }
    }

    // Passes the sliver's own values and live properties straight through, so status and
    // expiration cells update when the sliver changes.
    public static class SliverRawExperimentPart implements RawExperimentPart{
        private final Sliver sliver;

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

    // Row contract for the sliver table: getTestbed and getId drive the sort in
    // updateExperimentPartsTable, and the two property methods feed the live expiration and status
    // columns.
    public interface RawExperimentPart {
        String getTestbed();
        String getId();
        Instant getExpirationTime();
        ObjectExpression<Instant> expirationTimeProperty();
        StatusDetails getStatus();
        ObjectExpression<StatusDetails> statusProperty();
    }
}
