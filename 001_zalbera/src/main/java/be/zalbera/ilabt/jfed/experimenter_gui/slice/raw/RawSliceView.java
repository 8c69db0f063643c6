/*
 * Shows the raw details of one experiment in a JavaFX pane: its slice, a merged table of SFA
 * slivers and GTS reservations, a table of node login entries, a table of IPv4 address pools, and
 * a syntax-highlighted view of the manifest XML chosen in a combo box. The constructor injects the
 * FXML controls, wires cell factories, context menus and width or height bindings, then registers
 * for experiment changes and for additions to the experiment's part list. The slice is stored once
 * by initializeSlice, called from the constructor or when the experiment state leaves PENDING, and
 * that method queues the first table fill on the JavaFX thread. Changes to GTS parts rebuild the
 * shared gtsNodesInfo list, which updateNodesTable merges with the node rows taken from the
 * manifest RSpec. Listeners wrapped in weak wrappers are held in strong fields, so they keep
 * firing as long as this view is reachable.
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
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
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

import com.github.twalcari.prettify.RTSyntaxHighlighter;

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
import javafx.event.ActionEvent;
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

import org.controlsfx.glyphfont.FontAwesome;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself with the experiment in the constructor, so state changes and added parts arrive
 * through the two callbacks near the end of the class.
 */
