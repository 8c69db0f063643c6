/*
 * A JavaFX panel, loaded from FXML, lets the user name an RSpec node and bind it to a concrete
 * node found by a SPARQL search. In basic mode, each criterion ticked in a menu adds a filter
 * view, and the views' createFilter fragments are joined into a query body. In advanced mode, the
 * user edits that body directly, between a fixed query header and a closing brace. Search hands
 * the body to a background SparqlService; results are sorted, shown in a combo box and a map
 * dialog, and the node's current binding is preselected. setMainApp and setNode must be called
 * before searching or saving, because the handlers and filter list are created there and the
 * result handling reads the node.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.controller;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.OntologyAdaptivePropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.ResultMapDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.QueryFilter;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.query.SparqlService;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view.FilterCriteriaView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view.MapFilterView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view.RangeFilterView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view.ValueFilterView;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.FlatIcon;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.jena.query.QueryException;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.Syntax;
import org.controlsfx.dialog.ExceptionDialog;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * Controller for the node specification window. 
 */
public class NodePropertyOverview extends BorderPane {

    /**
     * Renders a result as "[authority] resourceName", using the component manager URN's top-level
     * authority and the component URN's resource name; null renders as an empty string. Only this
     * direction works: fromString throws, so an editable combo box that commits typed text would
     * fail.
     */
    public static final StringConverter<SparqlService.NodeInfo> NODE_INFO_STRING_CONVERTER = new StringConverter<SparqlService.NodeInfo>() {
        @Override
        public String toString(SparqlService.NodeInfo object) {
            return object == null ? "" : "[" + object.getComponentManagerUrn().getTopLevelAuthority() + "] " + object.getComponentUrn().getResourceName();
        }

        @Override
        public SparqlService.NodeInfo fromString(String string) {
            throw new UnsupportedOperationException();
        }
    };
    @FXML
    private MenuButton mnuCriteria;
    @FXML
    private TextField nameTextField;
    @FXML
    private FlowPane flowPane;
    @FXML
    private BorderPane basicPane;
    @FXML
    private BorderPane advancedPane;
    @FXML
    private VBox advancedContentPane;
    @FXML
    private Button searchButton;
    @FXML
    private ComboBox<SparqlService.NodeInfo> nodeList;
    @FXML
    private Button switchToAdvancedButton;
    @FXML
    private Button switchToBasicButton;
    @FXML
    private ToggleButton mapButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;
    @FXML
    private GridPane searchGrid;
    /**
     * Created in the constructor rather than injected; holds only the user-editable body between
     * the fixed header and the closing brace.
     */
    private TextArea advancedQueryTextArea;
    /**
     * False shows the basic pane and true shows the advanced pane, through bindings made in the
     * constructor.
     */
    private BooleanProperty advanced = new SimpleBooleanProperty(false);
    private OntologyAdaptivePropertiesDialog mainApp;
    /**
     * One service instance is reused for every search; its running state disables the search
     * controls and shows the progress indicator.
     */
    private final SparqlService service = new SparqlService();
    @FXML
    private ProgressIndicator indicator;
    /**
     * Compares URNs by their full string form, so sorting is plain lexicographic order on the URN
     * text.
     */
    private static final Comparator<GeniUrn> URN_COMPARATOR = (o1, o2) -> o1.toString().compareTo(o2.toString());

    private Map<String, List<String>> crit;
    private Map<String, String> reversedCrit;
    /**
     * Filters currently ticked in the criteria menu, in the order they were added; this order
     * decides the order of fragments in the basic query. Stays null until setMainApp runs.
     */
    private List<QueryFilter> queryFilters;
    private ToggleGroup toggleGroup;
    /**
     * The node being edited: its current URNs drive preselection after a search, and Save writes
     * the chosen URNs back into it.
     */
    private RspecNode node;
    private ModelRspec modelRspec;
    /**
     * A single map dialog per panel; it receives the same sorted result list as the combo box.
     */
    private final ResultMapDialog resultMapDialog;

    @FXML
    private void initialize() {
        // Runs after FXML injection; disabling search and the criteria menu while a query runs
        // keeps the filter set from changing mid-query.
        searchButton.disableProperty().bind(service.runningProperty());
        mnuCriteria.disableProperty().bind(service.runningProperty());

    }

