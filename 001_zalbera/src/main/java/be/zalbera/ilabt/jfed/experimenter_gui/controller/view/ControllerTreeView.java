/*
 * Shows an experiment's controller as a three-level JavaFX tree: a row per experiment node, under
 * it one item per barrier segment, and under each segment that node's commands, kept sorted by
 * starting time. Items are added and removed through update(), which gets add and delete events
 * for nodes, barrier segments and commands and keeps the tree, the remembered barriers and the
 * listener map in step. Barriers are remembered so that a node arriving later still gets every
 * segment and its own commands. One set of context menus is shared by all cells: a cell selects
 * its item and refreshes the menu state before showing it, and the menu actions call the
 * controller or open dialogs on the selected item.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.CommandPropertiesDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items hold Object because each level holds a different type: children of the root are
 * FXRspecNode, their children ExperimentBarrierSegment, and below those ExperimentCommand, so an
 * item's depth tells which cast applies.
 */
public class ControllerTreeView extends TreeView<Object> implements IControllerComponent {    
	private static final Logger LOG = LoggerFactory.getLogger(ControllerTreeView.class);
    private final ControllerModel model;
    private final ControllerController controller;
    
    private final TreeItem<Object> rootItem;
    /**
     * One menu per item kind, built once in initContextMenus and shared by every cell.
     */
    private ContextMenu ctxNode;
    private ContextMenu ctxCommand;
    private ContextMenu ctxBarrierSegment;
    /**
     * Re-sorting listeners that addCommand puts on each command's starting time, kept so
     * deleteCommand and UNREGISTER can detach them; keyed by command, so one entry per command.
     */
    private Map<ExperimentCommand, ChangeListener<Number>> startingTimeListeners = new HashMap<>();
    /**
     * Every barrier segment added so far, in arrival order, so addNode can give a late node the
     * same segments.
     */
    private final List<ExperimentBarrierSegment> addedBarriers = new ArrayList<>();
    /**
     * Maps a node's unique id to the node and its tree item; addCommand finds a command's node
     * only through this map.
     */
    private final Map<String, Pair<FXRspecNode, TreeItem<Object>>> nodesByUniqueId = new HashMap<>();
    private final NodePropertiesDialogFactory nodePropertiesDialog;
    private final ImageUtil imageUtil;
    /**
     * Items whose disabled or visible state depends on editor mode or node state, kept as fields
     * so the update methods can change them.
     */
    private MenuItem mnNodeInfo;
    private MenuItem mnNodeOutput;
    private MenuItem mnNodeAdd;
    private MenuItem mnCommandOutput;
    private MenuItem mnSaveOutput;
    
    public ControllerTreeView(ControllerModel model, ControllerController controller, NodePropertiesDialogFactory nodePropertiesDialog,
                              ImageUtil imageUtil) {
        this.nodePropertiesDialog = nodePropertiesDialog;
        this.imageUtil = imageUtil;
        // The stylesheet is loaded from the same package as this class.
        getStylesheets().add(ControllerTreeView.class.getResource("TreeView.css").toExternalForm());
        this.model = model;
        this.controller = controller;
        rootItem = new TreeItem<>();
        rootItem.setExpanded(true);
        setRoot(rootItem);
        // The root only groups the nodes, so it is hidden and each node shows as a top-level row.
        setShowRoot(false);
        setCellFactory(tree -> new ControllerTreeCell());
        initContextMenus();
    }
    
