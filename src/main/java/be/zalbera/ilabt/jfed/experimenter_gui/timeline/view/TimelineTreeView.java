/*
 * Shows an experiment timeline as a three-level JavaFX tree: each node item sits under a hidden
 * root and holds one item per barrier segment, and each segment holds its command items kept
 * sorted by starting time. Changes arrive through update() and are sent to the add and delete
 * methods by event type. addedBarriers lets a node added later receive every existing segment.
 * nodesByUniqueId lets a command find its node's item. startingTimeListeners keeps each re-sort
 * listener so it can be detached again. Cells render each value by type and attach one of three
 * shared context menus, whose items are enabled or hidden just before showing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experiment.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.CommandPropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineTreeView extends TreeView<Object> implements TimelineComponent {
	private final static Logger LOG = LoggerFactory.getLogger(TimelineTreeView.class);
	
	/**
	 * Source of the node list, the offline-editor flag, the SSH connection pool and the
	 * experiment's slice, all read by the menu actions and menu updates.
	 */
	private final TimelineModel model;
	/**
	 * Receives every user action from the context menus, such as deletes, output requests and
	 * saves, instead of the view changing the tree itself.
	 */
	private final TimelineController controller;
	private final TreeItem<Object> rootItem;
    /**
     * The three context menus are built once in initContextMenus and shared by every cell, so
     * per-item state must be set on their items each time they are attached or shown.
     */
    private ContextMenu ctxNode;
	private ContextMenu ctxCommand;
	private ContextMenu ctxBarrierSegment;
	
	/**
	 * One re-sort listener per command added to the tree, stored so deleteCommand and the
	 * UNREGISTER event can remove the exact same listener instance from the starting-time
	 * property.
	 */
	private final Map<ExperimentCommand, ChangeListener<Number>> startingTimeListeners = new HashMap<>();
	/**
	 * Segments in the order they were added, which is also the order their items appear under each
	 * node, because addBarrier and addNode both append.
	 */
	private final List<ExperimentBarrierSegment> addedBarriers = new ArrayList<>();
	
	private final Map<String, Pair<FXRspecNode, TreeItem<Object>>> nodesByUniqueId = new HashMap<>(); //for speedup: store with what key each node is stored in order to quickly find it back

	private final NodePropertiesDialogFactory nodePropertiesDialog;
	private final ImageUtil imageUtil;

    public TimelineTreeView(TimelineModel model, TimelineController controller, NodePropertiesDialogFactory nodePropertiesDialog, ImageUtil imageUtil) {
        this.nodePropertiesDialog = nodePropertiesDialog;
        this.imageUtil = imageUtil;

        // The stylesheet is looked up next to this class on the classpath; if the resource is
        // absent, getResource returns null and construction fails here.
        this.getStylesheets().add(TimelineTreeView.class.getResource("TreeView.css").toExternalForm());
		this.model = model;
		this.controller = controller;
		// The root holds no value and is hidden, so node items appear as the top level; it is kept
		// expanded so its children are visible at all.
		rootItem  = new TreeItem<>();
		rootItem.setExpanded(true);
		this.setRoot(rootItem);
		this.setShowRoot(false);
		this.setCellFactory(
		        (treeView -> new ControllerTreeCell())
        );
		// Must run in the constructor, because cells call updateNodeContextMenu as soon as they
		// render a node, and that method uses the menu items created here.
		initContextMenus();
	}
	
	/**
	 * Adds one segment item under every node already present, then places the segment's commands;
	 * nodes added later get this segment through addedBarriers in addNode.
	 */
	private void addBarrier(ExperimentBarrierSegment b) {
		LOG.debug("addBarrier \""+b.getTag()+"\" nr="+b.getOrderNumber());
		for(TreeItem<Object> t :rootItem.getChildren()) {
			TreeItem<Object> tb = new TreeItem<>(b);
			t.getChildren().add(tb);
		}
		// Commands whose node is not yet in the tree are skipped by addCommand and are placed
		// later, when addNode walks this segment's commands.
		b.getCommands().forEach(this::addCommand);
		addedBarriers.add(b);
		LOG.debug("addBarrier done");
	}

    /**
     * Removes the first item holding this segment from each node, matched by equals, and forgets
     * the segment so later nodes do not get it; the command items under it go with it.
     */
    private void deleteBarrier(ExperimentBarrierSegment b) {
	    for( TreeItem<Object> nodeItem: rootItem.getChildren() ) {
            for (TreeItem<Object> barrierSegmentItem : nodeItem.getChildren()) {
                if (Objects.equals(barrierSegmentItem.getValue(), b)) {
                    nodeItem.getChildren().remove(barrierSegmentItem);
                    break;
                }
            }
        }

		addedBarriers.remove(b);
	}

	
	/**
	 * Puts a command under its node's segment with the same order number and keeps that segment
	 * sorted by starting time, now and on every later change of the time.
	 */
	private void addCommand(ExperimentCommand c) {
		LOG.debug("addCommand \""+c.getCommand()+"\" @ "+c.getNodeUniqueID());
		Pair<FXRspecNode, TreeItem<Object>> pair = nodesByUniqueId.get(c.getNodeUniqueID());
        // A command for a node not yet added is ignored here; addNode adds it later by scanning
        // addedBarriers.
        if (pair == null) {
            return;
        }
		TreeItem<Object> nodeItem = pair.getValue();
        // Holds because addNode stores each pair under the unique id of the node it wraps.
        assert Objects.equals(((FXRspecNode) nodeItem.getValue()).getUniqueId(), c.getNodeUniqueID());

        for( TreeItem<Object> barrierSegmentItem: nodeItem.getChildren() ) {
            if( ((ExperimentBarrierSegment)barrierSegmentItem.getValue()).getOrderNumber() == c.getBarrierSegmentOrderNumber() ) {
                TreeItem<Object> tc = new TreeItem<>(c);
                barrierSegmentItem.getChildren().add(tc);
                // Re-sorts the whole segment whenever this command's starting time changes, so
                // moving a command in time also moves its row.
                ChangeListener<Number> cl = (ov, oldValue, newValue) -> {
                   checkSorting(barrierSegmentItem);
                };

                c.getStartingTimeProperty().addListener(cl);
                startingTimeListeners.put(c, cl);
                // Sorts at once, because the new item was appended at the end whatever its
                // starting time.
                checkSorting(barrierSegmentItem);

                LOG.debug("addCommand done");
                return;
            }
        }
		// Reached only when the node has no segment with the command's order number; with
		// assertions disabled, the command is simply not shown.
		assert false : "Something wrong in implementation. Could not find segment to add command to. " +
                "command segment order nr="+c.getBarrierSegmentOrderNumber()+" segmentcount="+
                nodeItem.getChildren().size();

		LOG.debug("addCommand done");
	}

	/**
	 * Detaches the command's re-sort listener, then finds the item by node unique id, segment
	 * order number and command equality, and removes the first match.
	 */
	private void deleteCommand(ExperimentCommand c) {
		if( startingTimeListeners.containsKey(c) ) {
			c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
			startingTimeListeners.remove(c);
		}

		for(TreeItem<Object> nodeItem:rootItem.getChildren()) {
            if( Objects.equals(((FXRspecNode) nodeItem.getValue()).getUniqueId(), c.getNodeUniqueID()) ) {
            	for( TreeItem<Object> barrierSegmentItem: nodeItem.getChildren() ) {
            		if( ((ExperimentBarrierSegment)barrierSegmentItem.getValue()).getOrderNumber() == c.getBarrierSegmentOrderNumber() ) {
            			for( TreeItem<Object> commandItem: barrierSegmentItem.getChildren() ) {
							if( Objects.equals(commandItem.getValue(), c)) {
								if( startingTimeListeners.containsKey(c) ) {
									c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
									startingTimeListeners.remove(c);
								}
								barrierSegmentItem.getChildren().remove(commandItem);
								break;
							}
                        }
					}

           	 	}
			}

        }
	}

	/**
	 * Adds a collapsed node item, records it for addCommand, and replays every known segment with
	 * this node's commands in it, so the order of node and barrier events does not matter.
	 */
	private void addNode(FXRspecNode n) {
		LOG.debug("addNode "+n.getUniqueId());
		TreeItem<Object> nodeItem = new TreeItem<>(n);
		nodeItem.setExpanded(false);
		rootItem.getChildren().add(nodeItem);

		// A second node with the same unique id replaces this entry, so later commands for that id
		// go only under the newer item.
		nodesByUniqueId.put(n.getUniqueId(), new Pair<>(n, nodeItem));
		
		for(ExperimentBarrierSegment b:addedBarriers) {
			TreeItem<Object> tb = new TreeItem<>(b);
			nodeItem.getChildren().add(tb);
			for(ExperimentCommand c:b.getCommands()) {
				if( Objects.equals(c.getNodeUniqueID(), n.getUniqueId()) ) {
					addCommand(c);
				}
			}
		}

		LOG.debug("addNode done");
	}
	
	/**
	 * Insertion sort of the commands in a barrier segment by starting time.
	 * @param barrierSegmentItem
	 */
	private void checkSorting(TreeItem<Object> barrierSegmentItem) {

        for (int i = 0; i < barrierSegmentItem.getChildren().size(); i++) {
            ExperimentCommand A = (ExperimentCommand) barrierSegmentItem.getChildren().get(i).getValue();
            int j = i;
            while (j > 0 && ((ExperimentCommand) barrierSegmentItem.getChildren().get(j - 1).getValue()).getStartingTimeProperty().doubleValue() > A.getStartingTimeProperty().doubleValue()) {
                barrierSegmentItem.getChildren().get(j).setValue(barrierSegmentItem.getChildren().get(j - 1).getValue());
                j--;
            }
            barrierSegmentItem.getChildren().get(j).setValue(A);
        }
	}

    /**
     * Returns the selected item's value as a command, or null when nothing is selected or the item
     * has no value; the cast throws if a node or segment is selected, so only the command menu
     * calls it.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
	private ExperimentCommand getSelectedExperimentCommand() {
		assert this.getSelectionModel() != null;
		TreeItem<Object> item = this.getSelectionModel().getSelectedItem();
		if( item == null )
			return null;
		Object selectedValue = item.getValue();
		if( selectedValue == null) {
			return null;
		}
		
		return (ExperimentCommand)selectedValue;
	}

    /**
     * Same as getSelectedExperimentCommand but for node items; only the node menu actions call it.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
	private FXRspecNode getSelectedFXNode() {
		assert this.getSelectionModel() != null;
		TreeItem<Object> item = this.getSelectionModel().getSelectedItem();
		if( item == null )
			return null;
		
		Object selectedValue = item.getValue();
		if( selectedValue == null) {
			return null;
		}
		
		return (FXRspecNode)selectedValue;
	}

    /**
     * Kept as fields so updateNodeContextMenu and updateCommandContextMenu can switch them for
     * whichever item a menu is about to show.
     */
    private MenuItem mnNodeInfo;
    private MenuItem mnNodeOutput;
    private MenuItem mnNodeAdd;
    private MenuItem mnCommandOutput;
	private MenuItem mnSaveOutput;
	
	private void initContextMenus() {
		// Looks up the icon font registered under this name; each menu item gets a colored glyph
		// from it.
		GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
		
		//COMMAND
		ctxCommand = new ContextMenu();

		MenuItem mnDelete = new MenuItem("Delete command");
		mnDelete.setOnAction( event -> {
			ExperimentCommand selectedExperimentCommand = getSelectedExperimentCommand();
			if( selectedExperimentCommand != null ) {
				controller.deleteCommand(selectedExperimentCommand);
			}
		});
		mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));
		
		MenuItem mnDuplicate = new MenuItem("Duplicate command");
		mnDuplicate.setOnAction( event -> {
			ExperimentCommand selectedExperimentCommand = getSelectedExperimentCommand();
			if( selectedExperimentCommand != null ) {
				// Opens the add dialog filled from the selected command, so the copy can be placed
				// on any of the model's nodes.
				AddMultipleCommandDialog.showSimpleAddDialog( getScene().getWindow(), controller, model.getNodes(), selectedExperimentCommand );
			}
		});
		mnDuplicate.setGraphic(fontAwesome.create(FontAwesome.Glyph.COPY).color(Color.BLUE));


        // This item is added to both the command menu and the node menu, so the handler branches
        // on the selected value's type.
        mnSaveOutput = new MenuItem("Save output");
        mnSaveOutput.setOnAction( event -> {
            ArrayList<ExperimentCommand> commands = new ArrayList<>();
            // A selected command saves only its own output; anything else is taken to be a node
            // and saves the output of all its commands.
            if( this.getSelectionModel().getSelectedItem().getValue() instanceof ExperimentCommand ) {
                ExperimentCommand selectedExperimentCommand = getSelectedExperimentCommand();
                if( selectedExperimentCommand != null ) {
                    commands.add( selectedExperimentCommand );

                }
            } else {
                commands.addAll(((FXRspecNode)this.getSelectionModel().getSelectedItem().getValue()).getCommands());
            }
            controller.saveOutput( commands );

        });
        mnSaveOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.BLUE));

        mnCommandOutput = new MenuItem("Show output");
        mnCommandOutput.setOnAction( event -> {
            ExperimentCommand selectedExperimentCommand = getSelectedExperimentCommand();
            if( selectedExperimentCommand != null ) {
                controller.showCommandOutput(selectedExperimentCommand);
            }
        });
        mnCommandOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        MenuItem mnProp = new MenuItem("Configure command");
        mnProp.setOnAction( event -> {
            ExperimentCommand selectedExperimentCommand = getSelectedExperimentCommand();
            if( selectedExperimentCommand != null ) {
                CommandPropertiesDialog.showSimplePropertiesDialog( getScene().getWindow(), controller, selectedExperimentCommand);
            }
        });
        mnProp.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.BLACK));

        ctxCommand.getItems().addAll(mnDuplicate, mnCommandOutput, mnSaveOutput, mnProp, mnDelete);

        //----------

        ctxNode = new ContextMenu();

        // Opens the add dialog with the selected node filled in and no segment, so the user picks
        // the segment in the dialog.
        mnNodeAdd = new MenuItem("Add command");
        mnNodeAdd.setOnAction(event -> {
            FXRspecNode selectedFXNode = getSelectedFXNode();
            if( selectedFXNode != null ) {
                AddMultipleCommandDialog.showSimpleAddDialog( getScene().getWindow(), controller, model.getNodes(),
                        selectedFXNode, null );
            }
        });
        mnNodeAdd.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.GREEN));

        mnNodeOutput = new MenuItem("Show output");
        mnNodeOutput.setOnAction( event -> {
            FXRspecNode selectedFXNode = getSelectedFXNode();
            if( selectedFXNode != null ) {
                controller.showNodeOutput(selectedFXNode);
            }
        });
        mnNodeOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        ctxNode.getItems().addAll(mnNodeAdd, mnNodeOutput, mnSaveOutput);

        //INFO MENUITEM IS GRAYED OUT IF NODE IS NOT YET DETECTED! HANDLED IN UPDATENODECONTEXTMENU()

        mnNodeInfo = new MenuItem("Show node info");
        mnNodeInfo.setOnAction( event -> {
            FXRspecNode selectedFXNode = getSelectedFXNode();
            // Node info needs the experiment's slice; while there is no slice the action does
            // nothing.
            Slice slice = model.getExperiment().getSlice();
            if( selectedFXNode != null && slice != null ) {
                nodePropertiesDialog.showSimplePropertiesDialog(slice, selectedFXNode);
            }
        });
        mnNodeInfo.setGraphic(fontAwesome.create(FontAwesome.Glyph.INFO).color(Color.BLACK));
        ctxNode.getItems().add(mnNodeInfo);

        //----------
		
		ctxBarrierSegment = new ContextMenu();
		MenuItem mnAddCommand = new MenuItem("Add command");
		mnAddCommand.setOnAction(event -> {
            // The selected item is a segment item, and its parent is the node item, so the dialog
            // opens with both node and segment filled in.
            AddMultipleCommandDialog.showSimpleAddDialog( getScene().getWindow(), controller, model.getNodes(), (FXRspecNode)this.getSelectionModel().getSelectedItem().getParent().getValue(), (ExperimentBarrierSegment)this.getSelectionModel().getSelectedItem().getValue() );
        });
		mnAddCommand.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.GREEN));
		
		MenuItem mnDeleteBarrier = new MenuItem("Delete this barrier segment");
		mnDeleteBarrier.setOnAction( event -> {
			// Only asks the controller; the tree item is removed when the DELETE_BARRIER event
			// comes back through update().
			controller.deleteBarrierSegment( (ExperimentBarrierSegment)this.getSelectionModel().getSelectedItem().getValue() );
		});
		mnDeleteBarrier.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));
		
		ctxBarrierSegment.getItems().addAll(mnAddCommand, mnDeleteBarrier);
	}

    /**
     * Called each time a command cell is rendered or its menu opens, so output items are disabled
     * in the offline editor and enabled again otherwise.
     */
    public void updateCommandContextMenu(ExperimentCommand command) {
        mnCommandOutput.setDisable(model.isOfflineEditor());
        mnSaveOutput.setDisable(model.isOfflineEditor());
    }

	//updates the relevant menu items before the node context menu is set on a cell
	public void updateNodeContextMenu(FXRspecNode node) {
        // No info means no SSH connection pool or a pool that reports NO_INFO for this node; in
        // that case info, add, output and save are disabled.
        boolean noInfo = model.getSshConnectionPool() == null ||
                model.getSshConnectionPool().getNodeState(node.getUniqueId()).get().equals(SshConnectionPool.NodeState.NO_INFO);
        // In the offline editor, info and save are hidden instead of disabled.
        mnNodeInfo.setVisible(!model.isOfflineEditor());
        mnSaveOutput.setVisible(!model.isOfflineEditor());
        mnNodeInfo.setDisable(noInfo);
        mnNodeAdd.setDisable(noInfo);
        mnNodeOutput.setDisable(noInfo);
        mnSaveOutput.setDisable(noInfo);
    }

	@Override
	public void update(UpdateEvent event, Object value) {
		if( event == UpdateEvent.ADD_BARRIER ) {
			ExperimentBarrierSegment b = (ExperimentBarrierSegment)value;
			addBarrier(b);
		} else if( event == UpdateEvent.DELETE_BARRIER ) {
			ExperimentBarrierSegment b = (ExperimentBarrierSegment)value;
			deleteBarrier(b);
		} else if( event == UpdateEvent.ADD_COMMAND ) {
			ExperimentCommand c = (ExperimentCommand)value;
			addCommand(c);
		} else if( event == UpdateEvent.ADD_NODE ) {
			FXRspecNode n = (FXRspecNode)value;
			addNode(n);
		} else if( event == UpdateEvent.DELETE_COMMAND ) {
			ExperimentCommand c = (ExperimentCommand)value;
			deleteCommand(c);
		} else if( event == UpdateEvent.UNREGISTER ) {
			// Detaches the re-sort listener of every command item still in the tree before
			// clearing, so commands do not keep calling back into this view.
			for(TreeItem<Object> nodeItem:rootItem.getChildren()) {
				for( TreeItem<Object> barrierSegmentItem: nodeItem.getChildren() ) {
					for( TreeItem<Object> commandItem: barrierSegmentItem.getChildren() ) {
						ExperimentCommand c = (ExperimentCommand)commandItem.getValue();
						if( startingTimeListeners.containsKey(c) ) {
							c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
							startingTimeListeners.remove(c);
						}
					}
				}
			}
			startingTimeListeners.clear();

			// Clears the segment items under every node, then the nodes themselves. addedBarriers
			// and nodesByUniqueId are left unchanged here.
			for(TreeItem t: rootItem.getChildren() ) {
				t.getChildren().clear();
			}

			rootItem.getChildren().clear();
		}
	}

	private final class ControllerTreeCell extends TreeCell<Object> {
        /**
         * One cell instance is reused by the TreeView for many items in turn, so every updateItem
         * must undo what the previous item set up.
         */
        private final GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
        //WE NEED TO KEEP TRACK OF THE LISTENERS FOR BOUND PROPERTIES, OTHERWISE THEY AREN'T GARBAGECOLLECTED AND WE KEEP UPDATING EXPELLED CELLS
        private Pair<ExperimentCommand, InvalidationListener> commandTagListener;
        /**
         * Paired with the command it was added to, so the listener can be removed from that same
         * command after the cell moves to another item.
         */
        private Pair<ExperimentCommand, InvalidationListener> commandStartingTimeListener;

        public ControllerTreeCell() {
            super();
            // Selecting the cell's item first makes the shared menu actions, which read the
            // selection, act on the item that was right-clicked.
            setOnContextMenuRequested(event -> {
                TimelineTreeView.this.getSelectionModel().select(this.getTreeItem());
                // The menus are shared by all cells, so their state is set for this cell's item
                // when the menu opens.
                if (getItem() instanceof FXRspecNode) {
                    updateNodeContextMenu((FXRspecNode) getItem());
                } else if (getItem() instanceof ExperimentCommand) {
                    updateCommandContextMenu((ExperimentCommand) getItem());
                }
                try {
                    // An empty cell has no context menu, so show is called on null there, and the
                    // exception is swallowed.
                    getContextMenu().show(ControllerTreeCell.this, event.getScreenX(), event.getScreenY());
                } catch( Exception ignored ) {

                }
            });
        }

        @Override
        public void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            // Node and segment labels are bound to properties; unbinding first lets setText work
            // and stops the previous item from driving this cell.
            textProperty().unbind();
            // Both listeners are set together in the command branch, so either both are present or
            // neither is.
            if( commandTagListener != null && commandStartingTimeListener != null ) {
                commandTagListener.getKey().getTagProperty().removeListener(commandTagListener.getValue());
                commandStartingTimeListener.getKey().getStartingTimeProperty().removeListener(commandStartingTimeListener.getValue());
                commandTagListener = null;
                commandStartingTimeListener = null;
            }

            if (empty) {
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else {
                if (item instanceof FXRspecNode) {
                    FXRspecNode node = (FXRspecNode) item;
                    // Binding keeps the label equal to the node's client id without managing a
                    // listener, and the unbind at the top of updateItem releases it.
                    textProperty().bind(node.clientIdProperty());
                    ImageView icon = new ImageView(imageUtil.getRspecNodeImage(node, ImageSize.X_SMALL));
                    icon.setFitHeight(16);
                    icon.setFitWidth(16);
                    setGraphic(icon);

                    // Menu items are updated before the menu is attached, and again when it opens,
                    // since the node state can change in between.
                    updateNodeContextMenu(node);
                    setContextMenu(ctxNode);
                } else {
                    if (item instanceof ExperimentCommand) {
                        ExperimentCommand c = (ExperimentCommand) item;

                        // The label is the starting time's string form, a space, then the tag, set
                        // now and rebuilt by both listeners below whenever either property
                        // changes.
                        setText( c.getStartingTime().toString() + " " + c.getTag());
                        InvalidationListener cl1 = observable -> setText(c.getStartingTime().toString() + " " + c.getTag());
                        c.getTagProperty().addListener(cl1);
                        commandTagListener = new Pair<>(c, cl1);
                        InvalidationListener cl2 = observable -> setText(c.getStartingTime().toString() + " " + c.getTag());
                        c.getStartingTimeProperty().addListener(cl2);
                        commandStartingTimeListener = new Pair<>(c, cl2);

                        setGraphic(fontAwesome.create(FontAwesome.Glyph.TERMINAL)
                                .color(Color.rgb(120, 255, 120)));

                        updateCommandContextMenu(c);
                        setContextMenu(ctxCommand);
                    } else {
                        if (item instanceof ExperimentBarrierSegment) {
                            ExperimentBarrierSegment b = (ExperimentBarrierSegment) item;

                            textProperty().bind(b.tagProperty());
                            setGraphic(fontAwesome.create(FontAwesome.Glyph.SITEMAP).color(Color.GREEN));
                            // Turns the glyph a quarter turn, so segment rows show it sideways.
                            getGraphic().setRotate(90);

                            setContextMenu(ctxBarrierSegment);
                        }
                    }
                }
            }
        }
    }
}
