/*
 * Shows one state button per state item of the log model, in a horizontal row of fixed height that
 * scrolls only sideways. The listener hookup and the initial fill are both deferred to the FX
 * thread. Each button is then created in a further runLater, so buttons appear after the
 * constructor returns. A click on any button, main or sub, sets the model's selected state item.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.view;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecLogModel;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecStateItem;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import javax.annotation.Nonnull;

/** Horizontal list of state buttons at the top of the ESpec view */
public class ESpecStateList extends ScrollPane {
	private final Pane contentPane;
	private final ESpecLogModel eSpecLogModel;

	public ESpecStateList(ESpecLogModel eSpecLogModel) {
		this.eSpecLogModel = eSpecLogModel;

		this.contentPane = new HBox();
		// Pinning min, pref and max height to 60, with the vertical bar off, keeps the row a
		// single strip.
		contentPane.setMinHeight(60);
		contentPane.setPrefHeight(60);
		contentPane.setMaxHeight(60);
		this.setContent(contentPane);
		setMinHeight(60);

		setVbarPolicy(ScrollBarPolicy.NEVER);
		setHbarPolicy(ScrollBarPolicy.AS_NEEDED);

		Platform.runLater(() -> {
			eSpecLogModel.getESpecStateItems().addListener((ListChangeListener<ESpecStateItem>)c -> {
				while(c.next()) {
					if(c.wasAdded()) {
						for(ESpecStateItem i: c.getAddedSubList()) {
							addESpecStateItem(i);
						}
					}
				}
			});

			// Iterating a snapshot avoids walking the live list while the listener attached above
			// may also be adding items.
			final List<ESpecStateItem> origItems = new ArrayList<>(eSpecLogModel.getESpecStateItems());
			for (ESpecStateItem oi: origItems) {
				addESpecStateItem(oi);
			}
		});
	}

	/**
	 * Safe to call from any thread, since the work runs through runLater. Buttons are appended in
	 * the order the deferred tasks run.
	 */
	public void addESpecStateItem(@Nonnull ESpecStateItem eSpecStateItem) {
		Platform.runLater(() -> {
			final ESpecStateButton button = new ESpecStateButton(eSpecStateItem);
			button.setOnClickedHandler(clickedESpecStateItem -> eSpecLogModel.setSelectedESpecStateItem(clickedESpecStateItem));
			contentPane.getChildren().add(button);
		});
	}
}
