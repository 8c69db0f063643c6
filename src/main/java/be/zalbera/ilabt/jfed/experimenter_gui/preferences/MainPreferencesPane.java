/*
 * Runs the preferences window. When FXML initialization runs, it asks SubSectionLibrary for the
 * sub panes that fit the current OS. Each pane is wrapped in a scroll pane, stacked in one
 * StackPane, and its label is listed in a ListView; selecting a label makes only that pane's
 * container visible. The advanced check box swaps the list between every label and the labels of
 * non-advanced panes. Save checks every pane first and saves only when all pass, then applies the
 * preferences and closes the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.preferences.JFedPreferencesApplier;
import be.zalbera.ilabt.jfed.util.OSDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPreferencesPane {
	private static final Logger LOG = LoggerFactory.getLogger(MainPreferencesPane.class);
	
	@FXML private StackPane subSectionStackPane;
	@FXML private ListView<Label> subSectionListView;
	@FXML protected Button saveButton;
	@FXML protected Button cancelButton;
	@FXML protected Button resetButton;
	@FXML protected CheckBox advancedCheckBox;
	
	private final List<PreferencesSubPane> preferencesSubPanes = new ArrayList<>();
	/**
	 * Keyed by the label instance each pane returned from getListLabel, so the selection listener
	 * can find the container to show or hide from the selected list item.
	 */
	private final Map<Label, ScrollPane> preferencesSubPanesContainersByLabel = new HashMap<>();
	/**
	 * Labels of every loaded pane in library order; basicSubPanes below holds only those whose
	 * pane is not advanced, and setShowAdvanced switches the list view between the two.
	 */
	private final ObservableList<Label> allSubPanes = FXCollections.observableArrayList();
	private final ObservableList<Label> basicSubPanes = FXCollections.observableArrayList();
	
	private final SubSectionLibrary subSectionLibrary;
	private final JFedPreferencesApplier jFedPreferencesApplier;
	
	@Inject
	MainPreferencesPane(SubSectionLibrary subSectionLibrary, JFedPreferencesApplier jFedPreferencesApplier){
		this.subSectionLibrary = subSectionLibrary;
		this.jFedPreferencesApplier = jFedPreferencesApplier;
	}
	
	/**
	 * Fitting to both height and width makes the pane's root stretch to the viewport, with scroll
	 * bars only when the content is larger.
	 */
	private ScrollPane wrapInScrollPane(PreferencesSubPane node) {
		assert (node != null);
		
		ScrollPane container = new ScrollPane(node.getRoot());
		container.setFitToHeight(true);
		container.setFitToWidth(true);
		return container;
	}
	
	@FXML private void initialize() {
		// filterByOs stores the OS on the library and returns it, so get() must follow it to load
		// the OS-specific set of panes.
		List<PreferencesSubPane> subPanes = subSectionLibrary.filterByOs(OSDetector.findOS()).get();
		
		LOG.debug("Got the following subpanes: {}", subPanes);
		
		for(PreferencesSubPane subPane: subPanes){
			LOG.debug("Initializing subPane {}", subPane!=null?subPane.getClass().getName():"NULL !!!");
			ScrollPane subPaneContainer = wrapInScrollPane(subPane);
			subSectionStackPane.getChildren().add(subPaneContainer);
			allSubPanes.add(subPane.getListLabel());
			if(!subPane.isAdvanced()) {
				basicSubPanes.add(subPane.getListLabel());
			}
			preferencesSubPanesContainersByLabel.put(subPane.getListLabel(), subPaneContainer);
			preferencesSubPanes.add(subPane);
			// Binding managed to visible makes hidden containers take no layout space in the
			// stack; all start hidden and only the selection listener shows one.
			subPaneContainer.managedProperty().bind(subPaneContainer.visibleProperty());
			subPaneContainer.setVisible(false);
		}
		subSectionListView.setItems(basicSubPanes);
		// The box is selected before its listener is registered below, so this does not fire
		// setShowAdvanced; the explicit call at the end applies it.
		advancedCheckBox.setSelected(true);
		subSectionListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Hides the container of the previously selected label and shows the one for the new
		// label; a null old or new value (no selection) is skipped.
		subSectionListView.getSelectionModel().selectedItemProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
			final Label oldSelection = (Label) oldValue;
			final Label newSelection = (Label) newValue;
			if(oldSelection!=null){
				if(preferencesSubPanesContainersByLabel.containsKey(oldSelection)){
					preferencesSubPanesContainersByLabel.get(oldSelection).setVisible(false);
				}else{
					LOG.warn("preferencesSubPanesByLabel did not contain oldSelection label "+oldSelection+" with text="+oldSelection.getText());
				}
			}
			if(newSelection!=null){
				if(preferencesSubPanesContainersByLabel.containsKey(newSelection)){
					preferencesSubPanesContainersByLabel.get(newSelection).setVisible(true);
				}else{
					LOG.warn("preferencesSubPanesByLabel did not contain newSelection label "+newSelection+" with text="+newSelection.getText());
				}
			}
		});
		// Triggers the listener above, so the first basic pane becomes visible.
		subSectionListView.getSelectionModel().selectFirst();
		
		advancedCheckBox.selectedProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
			setShowAdvanced((Boolean)newValue);
		});
		
		// With the box selected this switches the list to allSubPanes; the first basic label is
		// also in that list, so it stays selected.
		setShowAdvanced(advancedCheckBox.isSelected());
	}

	/**
	 * Remembers the selected label, swaps the items, then reselects that label if it is still
	 * listed and otherwise the first one. For example, hiding advanced panes while an advanced
	 * pane is selected moves the selection to the first basic pane.
	 */
	public void setShowAdvanced(boolean showAdvanced) {
		Label selected = subSectionListView.getSelectionModel().getSelectedItem();
		ObservableList<Label> newList;
		if(showAdvanced)
			newList = allSubPanes;
		else
			newList = basicSubPanes;
		subSectionListView.setItems(newList);
		if(selected!=null && newList.contains(selected)) {
			subSectionListView.getSelectionModel().select(selected);
		}else{	
			subSectionListView.getSelectionModel().selectFirst();			
		}
	}
	
	@FXML protected void onSaveButtonAction() {
		// Stops at the first pane whose check fails and selects its label so the user sees the
		// problem; in that case no pane is saved.
		for(PreferencesSubPane subPane: preferencesSubPanes){
			boolean ok = subPane.check();
			if(!ok){
				subSectionListView.getSelectionModel().select(subPane.getListLabel());
				return;
			}
		}
		// Runs only after every check passed; the boolean results of save are not used.
		preferencesSubPanes.forEach(PreferencesSubPane::save);
		jFedPreferencesApplier.applyPreferences();
		onCancelButtonAction(); // close window
	}

	@FXML protected void onCancelButtonAction() {
		// The stage is taken from the cancel button's scene, so this also closes the window after
		// a successful save.
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.close();
	}
}