    /**
     * Adds a segment item under every current node first, then the segment's commands; the order
     * matters because addCommand looks for the segment item by order number and asserts when it is
     * missing. Commands for nodes not yet in the tree are dropped by addCommand and picked up
     * later by addNode.
     */
    private void addBarrier(ExperimentBarrierSegment b) {
    	LOG.debug("addBarrier \""+b.getTag()+"\" nr="+b.getOrderNumber());    	
        for (TreeItem<Object> t : rootItem.getChildren()) {
        	TreeItem<Object> tb = new TreeItem<Object>(b);
            t.getChildren().add(tb);
        }
        for (ExperimentCommand c : b.getCommands()) {
            addCommand(c);
        }                
        addedBarriers.add(b);
        LOG.debug("addBarrier done");
    }
    /**
     * Removes the first item equal to the segment under each node, taking its command items with
     * it; the break leaves the inner loop at once because the list being iterated has just
     * changed.
     */
    private void deleteBarrier(ExperimentBarrierSegment b) {
        for (TreeItem<Object> nodeItem : rootItem.getChildren()) {
            for (TreeItem<Object> barrierSegmentItem : nodeItem.getChildren()) {
                if (barrierSegmentItem.getValue().equals(b)) {
                	nodeItem.getChildren().remove(barrierSegmentItem);
                    break;                    
                }
            }
        }
        addedBarriers.remove(b);
    }
    /**
     * Puts the command under the segment of its node with the same order number, hooks a
     * starting-time listener that re-sorts that segment, and sorts once now. Returns quietly when
     * the node id is not in nodesByUniqueId.
     */
    private void addCommand(ExperimentCommand c) {
        LOG.debug("addCommand \""+c.getCommand()+"\" @ " +c.getNodeUniqueID());
        Pair<FXRspecNode, TreeItem<Object>> pair = nodesByUniqueId.get(c.getNodeUniqueID());
        if (pair == null)
            return; //something went wrong, event can be ignored
        TreeItem<Object> nodeItem = pair.getValue();
        assert(((FXRspecNode)nodeItem.getValue()).getUniqueId().equals(c.getNodeUniqueID()));
        for (TreeItem<Object> barrierSegmentItem : nodeItem.getChildren()) {
            if (((ExperimentBarrierSegment)barrierSegmentItem.getValue()).getOrderNumber() == c.getBarrierSegmentOrderNumber()) {
                TreeItem<Object> tc = new TreeItem<Object>(c);
                barrierSegmentItem.getChildren().add(tc);   
                //when command starting time changes, sorting might need to be updated
                ChangeListener<Number> cl = (ov,oldValue,newValue) -> checkSorting(barrierSegmentItem);
                c.getStartingTimeProperty().addListener(cl);
                startingTimeListeners.put(c, cl);
                checkSorting(barrierSegmentItem);   
                LOG.debug("addCommand done");
                return;
            }                
        }
        // Reached only when the node has no segment with the command's order number, for example a
        // command for segment 3 before that barrier was added; with assertions off this just logs.
        assert(false) : "Something wrong in implementation. Could not find segment to add command to. command segment order nr="+ c.getBarrierSegmentOrderNumber()+" segmentcount="+nodeItem.getChildren().size();                
        LOG.debug("addCommand done");
    }
    private void deleteCommand(ExperimentCommand c) {
		//remove and clear the starting time listener of this command
        if (startingTimeListeners.containsKey(c)) {
            c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
            startingTimeListeners.remove(c);
        }
        for (TreeItem<Object> nodeItem : rootItem.getChildren()) {
        	// Matching goes by node id, then segment order number, then equality, since a command
        	// can sit at any index after checkSorting has moved values around.
        	if (((FXRspecNode)nodeItem.getValue()).getUniqueId().equals(c.getNodeUniqueID())) {
	            for (TreeItem<Object> barrierSegmentItem : nodeItem.getChildren()) {
	                if (((ExperimentBarrierSegment)barrierSegmentItem.getValue()).getOrderNumber() == c.getBarrierSegmentOrderNumber()) {
		            	for (TreeItem<Object> commandItem : barrierSegmentItem.getChildren()) {
		            		if (commandItem.getValue().equals(c)) {
		                        if (startingTimeListeners.containsKey(c)) {
		                            c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
		                            startingTimeListeners.remove(c);
		                        }
		                        barrierSegmentItem.getChildren().remove(commandItem);
		                        // Leaves the loop right after removing from the list it iterates.
		                        break;
		                    }
		                }
	                }
	            }
            } 
        }
	}
    /**
     * Adds a collapsed node row, then for each remembered barrier a segment item and the commands
     * of that barrier that belong to this node.
     */
    private void addNode(FXRspecNode n) {
    	LOG.debug("addNode "+n.getUniqueId());
    	TreeItem<Object> nodeItem = new TreeItem<Object>(n);
    	nodeItem.setExpanded(false);
    	rootItem.getChildren().add(nodeItem);
    	// Registered before any command is added below, because addCommand looks the node up in
    	// this map.
    	nodesByUniqueId.put(n.getUniqueId(), new Pair<FXRspecNode, TreeItem<Object>>(n, nodeItem));
    	//check existing barriers and events:
        for (ExperimentBarrierSegment b : addedBarriers) {
        	TreeItem<Object> tb = new TreeItem<Object>(b);
            // The segment item goes in before its commands so addCommand can find it.
            nodeItem.getChildren().add(tb);
            for (ExperimentCommand c : b.getCommands()) {
            	if (c.getNodeUniqueID().equals(n.getUniqueId()))
            		addCommand(c);
            }
        }
        LOG.debug("addNode done");
    }
    