    public NodePropertyOverview() {
        // Must come first: every @FXML field used below is null until injection has run.
        FXMLUtil.injectFXML(this);
        nameTextField.setTooltip(new Tooltip("Only alphanumerical, maxLat. " + getMaximumNodeNameLength() + " characters"));
        nodeList.setConverter(NODE_INFO_STRING_CONVERTER);
        // Read-only header area showing the fixed prefixes and the opening of the SELECT query.
        // Its text matches the header that isAdvancedQueryValid prepends, so the colour check
        // reflects the query the user sees.
        TextArea beforeQueryTextArea = new TextArea();
        beforeQueryTextArea.setEditable(false);
        beforeQueryTextArea.setStyle("-fx-background-color: #cccccc");

        beforeQueryTextArea.setText("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
                "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
                "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
                "PREFIX omn: <http://open-multinet.info/ontology/omn#>\n" +
                "PREFIX omnfed: <http://open-multinet.info/ontology/omn-federation#>\n" +
                "PREFIX omnres: <http://open-multinet.info/ontology/omn-resource#>\n" +
                "PREFIX omnlc: <http://open-multinet.info/ontology/omn-lifecycle#>\n" +
                "PREFIX omnwireless: <http://open-multinet.info/ontology/omn-domain-wireless#>\n" +
                "PREFIX omncomp: <http://open-multinet.info/ontology/omn-component#>\n" +
                "PREFIX dbpedia: <http://dbpedia.org/property/>\n" +
                "\n" +
                "SELECT DISTINCT ?node ?cm ?lat ?lon WHERE {\n" +
                "  ?node omnlc:managedBy ?cm.\n" +
                "  ?node rdf:type omnres:Node.\n" +
                "OPTIONAL {  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#long> ?lon.\n" +
                "  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#lat> ?lat. }.");
        beforeQueryTextArea.setPrefRowCount(16);
        advancedQueryTextArea = new TextArea();
        advancedQueryTextArea.setWrapText(true);
        advancedQueryTextArea.setPromptText("Enter SPARQL-Query");
        // Re-parses the whole query on every edit: empty text is black, a body that parses is
        // green and anything else is red.
        advancedQueryTextArea.textProperty().addListener((InvalidationListener) observable -> {
            if (advancedQueryTextArea.getText().isEmpty()) {
                advancedQueryTextArea.setStyle("-fx-text-fill: black;");
            } else if (isAdvancedQueryValid()) {
                advancedQueryTextArea.setStyle("-fx-text-fill: green;");
            } else {
                advancedQueryTextArea.setStyle("-fx-text-fill: red;");
            }
        });
        advancedQueryTextArea.setPrefRowCount(10);
        // Read-only footer holding the brace that closes the WHERE block opened in the header.
        TextArea afterQueryTextArea = new TextArea();
        afterQueryTextArea.setEditable(false);
        afterQueryTextArea.setStyle("-fx-background-color: #cccccc");
        afterQueryTextArea.setText("}");
        afterQueryTextArea.setPrefRowCount(1);
        advancedContentPane.getChildren().addAll(beforeQueryTextArea, advancedQueryTextArea, afterQueryTextArea);
        // The two panes are switched by visibility only; both stay in the scene, so the hidden
        // pane keeps its state.
        basicPane.visibleProperty().bind(advanced.not());
        advancedPane.visibleProperty().bind(advanced);
        searchButton.disableProperty().bind(service.runningProperty());
        indicator.visibleProperty().bind(service.runningProperty());
        resultMapDialog = new ResultMapDialog();
        // A node picked on the map is selected in the combo box. This works because the map holds
        // the same NodeInfo objects as the combo box items.
        resultMapDialog.resultProperty().addListener((InvalidationListener) observable -> nodeList.getSelectionModel().select(resultMapDialog.getResult()));
        // Keeps the map toggle in step with the window: closing the map dialog by any means
        // unselects the toggle.
        resultMapDialog.getDialogStage().setOnHidden(event -> {
            mapButton.setSelected(false);
        });
        // The map can only be opened once a search has produced at least one result.
        mapButton.disableProperty().bind(Bindings.isEmpty(nodeList.getItems()));
        service.setOnSucceeded(event -> {
            // Sorts a new copy of the result list, so the service's own value keeps its order.
            List<SparqlService.NodeInfo> result = new ArrayList<>(service.getValue());
            // Orders first by component manager URN text, then by component URN text; two nodes
            // under the same manager end up ordered by their component URNs.
            Collections.sort(result, Comparator.comparing(SparqlService.NodeInfo::getComponentManagerUrn, URN_COMPARATOR).thenComparing(SparqlService.NodeInfo::getComponentUrn, URN_COMPARATOR));
            nodeList.getItems().setAll(result);
            // Preselects the first result whose manager and component URNs both equal the node's
            // current ones; if no result matches, no selection is made here.
            Optional<SparqlService.NodeInfo> currentNodeInfo = result.stream().filter(ni -> ni.getComponentManagerUrn().equals(node.getComponentManagerId()) && ni.getComponentUrn().equals(node.getComponentId())).findFirst();
            if (currentNodeInfo.isPresent()) {
                nodeList.getSelectionModel().select(currentNodeInfo.get());        
            }
            resultMapDialog.setNodes(result);
        });
        // Shows the query exception in a dialog owned by the enclosing window, so mainApp must
        // already be set.
        service.setOnFailed(event -> {
            ExceptionDialog errorAlert = new ExceptionDialog(service.getException());
            errorAlert.initOwner(mainApp.getScene().getWindow());
            errorAlert.setContentText(service.getException().getMessage());
            errorAlert.setHeaderText("Could not execute query!");
            errorAlert.setTitle("Query error");
            errorAlert.showAndWait();
        });
    }

