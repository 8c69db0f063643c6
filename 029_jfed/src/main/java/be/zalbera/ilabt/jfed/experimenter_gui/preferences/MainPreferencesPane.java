/*
 * Builds the preferences window from the sub-panes the library returns for the current OS. Each
 * sub-pane's root is wrapped in a scroll pane and stacked in one StackPane, and its list label is
 * the key that maps back to that container. The list view shows either all labels or only the
 * non-advanced ones. A selection listener hides the old container and shows the new one, so only
 * one is visible at a time. Save checks every sub-pane before saving any, then applies the
 * preferences and closes the window; Cancel only closes it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.preferences.JFedPreferencesApplier;
import be.zalbera.ilabt.jfed.util.OSDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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

/**
 * Controller for the main preferences pane
 */
public class MainPreferencesPane {
	private static final Logger LOG = LoggerFactory.getLogger(MainPreferencesPane.class);

	@FXML
	private StackPane subSectionStackPane;

	@FXML
	private ListView<Label> subSectionListView;

	@FXML
	protected Button saveButton;

	@FXML
	protected Button cancelButton;

	@FXML
	protected Button resetButton;

	@FXML
	protected CheckBox advancedCheckBox;

	/**
	 * Kept in library order, and save checks and saves sub-panes in this order, so the first
	 * failing check is the one that gets selected.
	 */
	private final List<PreferencesSubPane> preferencesSubPanes = new ArrayList<>();
	/**
	 * The keys are the Label objects themselves, so the selection listener finds a container only
	 * when it receives the same Label instance that was put here.
	 */
	private final Map<Label, ScrollPane> preferencesSubPanesContainersByLabel = new HashMap<>();
	/**
	 * Holds every label, while basicSubPanes holds only those whose sub-pane is not advanced; both
	 * keep library order.
	 */
	private final ObservableList<Label> allSubPanes = FXCollections.observableArrayList();
	private final ObservableList<Label> basicSubPanes = FXCollections.observableArrayList();

	private final SubSectionLibrary subSectionLibrary;
	private final JFedPreferencesApplier jFedPreferencesApplier;

	@Inject
	MainPreferencesPane(SubSectionLibrary subSectionLibrary, JFedPreferencesApplier jFedPreferencesApplier) {
		this.subSectionLibrary = subSectionLibrary;
		this.jFedPreferencesApplier = jFedPreferencesApplier;
	}

	private ScrollPane wrapInScrollPane(PreferencesSubPane node) {
		assert node!=null;

		ScrollPane container = new ScrollPane(node.getRoot());

		// Fitting both ways resizes the sub-pane to the viewport where its own size limits allow,
		// so scrolling is needed only when its content is larger.
		container.setFitToHeight(true);
		container.setFitToWidth(true);

		return container;
	}

	@FXML
	private void initialize() {
		// create subpanes
		{
			List<PreferencesSubPane> subPanes = subSectionLibrary.filterByOs(OSDetector.findOS()).get();
			LOG.debug("Got the following subpanes: {}", subPanes);
			for (PreferencesSubPane subPane : subPanes) {
				LOG.debug("Initializing subPane {}", (subPane!=null?subPane.getClass().getName():"NULL !!!"));

				ScrollPane subPaneContainer = wrapInScrollPane(subPane);

				subSectionStackPane.getChildren().add(subPaneContainer);
				allSubPanes.add(subPane.getListLabel());
				if (!subPane.isAdvanced())
					basicSubPanes.add(subPane.getListLabel());

				preferencesSubPanesContainersByLabel.put(subPane.getListLabel(), subPaneContainer);

				preferencesSubPanes.add(subPane);

				// Binding managed to visible keeps hidden containers out of the StackPane's
				// layout. All of them start hidden, and only the selection listener makes one
				// visible.
				subPaneContainer.managedProperty().bind(subPaneContainer.visibleProperty());
				subPaneContainer.setVisible(false);
			}
		}

		// all subpanes are initialized, now finish setup of gui and select first subpane

		subSectionListView.setItems(basicSubPanes);

		// The checkbox is set before its listener is added, so this line switches nothing by
		// itself; the list moves from basic to all labels only through the explicit
		// setShowAdvanced call at the end of initialize.
		advancedCheckBox.setSelected(true); // show advanced subsections by default

		subSectionListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		subSectionListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Label>() {
			@Override
			public void changed(ObservableValue ov, Label oldSelection, Label newSelection) {
				if(oldSelection!=null) {
					if (preferencesSubPanesContainersByLabel.containsKey(oldSelection)) {
						preferencesSubPanesContainersByLabel.get(oldSelection).setVisible(false);
					} else {
						LOG.warn("preferencesSubPanesByLabel did not contain oldSelection label "+oldSelection + " with text="+oldSelection.getText());
					}
				}
				if (newSelection!=null) {
					if (preferencesSubPanesContainersByLabel.containsKey(newSelection)) {
						preferencesSubPanesContainersByLabel.get(newSelection).setVisible(true);
					} else {
						LOG.warn("preferencesSubPanesByLabel did not contain newSelection label "+newSelection + " with text="+newSelection.getText());
					}
				}
			}
		});

		// The first selection reaches the listener with a null old selection, so only the new
		// label's container is shown.
		subSectionListView.getSelectionModel().selectFirst();

		// hook advanced checkbox up to proper method
		advancedCheckBox.selectedProperty().addListener(
				(observable, oldValue, newValue) -> setShowAdvanced(newValue));

		// initial setup of 'advanced subsections'
		setShowAdvanced(advancedCheckBox.isSelected());
	}

	public void setShowAdvanced(boolean showAdvanced) {
		// The selection is read before setItems, because replacing the items can clear or move it.
		// It is restored only if the new list still holds that label; otherwise the first label is
		// selected. For example, turning advanced off while an advanced label is selected moves
		// the selection to the first basic label.
		Label selected = subSectionListView.getSelectionModel().getSelectedItem();

		ObservableList<Label> newList;

		if (showAdvanced)
			newList = allSubPanes;
		else
			newList = basicSubPanes;

		subSectionListView.setItems(newList);

		if (selected!=null && newList.contains(selected))
			subSectionListView.getSelectionModel().select(selected);
		else
			subSectionListView.getSelectionModel().selectFirst();
	}

	@FXML
	protected void onSaveButtonAction() {
		// first run ALL "check()" methods before saving anything
		for (PreferencesSubPane subPane : preferencesSubPanes) {
			boolean ok = subPane.check();
			if (!ok) {
				subSectionListView.getSelectionModel().select(subPane.getListLabel());
				return; // Don't do anything (not even save some of the data)
			}
		}
		// all checks were OK, now do the save via a second loop
		for (PreferencesSubPane subPane : preferencesSubPanes)
			subPane.save();

		// apply changed prefs
		jFedPreferencesApplier.applyPreferences();

		// Saving ends by closing the window the same way Cancel does.
		onCancelButtonAction();
	}

	@FXML
	protected void onCancelButtonAction() {
		// The window is reached through the cancel button's scene, so this needs the pane to be
		// shown inside a Stage.
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.close();
	}
}