    /**
     * Sorts by moving values between the existing child items rather than reordering the items, so
     * cells only see value changes. Strict > keeps commands with equal times in their current
     * order. Example with times 5, 2, 8: at i=1 A has 2, the 5 shifts to index 1 and A lands at
     * index 0, giving 2, 5, 8; at i=2 nothing moves.
     */
    private void checkSorting(TreeItem<Object> barrierSegmentItem) {
    	// insertion sort of the command values of the children of barrierSegmentItem, by starting time
        for (int i = 0; i < barrierSegmentItem.getChildren().size(); i++) {
        	ExperimentCommand A = (ExperimentCommand) barrierSegmentItem.getChildren().get(i).getValue();
          int j;
          for(j = i; j > 0 && ((ExperimentCommand)barrierSegmentItem.getChildren().get(j-1).getValue()).getStartingTimeProperty().doubleValue() > A.getStartingTimeProperty().doubleValue(); j--) {
          	barrierSegmentItem.getChildren().get(j).setValue(barrierSegmentItem.getChildren().get(j-1).getValue());
          }
          barrierSegmentItem.getChildren().get(j).setValue(A);
        }
    }    
    /**
     * Handlers read the selection when they run; a cell selects its own item before showing a
     * menu, so the selection is the item that was right-clicked.
     */
    private void initContextMenus() {
        // Looked up by the name "FontAwesome" in the ControlsFX glyph registry.
        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
        	
        ctxCommand = new ContextMenu();
        
        MenuItem mnDelete = new MenuItem("Delete command");        
        mnDelete.setOnAction(t -> controller.deleteCommand((ExperimentCommand)((TreeItem<Object>)getSelectionModel().getSelectedItem()).getValue()));
        mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));

        MenuItem mnDuplicate = new MenuItem("Duplicate command");
        mnDuplicate.setOnAction(t -> AddMultipleCommandDialog.showSimpleAddDialog(getScene().getWindow(), controller, model.getNodes(), (ExperimentCommand)((TreeItem<Object>)getSelectionModel().getSelectedItem()).getValue()));
        mnDuplicate.setGraphic(fontAwesome.create(FontAwesome.Glyph.COPY).color(Color.BLUE));

        // This item is placed in both the command and the node menu, so its handler checks the
        // type of the selected value.
        mnSaveOutput = new MenuItem("Save output");
        mnSaveOutput.setOnAction(t -> {
            ArrayList<ExperimentCommand> commands = new ArrayList<>();
            if (getSelectionModel().getSelectedItem().getValue() instanceof ExperimentCommand) {
                commands.add((ExperimentCommand) getSelectionModel().getSelectedItem().getValue());
            } else {
                // For a node, saves the output of every command the node reports.
                commands.addAll(((FXRspecNode) getSelectionModel().getSelectedItem().getValue()).getCommands());
            }
            controller.saveOutput(commands);
        });
        mnSaveOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.BLUE));

        mnCommandOutput = new MenuItem("Show output");
        mnCommandOutput.setOnAction(t -> controller.showCommandOutput((ExperimentCommand)getSelectionModel().getSelectedItem().getValue()));
        mnCommandOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        MenuItem mnProp = new MenuItem("Configure command");
        mnProp.setOnAction(t -> CommandPropertiesDialog.showSimplePropertiesDialog(getScene().getWindow(), controller, (ExperimentCommand)getSelectionModel().getSelectedItem().getValue()));
        mnProp.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.BLACK));
        
        ctxCommand.getItems().addAll(mnDuplicate, mnCommandOutput, mnSaveOutput, mnProp, mnDelete);
        
        ctxNode = new ContextMenu();
        mnNodeAdd = new MenuItem("Add command");
        mnNodeAdd.setOnAction(t -> AddMultipleCommandDialog.showSimpleAddDialog(getScene().getWindow(), controller, model.getNodes(), (FXRspecNode)getSelectionModel().getSelectedItem().getValue(), null));
        mnNodeAdd.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.GREEN));

        mnNodeOutput = new MenuItem("Show output");
        mnNodeOutput.setOnAction(t -> controller.showNodeOutput((FXRspecNode)getSelectionModel().getSelectedItem().getValue()));
        mnNodeOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        ctxNode.getItems().addAll(mnNodeAdd, mnNodeOutput, mnSaveOutput);

        mnNodeInfo = new MenuItem("Show node info");
        mnNodeInfo.setOnAction(t -> nodePropertiesDialog.showSimplePropertiesDialog(model.getExperiment().getSlice(), (FXRspecNode) getSelectionModel().getSelectedItem().getValue()));
        mnNodeInfo.setGraphic(fontAwesome.create(FontAwesome.Glyph.INFO).color(Color.BLACK));

        ctxNode.getItems().add(mnNodeInfo);
        
        ctxBarrierSegment = new ContextMenu();
        MenuItem mnAddCommand = new MenuItem("Add command");
        // A segment item's parent is its node item, which supplies the node for the dialog.
        mnAddCommand.setOnAction(t -> AddMultipleCommandDialog.showSimpleAddDialog(getScene().getWindow(), controller, model.getNodes(), (FXRspecNode)getSelectionModel().getSelectedItem().getParent().getValue(), (ExperimentBarrierSegment)getSelectionModel().getSelectedItem().getValue()));
        mnAddCommand.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.GREEN));
        MenuItem mnDeleteBarrier = new MenuItem("Delete this barrier segment");        
        mnDeleteBarrier.setOnAction(t -> controller.deleteBarrierSegment((ExperimentBarrierSegment)getSelectionModel().getSelectedItem().getValue()));
        mnDeleteBarrier.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));
        ctxBarrierSegment.getItems().addAll(mnAddCommand, mnDeleteBarrier);                
    }
    /**
     * Output items need the online editor. Runs each time a command menu opens, because
     * mnSaveOutput is shared with the node menu, whose update may have changed it.
     */
    public void updateCommandContextMenu(ExperimentCommand command) {
        boolean onlineEditor = model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR);
        mnCommandOutput.setDisable(!onlineEditor);
        mnSaveOutput.setDisable(!onlineEditor);
    }
    public void updateNodeContextMenu(FXRspecNode node) {
        SshConnectionPool.NodeState state = model.getSshConnectionPool().getNodeState(node.getUniqueId()).get();
        boolean onlineEditor = model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR);
        boolean noInfo = state.equals(SshConnectionPool.NodeState.NO_INFO);
        // Info and save are hidden outside the online editor; when the node's state is NO_INFO,
        // all four items are disabled even when visible.
        mnNodeInfo.setVisible(onlineEditor);
        mnSaveOutput.setVisible(onlineEditor);
        mnNodeInfo.setDisable(noInfo);
        mnNodeAdd.setDisable(noInfo);
        mnNodeOutput.setDisable(noInfo);
        mnSaveOutput.setDisable(noInfo);
    }
    @Override
    public void update(UpdateEvent event, Object o) {
    	if (event == UpdateEvent.ADD_BARRIER) {
    		ExperimentBarrierSegment b = (ExperimentBarrierSegment)o;
    		addBarrier(b);
    	} else if (event == UpdateEvent.DELETE_BARRIER) {
    		ExperimentBarrierSegment b = (ExperimentBarrierSegment)o;
    		deleteBarrier(b);
    	} else if (event == UpdateEvent.ADD_COMMAND) {
    		ExperimentCommand c = (ExperimentCommand)o;
    		addCommand(c);
    	} else if (event == UpdateEvent.ADD_NODE) {
			FXRspecNode n = (FXRspecNode)o;            
    		addNode(n);
    	} else if (event == UpdateEvent.DELETE_COMMAND) {
    		ExperimentCommand c = (ExperimentCommand)o;
    		deleteCommand(c);
    	} else if (event == UpdateEvent.UNREGISTER) {
    		//remove and clear all starting time listeners
            for (TreeItem<Object> nodeItem : rootItem.getChildren()) {
                for (TreeItem<Object> barrierSegmentItem : nodeItem.getChildren()) {
                    for (TreeItem<Object> commandItem : barrierSegmentItem.getChildren()) {
                        ExperimentCommand c = (ExperimentCommand) commandItem.getValue();
                        if (startingTimeListeners.containsKey(c)) {
                            c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
                            startingTimeListeners.remove(c);
                        }
                    }
                }
            }
            // Empties the map even for commands not found in the tree.
            startingTimeListeners.clear();
            for (TreeItem t : rootItem.getChildren()) {
                t.getChildren().clear();
            }
            rootItem.getChildren().clear();
    	}
    }
    
    /**
     * The tree reuses cells for different items, so updateItem must undo the previous item's
     * binding and listeners before showing the next one.
     */
    private final class ControllerTreeCell extends TreeCell<Object> {
        private final GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
        /**
         * The command and listener this cell last attached, kept so they can be removed when the
         * cell is reused; both are set and cleared together.
         */
        private Pair<ExperimentCommand, InvalidationListener> commandTagListener;
        private Pair<ExperimentCommand, InvalidationListener> commandStartingTimeListener;

        public ControllerTreeCell() {
            setOnContextMenuRequested(t -> {
                // Selecting first makes the shared menu handlers act on this cell's item.
                getSelectionModel().select(getTreeItem());                
                // The menus are shared by all cells, so their state is set for this cell's item
                // when the menu opens.
                if (getItem() instanceof FXRspecNode) {
                    updateNodeContextMenu((FXRspecNode) getItem());
                } else if (getItem() instanceof ExperimentCommand) {
                    updateCommandContextMenu((ExperimentCommand) getItem());
                }
                try {
                    getContextMenu().show(this, t.getScreenX(), t.getScreenY());
                } catch (Exception e) {}
            });
        }                
        @Override public void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            
        	// A bound text property rejects setText, so a binding left from a node or segment item
        	// is dropped first.
        	textProperty().unbind();

            // clear possible listeners from last item
            if (commandTagListener != null && commandStartingTimeListener != null) {
                commandTagListener.getKey().getTagProperty().removeListener(commandTagListener.getValue());
                commandStartingTimeListener.getKey().getStartingTimeProperty().removeListener(commandStartingTimeListener.getValue());
                commandTagListener = null;
                commandStartingTimeListener = null;
            }
            
        	if (empty) {
	            setText(null);
	            setGraphic(null);
	            setContextMenu(null);
	        } else if (item instanceof FXRspecNode) {
	            FXRspecNode node = (FXRspecNode)item;
                // The label follows the node's client id for as long as the cell shows this node.
                textProperty().bind(node.clientIdProperty());
	            ImageView icon = new ImageView(imageUtil.getRspecNodeImage(node, ImageSize.X_SMALL));
	            icon.setFitHeight(16);
	            icon.setFitWidth(16);
	            setGraphic(icon);
	            updateNodeContextMenu(node);	            
	            setContextMenu(ctxNode);
	        } else if (item instanceof ExperimentCommand) {
	            ExperimentCommand c = (ExperimentCommand)item;
                // Label is the starting time, a space, then the tag.
                setText(c.getStartingTime().toString()+" "+c.getTag());

                // keep the text up to date with tag and starting time; removed again when the cell is reused
                InvalidationListener cl1 = (observable -> setText(c.getStartingTime().toString()+" "+c.getTag()));
                c.getTagProperty().addListener(cl1);
                commandTagListener = new Pair<>(c, cl1);
                InvalidationListener cl2 = (observable -> setText(c.getStartingTime().toString()+" "+c.getTag()));
                c.getStartingTimeProperty().addListener(cl2);
                commandStartingTimeListener = new Pair<>(c, cl2);
                setGraphic(fontAwesome.create(FontAwesome.Glyph.TERMINAL).color(Color.rgb(120, 255, 120)));
                updateCommandContextMenu(c);
	            setContextMenu(ctxCommand);
	        } else if (item instanceof ExperimentBarrierSegment) {
	            ExperimentBarrierSegment b = (ExperimentBarrierSegment)item;
                textProperty().bind(b.tagProperty());
	            setGraphic(fontAwesome.create(FontAwesome.Glyph.SITEMAP).color(Color.GREEN));
	            // The sitemap glyph is turned a quarter turn for segment rows.
	            getGraphic().setRotate(90);	            
	            setContextMenu(ctxBarrierSegment);
	        }
        }
    }
}