    /**
     * Check if the query is valid in advanced mode
     *
     * @return True if valid
     */
    public boolean isAdvancedQueryValid() {
        // Checks syntax only, by parsing header, body and closing brace together with Jena;
        // nothing is executed. For example, an unmatched "{" in the body leaves the WHERE block
        // unclosed and parsing throws QueryException, giving false.
        try {
            QueryFactory.create("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
                "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
                "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
                "PREFIX omn: <http://open-multinet.info/ontology/omn#>\n" +
                "PREFIX omnfed: <http://open-multinet.info/ontology/omn-federation#>\n" +
                "PREFIX omnres: <http://open-multinet.info/ontology/omn-resource#>\n" +
                "PREFIX omnlc: <http://open-multinet.info/ontology/omn-lifecycle#>\n" +
                "PREFIX omnwireless: <http://open-multinet.info/ontology/omn-domain-wireless#>\n" +
                "PREFIX omncomp: <http://open-multinet.info/ontology/omn-component#>\n" +
                "PREFIX dbpedia: <http://dbpedia.org/property/>\n" +
                "\n" +
                "SELECT DISTINCT ?node ?cm ?lat ?lon WHERE {\n" +
                "  ?node omnlc:managedBy ?cm.\n" +
                "  ?node rdf:type omnres:Node.\n" +
                "OPTIONAL {  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#long> ?lon.\n" +
                "  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#lat> ?lat. }." + advancedQueryTextArea.getText() + "}", Syntax.syntaxSPARQL);
        } catch (QueryException ex) {
            return false;
        }
        return true;
    }