public class RawSliceView extends StackPane implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(RawSliceView.class);

    /**
     * Sentinel entry placed first in the manifest combo box; updateManifestView and saveManifest
     * compare the selection to this exact instance with != to tell it apart from the SfaAuthority
     * entries.
     */
    private static final String COMBINED_MANIFEST = "Combined Manifest RSpec";

    private final Experiment experiment;
    private final ManifestRspecSource canvasRspecSource;
    private final SSHTerminalUtil sshTerminalUtil;
    private final BrowserUtil browserUtil;
    private final JFedGuiPreferences jFedPreferences;
    private final AuthorityListModel authorityListModel;

    /**
     * Display-only converter for the combo box: an authority shows its HRN, the sentinel string
     * shows itself, and any other type throws; fromString always throws.
     */
    private final StringConverter<Object> manifestComboboxStringConverter = new StringConverter<Object>() {
        @Override
        public String toString(Object object) {
            if (object instanceof SfaAuthority) {
                return ((SfaAuthority)object).getHrn();
            } else if (object instanceof String) {
                return (String)object;
            } else {
                throw new UnsupportedOperationException("Only String and SfaAuthority are supported");
            }
        }

        @Override
        public Object fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };

    //VISUAL ELEMENTS
    @FXML private HBox initializingBox;
    @FXML private ScrollPane testbedsScrollPane;
    @FXML private VBox testbedsVBox;
    @FXML private TableView<Slice> sliceTableView;
    @FXML private TableColumn<Slice,String> sliceNameTableColumn;
    @FXML private TableColumn<Slice,String> sliceProjectTableColumn;
    @FXML private TableColumn<Slice, GeniUrn> sliceURNTableColumn;
    @FXML private TableColumn<Slice,Instant> sliceExpirationTimeTableColumn;

    /**
     * Rows are RawExperimentPart adapters rather than slivers, so SFA slivers and GTS reservations
     * can share one table with the same columns.
     */
    @FXML private TableView<RawExperimentPart> sliversTableView;
    @FXML private TableColumn<RawExperimentPart,String> sliverTestbedTableColumn;
    @FXML private TableColumn<RawExperimentPart,String> sliverIdTableColumn;
    @FXML private TableColumn<RawExperimentPart,Instant> sliverExpirationTimeTableColumn;
    @FXML private TableColumn<RawExperimentPart,StatusDetails> sliverStatusTableColumn;

    /**
     * Holds both RspecNodeWithLoginInfo and GtsNodeWithLoginInfo rows behind the common
     * NodeWithLoginInfo interface.
     */
    @FXML private TableView<NodeWithLoginInfo> nodesTableView;
    @FXML private TableColumn<NodeWithLoginInfo,String> nodeNameTableColumn;
    @FXML private TableColumn<NodeWithLoginInfo,String> hostnameTableColumn;
    @FXML private TableColumn<NodeWithLoginInfo,Number> portTableColumn;
    @FXML private TableColumn<NodeWithLoginInfo,String> usernameTableColumn;
    @FXML private TableColumn<NodeWithLoginInfo,Boolean> loginTableColumn;

    @FXML private Label addressPoolsLabel;
    @FXML private TableView<AddressPoolIPv4> addressPoolsTableView;
    @FXML private TableColumn<AddressPoolIPv4,String> addressPoolClientIdTableColumn;
    @FXML private TableColumn<AddressPoolIPv4,String> addressPoolTestbedTableColumn;
    @FXML private TableColumn<AddressPoolIPv4,String> ipAddressTableColumn;
    @FXML private TableColumn<AddressPoolIPv4,String> netmaskTableColumn;

    /**
     * Typed as Object because its items mix the COMBINED_MANIFEST string with SfaAuthority
     * entries.
     */
    @FXML private ComboBox<Object> manifestCombobox;
    @FXML private Label manifestLabel;
    @FXML private CodeArea manifestXmlView;

    //DATA
    private Slice slice = null; // set once in initializeSlice()
    private File prevSaveFile = null;
    /**
     * Held in a field so the highlighter object stays reachable for as long as this view.
     */
    private final RTSyntaxHighlighter highlighter;
    /**
     * Reacts only to additions to the experiment's part list and registers each added GTS part;
     * removals are not handled. It must live in a field because it is passed to the list inside a
     * WeakListChangeListener, which would otherwise let it be collected and stop firing.
     */
    private final ListChangeListener<ExperimentPart> experimentPartsListener = change -> {
        while (change.next()) {
            for (ExperimentPart experimentPart : change.getAddedSubList()) {
                if (experimentPart instanceof GtsExperimentPart) {
                    registerGtsExperimentPart((GtsExperimentPart) experimentPart);
                }
            }
        }
    };
    /**
     * Fires when a registered GTS part's reservation or resource changes and queues a full rebuild
     * of the GTS node rows on the JavaFX thread. Like the listener above, the field is the strong
     * reference behind weak wrappers.
     */
    private final InvalidationListener gtsInvalidationListener = observable -> {
        LOG.trace("Updating GTS parts");
        Platform.runLater(this::updateGtsReservations);
    };

    /**
     * Refreshes the whole view when the slice's manifest changes, running directly when already on
     * the JavaFX thread and queuing otherwise, since updateView touches controls.
     */
    private final InvalidationListener manifestInvalidationListener = observable -> {
        if (Platform.isFxApplicationThread()) {
            updateView();
        } else {
            Platform.runLater(this::updateView);
        }
    };

    /**
     * Latest GTS host rows; updateGtsReservations replaces the list as a whole rather than
     * mutating it, and updateNodesTable copies it into each rebuild of the nodes table. It starts
     * as an immutable empty list.
     */
    private List<GtsNodeWithLoginInfo> gtsNodesInfo = Collections.emptyList();

    /**
     * Maps a GTS reservation status onto the sliver status used by the status column: for example
     * RESERVED becomes UNINITIALISED and ACTIVE becomes READY. Any value without a case throws a
     * RuntimeException, and a null status throws a NullPointerException from the switch.
     */
    public static StatusDetails convertStatus(GtsXmlReservation.Status status) {
        switch (status) {
            case ACTIVATING:
            case RESERVING:
            case DEACTIVATING:
                return new StatusDetails(StatusDetails.SliverStatus.CHANGING);
            case ACTIVE:
                return new StatusDetails(StatusDetails.SliverStatus.READY);
            case RELEASING:
            case DEACTIVED:
            case DELETED:
                return new StatusDetails(StatusDetails.SliverStatus.UNALLOCATED);
            case RESERVED:
                return new StatusDetails(StatusDetails.SliverStatus.UNINITIALISED);
            case FAILURE:
                return new StatusDetails(StatusDetails.SliverStatus.FAIL);
            default:
                throw new RuntimeException("Unexpected status: " + status);
        }
    }

    public RawSliceView(Experiment experiment, ManifestRspecSource canvasRspecSource, SSHTerminalUtil sshTerminalUtil, BrowserUtil browserUtil, JFedGuiPreferences jFedPreferences, AuthorityListModel authorityListModel) {
        this.experiment = experiment;
        this.canvasRspecSource = canvasRspecSource;
        this.sshTerminalUtil = sshTerminalUtil;
        this.browserUtil = browserUtil;
        this.jFedPreferences = jFedPreferences;
        this.authorityListModel = authorityListModel;

        //inject all @FXML annotated elements
        FXMLUtil.injectFXML(this);

        // Keeps the testbed column 15 pixels narrower than its scroll pane and follows the pane as
        // it resizes.
        testbedsVBox.prefWidthProperty().bind(testbedsScrollPane.widthProperty().subtract(15));

        // Create table for slice(s)
        sliceNameTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getName()));
        sliceProjectTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getSubAuthorityName()));
        sliceURNTableColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getUrn()));
        sliceExpirationTimeTableColumn.setCellValueFactory(cellData -> cellData.getValue().expirationDateProperty());
        sliceExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));

        // Columns take 15, 15, 50 and 20 percent of the remaining width; for a 602 pixel table
        // that is 600 pixels split into 90, 90, 300 and 120.
        DoubleBinding sliceTableWidthLeft = sliceTableView.widthProperty().subtract(2); // -2 for borders
        sliceNameTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceProjectTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.15));
        sliceURNTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.5));
        sliceExpirationTimeTableColumn.prefWidthProperty().bind(sliceTableWidthLeft.multiply(0.2));

        // Create context menu for slice(s) to copy URN
        sliceTableView.setRowFactory(tableView -> {
            final TableRow<Slice> row = new TableRow<>();
            final ContextMenu sliceUrnContextMenu = new ContextMenu();
            final MenuItem copyUrnMenuItem = new MenuItem("Copy URN");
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

        // Create table for sliver(s) in slice
        sliverTestbedTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getTestbed()));
        sliverIdTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getId()));
        sliverExpirationTimeTableColumn.setCellValueFactory(cellData -> cellData.getValue().expirationTimeProperty());
        sliverExpirationTimeTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(StringConverters.INSTANT_STRING_CONVERTER));
        // Bound to the live status property, so the cell repaints when the status changes;
        // StatusTableCell turns the value into text and a colour class.
        sliverStatusTableColumn.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
        sliverStatusTableColumn.setCellFactory(column -> new StatusTableCell());

        // Retrieve id for context menu in ExperimentParts table
        sliversTableView.setRowFactory(tableView -> {
            final TableRow<RawExperimentPart> row = new TableRow<>();
            final ContextMenu sliverUrnContextMenu = new ContextMenu();
            final MenuItem copySliverUrnMenuItem = new MenuItem("Copy ID");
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

        // The status column keeps its own width and the rest is split 25/50/25; for a 702 pixel
        // table with a 100 pixel status column, 600 pixels remain, giving 150, 300 and 150.
        DoubleBinding sliverTableWidthLeft = sliversTableView.widthProperty().subtract(2).subtract(sliverStatusTableColumn.widthProperty());
        sliverTestbedTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));
        sliverIdTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.5));
        sliverExpirationTimeTableColumn.prefWidthProperty().bind(sliverTableWidthLeft.multiply(0.25));

        // Create table for node(s) in slice
        nodeNameTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getId())
        );

        hostnameTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getHostname())
        );

        portTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getPort())
        );

        usernameTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getUsername())
        );

        loginTableColumn.setCellValueFactory(cellData -> {
            // if hostname is not null, the standard login-button will be active
            // GtsNodeWithLoginInfo has no hostname; its button is enabled based on its VNC URL instead
            return new SimpleBooleanProperty(cellData.getValue().getHostname() != null);
        });

        loginTableColumn.setCellFactory((TableColumn<NodeWithLoginInfo,Boolean> column) -> {
            return new NodeWithLoginInfoButtonTableCell(); // SSH login or GTS VNC login
        });

        // Retrieve hostname, port and username for context menu in nodes table
        nodesTableView.setRowFactory(tableView -> {
            final TableRow<NodeWithLoginInfo> row = new TableRow<>();
            final ContextMenu loginContextManu = new ContextMenu();
            MenuItem copyLoginInfo = new MenuItem("Copy SSH login command");
            copyLoginInfo.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.TERMINAL));
            copyLoginInfo.setOnAction(event -> {
                boolean success = false;

                // Cannot copy SSH info for GtsNodeWithLoginInfo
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

                // Still false for GTS rows, empty rows and RSpec rows without a login service, all
                // of which get the error alert.
                if (!success) {
                    new Alert(Alert.AlertType.ERROR, "No SSH info available.").showAndWait();
                }
            });

            loginContextManu.getItems().add(copyLoginInfo);
            loginContextManu.getItems().add(new SeparatorMenuItem());

            // Add hostname
            MenuItem copyHostnameMenuItem = new MenuItem("Copy hostname");
            copyHostnameMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyHostnameMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                // GTS rows always report a null hostname, so for them this path always shows the
                // alert.
                if (row.getItem().getHostname() != null) {
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getHostname());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No hostname available").showAndWait();
                }
            });

            loginContextManu.getItems().add(copyHostnameMenuItem);

            // Add username
            MenuItem copyUsernameMenuItem = new MenuItem("Copy username");
            copyUsernameMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyUsernameMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                // Username is null for GTS rows and for RSpec rows without a login service, which
                // routes both to the alert.
                if (row.getItem().getUsername() != null) {
                    final RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo)row.getItem();
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(row.getItem().getUsername());
                    Clipboard.getSystemClipboard().setContent(content);
                } else {
                    new Alert(Alert.AlertType.ERROR, "No username available").showAndWait();
                }
            });

            loginContextManu.getItems().add(copyUsernameMenuItem);

            // Add port
            MenuItem copyPortMenuItem = new MenuItem("Copy port");
            copyPortMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
            copyPortMenuItem.setOnAction(event -> {
                if (row.getItem() == null) return;
                // getPort returns a boxed Integer, so null is the "no port" case; the non-null
                // value is unboxed for Integer.toString.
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

        // Height follows the row count with a 100 pixel floor: 5 rows give 5 * 28 + 27 = 167,
        // while 1 row gives 55 and is raised to 100. It is bound to the items list itself, so
        // updates must change that list in place.
        nodesTableView.prefHeightProperty().bind(
                Bindings.max(100, Bindings.size(nodesTableView.getItems()).multiply(28).add(27)) // 28 pixels per row + 27 pixels for header
        );

        // The login column width is read once with getPrefWidth instead of being bound, so later
        // changes to it do not reflow these columns. For a 402 pixel table and a 100 pixel login
        // column, 300 pixels remain: 90, 90, 60 and 60.
        nodeNameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2.0).multiply(0.3));
        hostnameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2.0).multiply(0.3));
        portTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2.0).multiply(0.2));
        usernameTableColumn.prefWidthProperty().bind(nodesTableView.widthProperty().subtract(loginTableColumn.getPrefWidth() + 2.0).multiply(0.2));


        // When there are no pools, the label and table are hidden and unmanaged, so they take no
        // space in the layout.
        final BooleanBinding addressPoolShouldBeVisible = Bindings.isEmpty(addressPoolsTableView.getItems()).not();
        addressPoolsTableView.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsTableView.visibleProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.managedProperty().bind(addressPoolShouldBeVisible);
        addressPoolsLabel.visibleProperty().bind(addressPoolShouldBeVisible);

        addressPoolClientIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getAddressPool().clientIdProperty());
        // Shows the HRN of the authority whose URN exactly matches the pool's component manager
        // id.
        addressPoolTestbedTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(authorityListModel.getByUrnExact(cellData.getValue().getAddressPool().getComponentManagerId()).getHrn()));
        ipAddressTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getAddress()));
        netmaskTableColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getiPv4().getNetmask()));

        // The four pool columns split the width minus 2 border pixels into equal quarters.
        addressPoolClientIdTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        addressPoolTestbedTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        ipAddressTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));
        netmaskTableColumn.prefWidthProperty().bind(addressPoolsTableView.widthProperty().subtract(2).multiply(0.25));

        addressPoolsTableView.prefHeightProperty().bind(
                Bindings.max(100, Bindings.size(addressPoolsTableView.getItems()).multiply(28).add(27)) // 28 pixels per row + 27 pixels for header
        );

        // Add context menu to copy address and netmask
        addressPoolsTableView.setRowFactory(tableView -> {
            // Each row has a menu that copies its IPv4 address or netmask as plain text.
            final TableRow<AddressPoolIPv4> row = new TableRow<>();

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

            ContextMenu contextMenu = new ContextMenu(
                    copyAddressMenuItem,
                    copyNetmaskMenuItem
            );

            row.setContextMenu(contextMenu);

            return row;
        });

        // Refresh the experiment parts table whenever this view becomes visible
        this.visibleProperty().addListener((InvalidationListener) observable -> {
            if (this.isVisible() && slice != null) {
                sliversTableView.itemsProperty().unbind();
                updateExperimentPartsTable();
            }
        });

        // Configure manifest combo box
        manifestCombobox.setConverter(manifestComboboxStringConverter);
        // The combo box starts with only the combined entry selected; updateView adds the
        // per-authority entries later, and each selection change refreshes the manifest text.
        manifestCombobox.getItems().add(COMBINED_MANIFEST);
        manifestCombobox.getSelectionModel().selectFirst();
        manifestCombobox.getSelectionModel().selectedItemProperty().addListener(observable -> updateManifestView());

        // Add line numbers to the code area
        manifestXmlView.setParagraphGraphicFactory(LineNumberFactory.get(manifestXmlView));

        // Bind width of XML code area with parent element
        manifestXmlView.prefWidthProperty().bind(testbedsVBox.widthProperty().subtract(42)); // -42 for paddings and scrollbar width

        // Configure the syntax highlighter (we don't have to do anything with it, just defining it springs it to life)
        highlighter = new RTSyntaxHighlighter(manifestXmlView, "xml");

        // Registering before reading experiment.getSlice() means a slice set at any point is
        // picked up either here or by onExperimentStateChange.
        experiment.addExperimentChangeListener(this);
        if (experiment.getSlice() != null) {
            initializeSlice(experiment.getSlice());
        }

        // The list listener sees only later additions, so parts already present are registered on
        // the next line.
        experiment.getParts().addListener(new WeakListChangeListener<>(experimentPartsListener));
        experiment.getParts().stream().filter(experimentPart -> experimentPart instanceof GtsExperimentPart).forEach(experimentPart -> registerGtsExperimentPart((GtsExperimentPart) experimentPart));

        // Fills the parts table immediately, even before any slice exists, so parts already
        // present are listed right away.
        updateExperimentPartsTable();
    }

    /**
     * Listens to both the reservation and the resource of the part through weak wrappers, then
     * calls the listener once by hand so the current reservation is shown without waiting for a
     * change.
     */
    private void registerGtsExperimentPart(GtsExperimentPart experimentPart) {
        experimentPart.reservationProperty().addListener(new WeakInvalidationListener(gtsInvalidationListener));
        experimentPart.resourceProperty().addListener(new WeakInvalidationListener(gtsInvalidationListener));
        gtsInvalidationListener.invalidated(null);
    }

    /**
     * Swaps the placeholder box for the content; the box is also unmanaged, so it takes no space,
     * and nothing in this class shows it again.
     */
    private void disableInitializingView() {
        initializingBox.setVisible(false);
        initializingBox.setManaged(false);
        testbedsScrollPane.setVisible(true);
    }

    /**
     * Builds a fresh list: the GTS rows first, then for each manifest node one row per login
     * service, or one row with a null login service when the node has none. A node with two login
     * services therefore yields two rows with the same id. The slice must be set, because it is
     * dereferenced at once.
     */
    private void updateNodesTable() {
        ObservableList<NodeWithLoginInfo> nodeWithLoginInfos = FXCollections.observableArrayList();

        nodeWithLoginInfos.addAll(gtsNodesInfo);

        if (slice.getManifestRspec() != null) {
            FXModelRspec modelRspec = (FXModelRspec)slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
            if (modelRspec != null) {
                for (FXRspecNode node : modelRspec.getNodes()) {
                    List<BasicStringRspec.LoginService> loginServices = slice.getManifestRspec().getNodeLoginInfo(node);

                    if (loginServices != null && !loginServices.isEmpty()) {
                        for (BasicStringRspec.LoginService loginService : loginServices) {
                            nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, loginService));
                        }
                    } else {
                        nodeWithLoginInfos.add(new RspecNodeWithLoginInfo(node, null));
                    }
                }

                // Sort table based on ID
                FXCollections.sort(nodeWithLoginInfos, Comparator.comparing(NodeWithLoginInfo::getId)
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

        // setAll replaces the contents of the existing list, which keeps the height binding on
        // that list's size valid; swapping in a new list with setItems would leave the binding on
        // the old one.
        nodesTableView.getItems().setAll(nodeWithLoginInfos);
    }

    /**
     * Flattens every pool into one row per IPv4 entry, so a pool with three addresses gives three
     * rows; without an FX model the table is cleared, and the visibility binding then hides the
     * section.
     */
    private void updateAddressPoolsTable() {
        if (slice.getManifestRspec() == null || slice.getManifestRspec().getModelRspec(ModelRspecType.FX) == null) {
            LOG.warn("Could not retrieve FXModelRspec from slice.getManifestRspec()!");
            addressPoolsTableView.getItems().clear();
            return;
        }

        FXModelRspec modelRspec = (FXModelRspec)slice.getManifestRspec().getModelRspec(ModelRspecType.FX);
        List<AddressPoolIPv4> newAddressPoolIPv4s = new ArrayList<>();
        for (FXAddressPool addressPool : modelRspec.getAddressPools()) {
            for (IPv4 iPv4 : addressPool.getIPv4s()) {
                newAddressPoolIPv4s.add(new AddressPoolIPv4(addressPool, iPv4));
            }
        }

        // setAll keeps the same list, so the visibility and height bindings on its size stay in
        // effect.
        addressPoolsTableView.getItems().setAll(newAddressPoolIPv4s);
    }

    /**
     * Does nothing while the experiment has no parts or no slice yet, which leaves the initializing
     * placeholder showing. The combo box rebuild also fires the
     * selection listener, so the manifest view may be refreshed more than once per call.
     */
    private void updateView() {
        // Return right away if no experiment parts are present at this point
        if (experiment.getParts().isEmpty() || slice == null) {
            return;
        }

        // Past this point both a slice and at least one part exist, so the real content replaces
        // the placeholder.
        disableInitializingView();

        updateNodesTable();
        updateAddressPoolsTable();

        // Update manifest combo box and trigger update of manifest view
        Object oldSelection = manifestCombobox.getSelectionModel().getSelectedItem();
        // Copied into a new ArrayList so the sort does not reorder the slice's own collection;
        // sorting is by authority name.
        List<SfaAuthority> manifestAMsList = new ArrayList<>(slice.getManifestComponentManagers());

        // Sort manifest AMs
        manifestAMsList.sort(Comparator.comparing(SfaAuthority::getName));

        // The combined entry stays first, followed by the sorted authorities.
        ObservableList<Object> allManifests = FXCollections.observableArrayList(); // Can't use overloaded setAll() on ObservableList<Object> because of ambiguous method call
        allManifests.add(COMBINED_MANIFEST);
        allManifests.addAll(manifestAMsList);
        manifestCombobox.setItems(allManifests);
        manifestCombobox.getSelectionModel().select(oldSelection); // For correct behaviour, select previous selection before updating manifest view

        // Called explicitly because reselecting the same entry may not fire the selection
        // listener, yet the manifest content may have changed.
        updateManifestView();
    }

    /**
     * Shows the combined manifest when nothing is selected or the sentinel is selected, and
     * otherwise shows the manifest of the selected authority. The XML is reformatted by XmlUtil
     * before it replaces the code area's text.
     */
    @FXML
    private void updateManifestView() {
        if (slice == null || slice.getManifestRspec() == null) {
            return;
        }

        // Checked only when assertions are enabled; controls must be changed on the JavaFX thread.
        assert(Platform.isFxApplicationThread());

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        if (!manifestCombobox.getSelectionModel().isEmpty() && manifestCombobox.getSelectionModel().getSelectedItem() != COMBINED_MANIFEST) {
            assert(manifestCombobox.getSelectionModel().getSelectedItem() instanceof SfaAuthority);
            // The per-authority lookup may yield null, which leads to the "No manifest available"
            // text below.
            manifestRspecSource = slice.getSpecificManifestRspec((SfaAuthority)manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource != null) {
            manifestXmlView.replaceText(XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString()));
        } else {
            manifestXmlView.replaceText("No manifest available");
        }
    }

    /**
     * Picks the manifest in the same way as updateManifestView, formats it on the JavaFX thread,
     * asks for a target file, and writes it on a background thread. The initial folder is the user
     * home, replaced by the manifest folder preference if that folder exists, or else by the
     * request folder preference if that one exists, and prevSaveFile overrides them all when set.
     */
    @FXML
    private void saveManifest() {
        if (slice == null || slice.getManifestRspec() == null) {
            return;
        }

        assert(Platform.isFxApplicationThread());

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        if (manifestCombobox.getSelectionModel().getSelectedItem() != COMBINED_MANIFEST) {
            assert(manifestCombobox.getSelectionModel().getSelectedItem() instanceof SfaAuthority);
            manifestRspecSource = slice.getSpecificManifestRspec((SfaAuthority)manifestCombobox.getSelectionModel().getSelectedItem());
        }

        if (manifestRspecSource == null) {
            LOG.warn("No manifest available to save");
            return;
        }

        // The file name offered is the combo box label plus ".mrspec", for example "Combined
        // Manifest RSpec.mrspec", or the authority's HRN followed by ".mrspec".
        final String selectedTitleString = manifestComboboxStringConverter.toString(manifestCombobox.getSelectionModel().getSelectedItem());
        final String manifestXmlString = XmlUtil.formatXmlFromString(manifestRspecSource.getRspecXmlString());

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Manifest RSpec");
        fc.getExtensionFilters().add(FileUtils.MANIFEST_RSPEC_EXTENSION_FILTER);
        fc.setInitialFileName(selectedTitleString + ".mrspec");

        // Set default directory
        if (System.getProperty("user.home") != null) {
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        //check if manifest rspec preference
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)) {
            // A preference pointing to a folder that no longer exists is skipped and the earlier
            // default stays.
            File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        }
        //else check if request rspec preference
        else if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
            File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        }

        if (prevSaveFile != null) {
            fc.setInitialDirectory(prevSaveFile.getParentFile());
        }

        // Blocks until the dialog closes; a null result means the user cancelled, and nothing is
        // written.
        File saveFile = fc.showSaveDialog(this.getScene().getWindow());
        if (saveFile == null) {
            return;
        }
        // The chosen folder becomes the manifest folder preference for the next save; it is stored
        // before the extension is added, which does not change the parent folder.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST, saveFile.getParentFile().getAbsolutePath());
        // Adds the extension only when it is missing: "a/x" becomes "a/x.mrspec", while
        // "a/x.mrspec" stays as it is.
        if (!saveFile.getAbsolutePath().endsWith(".mrspec")) {
            saveFile = new File(saveFile.getAbsolutePath() + ".mrspec");
        }

        // Create task to save string in a file in a new thread, so the GUI does not gets blocked while saving
        final String fileContents = manifestXmlString;
        final File finalSaveFile = saveFile;
        // The task runs on a plain new thread; both the file and the content are captured in final
        // locals before the thread starts, so the task never reads the controls.
        Task<Void> saveTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Saving manifest in \"" + finalSaveFile.getAbsolutePath() + "\"");

                // Save string in file
                try (FileWriter writer = new FileWriter(finalSaveFile)) {
                    writer.write(fileContents);
                    writer.flush();
                    writer.close();
                }
                catch (IOException ex) {
                    LOG.error("Error while saving experiment to file '" + finalSaveFile.getAbsolutePath() + "'", ex);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            JFDialogs.create()
                                    .owner(RawSliceView.this)
                                    .message("An error occurred while saving the rspec.")
                                    .masthead("Error")
                                    .title("Error")
                                    .showException(ex);
                        }
                    });
                    return null;
                }

                updateMessage("Successfully saved experiment in \"" + finalSaveFile.getAbsolutePath() + "\"");

                return null;
            }
        };

        new Thread(saveTask).start();
    }

    /**
     * Null until initializeSlice has run.
     */
    public Slice getSlice() {
        return slice;
    }

    /**
     * Rebuilds the table from scratch: one row for each sliver of every SFA part, and one row for
     * each GTS part that has a reservation. A GTS part still waiting for its reservation gets no
     * row now and a watcher that queues another rebuild on the JavaFX thread.
     */
    private void updateExperimentPartsTable() {
        final List<RawExperimentPart> mergedList = new ArrayList<>();

        for (ExperimentPart experimentPart : experiment.getParts()) {
            if (experimentPart instanceof SfaExperimentPart) {
                mergedList.addAll(
                        ((SfaExperimentPart)experimentPart).getSlivers().stream().map(sliver -> new SliverRawExperimentPart(sliver)).collect(Collectors.toList())
                );
            }

            if (experimentPart instanceof GtsExperimentPart) {
                GtsExperimentPart gtsExperimentPart = (GtsExperimentPart)experimentPart;

                if (gtsExperimentPart.getReservation() != null) {
                    mergedList.add(new GtsRawExperimentPart(gtsExperimentPart.getGeantTestbedType(), gtsExperimentPart.getReservation()));
                } else {
                    // Repopulate the table once the reservation becomes available
                    new ExecuteOnNotNull<GtsXmlReservation>(gtsExperimentPart.reservationProperty()) {
                        @Override
                        public void run() {
                            Platform.runLater(() -> updateExperimentPartsTable());
                        }
                    };
                }
            }
        }

        // Sorts by testbed and then by id as strings, so GTS reservation ids "10" and "9" appear
        // in that order.
        mergedList.sort(Comparator.comparing(RawExperimentPart::getTestbed).thenComparing(RawExperimentPart::getId));

        // setAll keeps the list that the height binding set up in initializeSlice is watching.
        sliversTableView.getItems().setAll(mergedList);
    }

    /**
     * The field is set at once on the calling thread, so getSlice is non-null before the tables
     * are filled by the queued JavaFX work. The assert allows a single initialisation, which
     * onExperimentStateChange respects by checking for null.
     */
    private void initializeSlice(Slice slice) {
        assert(this.slice == null);
        this.slice = slice;

        LOG.debug("Initializing RawSliceView with slice {}", slice.getUrn());

        // Enqueue code initialising GUI elements in JavaFX thread
        Platform.runLater(() -> {
            sliceTableView.getItems().add(slice);
            // Any change to the slice's sliver list rebuilds the parts table; this listener is
            // added directly, so the slice's list keeps a strong reference to it.
            slice.getSlivers().addListener((InvalidationListener) observable -> updateExperimentPartsTable());
            updateExperimentPartsTable();

            // Adjust height of table to amount of rows currently present
            sliversTableView.prefHeightProperty().bind(
                    Bindings.max(100, Bindings.size(sliversTableView.getItems()).multiply(25).add(27)) // 25 pixels per row + 27 pixels for header
            );

            // Add listener to update manifest table
            slice.manifestRspecProperty().addListener(new WeakInvalidationListener(manifestInvalidationListener));
            // Initialise manifest view once with whatever is inside the slice already
            updateView();
        });
    }

    /**
     * Acts only on the first state that is not PENDING while no slice is stored; later state
     * changes do nothing here.
     */
    @Override
    public void onExperimentStateChange(ExperimentState newState) {
        // Slice might not be initialised when this method is first called, hence the replication of the code from the constructor here
        if (slice == null && newState != ExperimentState.PENDING) {
            assert experiment.getSlice() != null; // the slice should've been set before the state leaves PENDING
            initializeSlice(experiment.getSlice());
        }
    }

    /**
     * Queues all three refreshes together on the JavaFX thread; updateView returns early while
     * there is no slice, but the parts table and the GTS rows are still rebuilt.
     */
    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        Platform.runLater(() -> {
            updateView();
            updateExperimentPartsTable();
            updateGtsReservations();
        });
    }

    /**
     * Collects the host rows of every GTS part that has a reservation into a new list and replaces
     * gtsNodesInfo. The nodes table is refreshed only when a slice exists, because
     * updateNodesTable dereferences it.
     */
    private void updateGtsReservations() {
        List<GtsNodeWithLoginInfo> newGtsNodeInfoList = new ArrayList<>();
        for (ExperimentPart experimentPart : experiment.getParts()) {
            if (experimentPart instanceof GtsExperimentPart) {
                GtsExperimentPart gtsExperimentPart = (GtsExperimentPart)experimentPart;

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

    /**
     * Keeps only resources of type Host, one row each; the supplier passed to toCollection returns
     * the caller's list, so the rows are appended to result directly and the collect result is not
     * used.
     */
    private void processNodesInReservation(GtsExperimentPart experimentPart, List<GtsNodeWithLoginInfo> result) {
        LOG.debug("Processing nodes in reservation {}", experimentPart.getName());

        experimentPart.getResourcesInReservation().stream()
                .filter(resource -> resource.getType() == GtsXmlResource.Type.Host)
                .map(resource -> new GtsNodeWithLoginInfo(experimentPart.getGeantTestbedType(), resource))
                .collect(Collectors.toCollection(() -> result));
    }

    /**
     * Pairs a pool with one of its IPv4 entries, one address pool table row each.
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

    /**
     * A single Login button is reused by the cell across the rows it is recycled for. RSpec rows
     * get a fixed enabled state and launch an SSH terminal with the row's login service; GTS rows
     * have the disabled state bound to their VNC URL, so the button enables live once a URL
     * appears, and open that URL in a browser.
     */
    private class NodeWithLoginInfoButtonTableCell extends TableCell<NodeWithLoginInfo, Boolean> {
        private final Button loginButton = new Button("Login");

        public NodeWithLoginInfoButtonTableCell() {
            loginButton.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TERMINAL, Color.BLACK));
            setGraphic(loginButton);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The unbind has to come before setDisable, since setting a bound property throws.
                loginButton.disableProperty().unbind(); // unbind previous item
                if (getTableRow().getItem() instanceof RspecNodeWithLoginInfo) {
                    RspecNodeWithLoginInfo rspecNodeWithLoginInfo = (RspecNodeWithLoginInfo) getTableRow().getItem();

                    loginButton.setDisable(!item); // item is not null here, as the cellValueFactory returns a SimpleBooleanProperty
                    loginButton.setOnAction((ActionEvent event) -> sshTerminalUtil.launchSSHTerminal(rspecNodeWithLoginInfo.getLoginService()));
                } else if (getTableRow().getItem() instanceof GtsNodeWithLoginInfo) {
                    final GtsNodeWithLoginInfo gtsNodeWithLoginInfo = (GtsNodeWithLoginInfo)getTableRow().getItem();
                    loginButton.disableProperty().bind(gtsNodeWithLoginInfo.vncUrlProperty().isNull());
                    loginButton.setOnAction((ActionEvent event) -> browserUtil.openUrlInBrowser(gtsNodeWithLoginInfo.getVncUrl()));
                }

                // Shown again here because the same cell may have been hidden while it was empty.
                loginButton.setVisible(true);
            } else {
                // If empty, hide the button
                loginButton.setVisible(false);
            }
        }
    }

    /**
     * Row for a GTS Host resource: it has no SSH details, so hostname, port and username are null,
     * and its login goes through a VNC URL that is taken from the resource's "console" capability
     * and recomputed whenever the capabilities change.
     */
    public static class GtsNodeWithLoginInfo implements NodeWithLoginInfo {
        private final GeantTestbedType gtt;
        private final GtsXmlResource resource;
        private final ObjectProperty<URL> vncUrl = new SimpleObjectProperty<>();
        /**
         * Kept in a field because the resource only holds it through a WeakInvalidationListener;
         * the listener lives as long as this row object.
         */
        private final InvalidationListener capabilitiesListener = observable -> updateVncUrl();

        private GtsNodeWithLoginInfo(GeantTestbedType gtt, GtsXmlResource resource) {
            this.gtt = gtt;
            this.resource = resource;

            resource.capabilitiesProperty().addListener(new WeakInvalidationListener(capabilitiesListener));

            updateVncUrl();
        }

        /**
         * Sets the URL when the "console" capability parses as a URL; a missing capability or a
         * malformed value sets null, which disables the Login button through its binding.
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
            // Prefixes the testbed name, so testbed name T and resource id r1 give "[GTS T] r1".
            return "[GTS " + gtt.getName() + "] " + resource.getId();
        }

        @Override
        public String getHostname() {
            // Null hostname makes the login column value false and sends the copy menu items to
            // their alerts.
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

    /**
     * One manifest node combined with at most one login service; with a null service the hostname,
     * port and username are null, and the Login button stays disabled.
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
            // The client id is shared by all rows of the same node, one row per login service.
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

    /**
     * Common row type of the nodes table; getId must be non-null for the sort in updateNodesTable,
     * while the other three may be null.
     */
    private interface NodeWithLoginInfo {
        String getId();
        String getHostname();
        Integer getPort();
        String getUsername();
    }

    /**
     * Shows a status as its enum name and a matching CSS class that colours the cell.
     */
    private static class StatusTableCell extends TableCell<RawExperimentPart, StatusDetails> {
        /**
         * Colours by the overall status of the details.
         */
        private static String statusToStyleClass(StatusDetails status) {
            return statusToStyleClass(status.getGlobalStatus());
        }

        /**
         * Each enum value has its own class; a value without a case throws
         * IllegalArgumentException.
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

            // Remove any existing item related style-classes to prevent unwanted color-labels
            for (StatusDetails.SliverStatus s : StatusDetails.SliverStatus.values()) {
                getStyleClass().remove(statusToStyleClass(s));
            }

            if (empty) {
                setText("");
            } else {
                // For a READY status the text is "READY" and the class is testbed-status-ready.
                setText(item.getGlobalStatus().name());
                getStyleClass().add(statusToStyleClass(item));
            }
        }
    }

    /**
     * Adapts a GTS reservation to a table row, with its status converted through convertStatus.
     */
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
            // The numeric reservation id is shown as a string, which is how the parts table sorts
            // it.
            return Integer.toString(reservation.getId());
        }

        @Override
        public Instant getExpirationTime() {
            // The reservation's zoned end time becomes an Instant so it matches the column type
            // used for slivers.
            return reservation.getEndTime().toInstant();
        }

        @Override
        public ObjectExpression<Instant> expirationTimeProperty() {
            // Each call builds a new binding on the end time property, so the cell follows later
            // changes to the reservation's end time.
            return new TransformingObjectBinding<>(reservation.endTimeProperty(), ChronoZonedDateTime::toInstant);
        }

        @Override
        public StatusDetails getStatus() {
            return convertStatus(reservation.getStatus());
        }

        @Override
        public ObjectExpression<StatusDetails> statusProperty() {
            // Derived from the reservation's status property through convertStatus, so a status
            // without a mapping throws when it is computed.
            return new TransformingObjectBinding<>(reservation.statusProperty(), RawSliceView::convertStatus);
        }
    }

    /**
     * Passes a sliver's own values and properties straight through, so the cells follow the sliver
     * directly.
     */
    public static class SliverRawExperimentPart implements RawExperimentPart {
        private final Sliver sliver;

        private SliverRawExperimentPart(Sliver sliver) {
            this.sliver = sliver;
        }

        @Override
        public String getTestbed() {
            // The testbed column shows the authority's name, whereas the pools table shows HRNs.
            return sliver.getAuthority().getName();
        }

        @Override
        public String getId() {
            // The id column and the Copy ID menu use the sliver's URN string.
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
     * Common row type of the parts table; the property methods feed the cell value factories, so
     * they must return observable values that track changes.
     */
    public interface RawExperimentPart {
        String getTestbed();
        String getId();
        Instant getExpirationTime();
        ObjectExpression<Instant> expirationTimeProperty();
        StatusDetails getStatus();
        ObjectExpression<StatusDetails> statusProperty();
    }

}