    /**
     * Sets the enclosing dialog and sets up the filter criteria menu and the
     * button handlers
     *
     * @param mainApp The enclosing dialog
     */
    public void setMainApp(OntologyAdaptivePropertiesDialog mainApp) {
        // Stored first, because the failure handler installed in the constructor reads it.
        this.mainApp = mainApp;

        // CPU criterion: matches nodes with a CPU component whose dbpedia:fastest value lies in
        // the range. For example, min "1000" with an empty max yields a single FILTER comparing
        // ?cpu_value1 >= '1000' as a float.
        FilterCriteriaMenuItem cpuFcmi = new FilterCriteriaMenuItem("CPU Speed", GlyphUtils.createGlyph(FlatIcon.Glyph.CPU), new RangeFilterView("CPU Speed", "Mhz") {
            @Override
            public String createFilter() {
                List<String> filters = new ArrayList<>();
                // A bound is included only when its text is non-empty; included bounds are joined
                // with &&.
                if (min.get().length() > 0) {
                    filters.add("?cpu_value1 >= '" + min.get() + "'^^<http://www.w3.org/2001/XMLSchema#float>");
                }
                if (max.get().length() > 0) {
                    filters.add("?cpu_value1 <= '" + max.get() + "'^^<http://www.w3.org/2001/XMLSchema#float>");
                }
                return "?node omn:hasComponent ?cpu.\n"
                        + "?cpu rdf:type omncomp:CPU."
                        + "  \n"
                        + "?cpu dbpedia:fastest ?cpu_value1.\n"
                        + "FILTER(" + filters.stream().collect(Collectors.joining(" && ")) + ").";
            }
        });
        mnuCriteria.getItems().add(cpuFcmi);
        // Disk space criterion: same shape as the CPU one, applied to the storage component's
        // dbpedia:storage value.
        FilterCriteriaMenuItem diskSpaceFcmi = new FilterCriteriaMenuItem("Disk Space", GlyphUtils.createGlyph(FlatIcon.Glyph.HARDDRIVE), new RangeFilterView("Disk Space", "Mb") {
            @Override
            public String createFilter() {
                List<String> filters = new ArrayList<>();
                if (min.get().length() > 0) {
                    filters.add("?storage_value1 >= '" + min.get() + "'^^<http://www.w3.org/2001/XMLSchema#float>");
                }
                if (max.get().length() > 0) {
                    filters.add("?storage_value1 <= '" + max.get() + "'^^<http://www.w3.org/2001/XMLSchema#float>");
                }
                return "?node omn:hasComponent  ?storage.\n"
                        + "?storage rdf:type omncomp:StorageComponent."
                        + "\n"
                        + "?storage dbpedia:storage ?storage_value1."
                        + "FILTER(" + filters.stream().collect(Collectors.joining(" && ")) + ").";
            }
        });

        mnuCriteria.getItems().add(diskSpaceFcmi);
        // Name criterion: requires an exact literal match, with the entered text placed between
        // double quotes as typed.
        FilterCriteriaMenuItem componentNameFcmi = new FilterCriteriaMenuItem("Name", GlyphUtils.createGlyph(FontAwesome.Glyph.COMMENT_ALT), new ValueFilterView("Component Name", "Name") {
            @Override
            public String createFilter() {
                return "?node omnlc:hasComponentName \"" + value.get() + "\"";
            }
        });

        mnuCriteria.getItems().add(componentNameFcmi);
        // Location criterion: filters on ?lat and ?lon, which the fixed header binds in its
        // OPTIONAL block; each bound left null is skipped. For example, with only minLat and
        // maxLat set, the FILTER holds just the two ?lat comparisons joined by &&.
        FilterCriteriaMenuItem locationFcmi = new FilterCriteriaMenuItem("Location", GlyphUtils.createGlyph(FontAwesome.Glyph.MAP_MARKER), new MapFilterView() {
            @Override
            public String createFilter() {
                List<String> filters = new ArrayList<>();
                if (minLat.get() != null) {
                    filters.add("xsd:float(?lat) >= " + minLat.get());
                }
                if (maxLat.get() != null) {
                    filters.add("xsd:float(?lat) <= " + maxLat.get());
                }
                if (minLon.get() != null) {
                    filters.add("xsd:float(?lon) >= " + minLon.get());
                }
                if (maxLon.get() != null) {
                    filters.add("xsd:float(?lon) <= " + maxLon.get());
                }
                return "FILTER(" + filters.stream().collect(Collectors.joining(" && ")) + ").";
            }
        });
        mnuCriteria.getItems().add(locationFcmi);
        // In basic mode, a null body means a filter was invalid (the user has already been
        // alerted), so no search runs. In advanced mode, the text is passed on unchecked. restart
        // cancels any running query and starts a new one.
        searchButton.setOnAction(event -> {
            boolean error = false;
            if (!advanced.get()) {
                String query = getBasicQueryString();
                if (query != null) {
                    service.setNodeRestrictions(query);
                } else {
                    error = true;
                }
            } else {
                service.setNodeRestrictions(advancedQueryTextArea.getText());
            }
            if (error) {
                return;
            }
            service.restart();
        });

        // Replaces the advanced text with the generated basic body; if any filter is invalid, the
        // mode does not change.
        switchToAdvancedButton.setOnAction(event -> {
            String query = getBasicQueryString();
            if (query != null) {
                advancedQueryTextArea.setText(query);
                advanced.set(true);
            }
        });

        // Returns to basic mode only on YES; NO, CANCEL or closing the alert keep advanced mode.
        // The advanced text is not converted back into filter views.
        switchToBasicButton.setOnAction(event -> {
            Optional<ButtonType> result = new Alert(Alert.AlertType.WARNING, "Changes made will be lost! Are you sure you want to continue?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL).showAndWait();
            if (result.filter(buttonType -> buttonType == ButtonType.YES).isPresent()) {
                advanced.set(false);
            }
        });
        // Closes the window without changing the node.
        cancelButton.setOnAction(event -> {
            Stage stage = (Stage) cancelButton.getScene().getWindow();
            stage.close();
        });
        // Checks the name first and then the selection; each failure shows an alert and returns
        // before the node is touched.
        saveButton.setOnAction(event -> {
            if (!isValidNodeName(nameTextField.getText())) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "A node name may only contain alphanumerical characters, and is maximum " + getMaximumNodeNameLength() + " characters long.");
                alert.setTitle("The entered node name is invalid.");
                alert.showAndWait();
                return;
            }
            if (nodeList.getSelectionModel().isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Please select a node from the list");
                alert.setTitle("No node selected");
                alert.showAndWait();
                return;
            }
 
            // Only after both checks pass, the name, component URN and component manager URN are
            // written into the node, and the window closes.
            node.setClientId(nameTextField.getText());
            SparqlService.NodeInfo selectedNodeInfo = nodeList.getSelectionModel().getSelectedItem();
            node.setComponentId(selectedNodeInfo.getComponentUrn());
            node.setComponentManagerId(selectedNodeInfo.getComponentManagerUrn());

            Stage stage = (Stage) saveButton.getScene().getWindow();
            stage.close();

        });
        // Created here, not in the constructor, so criteria menu actions and searches depend on
        // setMainApp having been called.
        queryFilters = new ArrayList<>();
        toggleGroup = new ToggleGroup();

    }

    /**
     * Concatenates each filter's fragment, one per line, in list order. The first invalid filter
     * shows an error naming it and makes the method return null. With no filters it returns "", so
     * a search then uses only the fixed header patterns.
     */
    private String getBasicQueryString() {
        StringBuilder queryBuilder = new StringBuilder();
        for (QueryFilter queryFilter : queryFilters) {
            if (!queryFilter.isValid()) {
                new Alert(Alert.AlertType.ERROR, queryFilter.getName() + " does not have a valid value!").showAndWait();
                return null;
            }
            queryBuilder.append(queryFilter.createFilter());
            queryBuilder.append("\n");
        }
        return queryBuilder.toString();
    }

    /**
     * Keeps the filter list and the visible flow pane in step; called when a criteria menu item is
     * checked.
     */
    public void addFilterCriteriaView(FilterCriteriaView view) {
        queryFilters.add(view);
        flowPane.getChildren().add(view);
    }

    /**
     * Reverse of addFilterCriteriaView; called when a criteria menu item is unchecked.
     */
    public void removeFilterCriteriaView(FilterCriteriaView view) {
        queryFilters.remove(view);
        flowPane.getChildren().remove(view);
    }

    public FlowPane getFlowPane() {
        return flowPane;
    }

    public ToggleGroup getToggleGroup() {
        return toggleGroup;
    }

    private void switchToBasic(String query) {
    }

    /**
     * Get the index of a certain comboboxmenuitem
     *
     * @param text The text of the comboboxmenuitem
     * @return The index of the comboboxmenuitem, in case of no match: -1
     */
    public int getIndexMenuItem(String text) {
        // Linear scan returning the first item whose text equals the argument; text must not be
        // null. With the items added in setMainApp, "CPU Speed" is 0 and "Location" is 3.
        int i = 0;
        for (MenuItem mi : mnuCriteria.getItems()) {
            if (text.equals(mi.getText())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Unselects a certain comboboxmenuitem
     *
     * @param index The unselect the comboboxmenuitem with this index
     */
    public void unselectMenuItem(int index) {
        // Throws if the index is out of range or the item is not a CheckMenuItem. Setting
        // selection from code does not fire the item's action handler, so its filter view stays in
        // the list.
        CheckMenuItem cmi = (CheckMenuItem) mnuCriteria.getItems().get(index);
        cmi.setSelected(false);
    }

    /**
     * Allows only ASCII letters and digits, up to the editor's maximum length; the length is
     * checked first. An empty name passes. "node1" is accepted, while "node-1" is rejected at the
     * '-'.
     */
    private boolean isValidNodeName(String text) {
        if (text.length() > getMaximumNodeNameLength()) {
            return false;
        }
        for (char c : text.toCharArray()) {
            boolean validChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!validChar) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the map (from other classes) without selecting a node
     */
    public void performHideMap() {
        // Acts like a user click on the map toggle, so any action attached to that button runs as
        // it would for a click.
        mapButton.fire();
    }

    /**
     * Sets the text of the nameTextfield
     *
     * @param text The new text
     */
    public void setNameTextFieldText(String text) {
        nameTextField.setText(text);
    }

    /**
     * 
     * @return The maximum allowed length for the node name
     */
    private int getMaximumNodeNameLength() {
        // Shares the limit with the model editor; it is used in the tooltip, the validation and
        // the error text.
        return ModelRspecEditor.MAX_NODE_NAME_LENGTH;
    }

    /**
     * 
     * @return The available nodes
     */
    public ComboBox getNodeList() {
        return nodeList;
    }

    /**
     * 
     * @return The TextField containing the nodename
     */
    public TextField getNameTextField() {
        return nameTextField;
    }

    /**
     * 
     * @return The save button
     */
    public Button getSaveButton() {
        return saveButton;
    }

    /**
     * 
     * @return The cancel button
     */
    public Button getCancelButton() {
        return cancelButton;
    }

    /**
     * 
     * @return The selected query filters
     */
    public List<QueryFilter> getQueryFilters() {
        // Returns the live list, so changes made through it affect the next search.
        return queryFilters;
    }

    /**
     * 
     * @return Advanced mode is selected
     */
    public boolean isAdvanced() {
        return advanced.get();
    }

    /**
     * Appends text to the advanced TextArea
     *
     * @param text The text to append
     */
    public void setAdvancedQuery(String text) {
        // Appends to the existing text rather than replacing it, with no separator added; each
        // change triggers the colour check.
        String query = advancedQueryTextArea.getText();
        query = query.concat(text);

        advancedQueryTextArea.setText(query);
    }

    /**
     * Sets the text of the advanced TextArea
     *
     * @param text The text to set it to
     */
    public void replaceAdvancedQuery(String text) {
        advancedQueryTextArea.setText(text);
    }

    /**
     * 
     * @return The content of the advanced TextArea
     */
    public String getAdvancedQuery() {
        return advancedQueryTextArea.getText();
    }

    /**
     * 
     * @return The node to display the information for
     */
    public RspecNode getNode() {
        return node;
    }

    /**
     * Set the node to display
     *
     * @param node the node
     */
    public void setNode(RspecNode node) {
        // Must be set before a search succeeds and before Save, since both read or write this
        // node.
        this.node = node;
    }

    /**
     * Set the RSpec model where the selected node comes from
     * 
     * @param modelRspec the RSpec model
     */
    public void setModel(ModelRspec modelRspec) {
        this.modelRspec = modelRspec;
    }

    /**
     * A class to create a menu item which enables the user to specify various filters
     */
    public class FilterCriteriaMenuItem extends CheckMenuItem {

        /**
         * The filter view that is added to the panel while this item is checked and removed when
         * it is unchecked.
         */
        private final FilterCriteriaView filterCriteriaView;

        /**
         * Checking the item adds its view to the outer panel's filter list and flow pane, and
         * unchecking removes it; this needs queryFilters, which setMainApp creates.
         */
        public FilterCriteriaMenuItem(String text, FilterCriteriaView filterCriteriaView) {
            super(text);
            this.filterCriteriaView = filterCriteriaView;
            setOnAction(event -> {
                if (isSelected()) {
                    addFilterCriteriaView(filterCriteriaView);
                } else {
                    removeFilterCriteriaView(filterCriteriaView);
                }
            });
        }

        public FilterCriteriaMenuItem(String text, Node graphic, FilterCriteriaView filterCriteriaView) {
            this(text, filterCriteriaView);
            setGraphic(graphic);
            // Gives the filter view the same icon that the menu item shows.
            filterCriteriaView.setGraphic(graphic);
        }
    }

}
