/*
 * Groups the experiment commands that lie between barriers under a tag and an order number, and
 * derives a completed flag from the commands' finished flags. One shared listener sits on each
 * member command's finished property, so any change re-runs updateFinished over the whole list;
 * adding, deleting and replacing commands keep that listener in step with the list. Only tag and
 * orderNumber map to XML, as attributes through their setters, because access type NONE ignores
 * unannotated members.
 */
package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a segment separated by barriers
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(namespace = "http://rspec-tools.example/rspec/ext/jfed-command/1")
public class ExperimentBarrierSegment {

	private static final Logger LOG = LoggerFactory.getLogger(ExperimentBarrierSegment.class);

	private List<ExperimentCommand> commands;

	private final StringProperty tag;
	private int orderNumber;

	private final BooleanProperty started = new SimpleBooleanProperty(false);
	private final BooleanProperty completed = new SimpleBooleanProperty(false);
	/**
	 * A single listener instance is shared by every command, so deleteCommand and setCommands can
	 * detach exactly what was attached.
	 */
	private final ChangeListener<Boolean> finishedListener = (observableValue, oldFinishedVal, newFinishedVal) -> updateFinished();

	/**
	 * Completed holds only when every command is finished: with two commands of which one is
	 * finished the result is false, and an empty list gives true.
	 */
	private void updateFinished() {
		for (ExperimentCommand command : commands) {
			if (!command.isFinished()) {
				completed.setValue(false);
				return;
			}
		}
		completed.setValue(true);
	}

	public ExperimentBarrierSegment() {
		tag = new SimpleStringProperty("");
		this.commands = new ArrayList<>();
	}

	public ExperimentBarrierSegment(String tag) {
		this();
		this.tag.set(tag);
	}

	public ExperimentBarrierSegment(String tag, int id) {
		this(tag);
		this.orderNumber = id;
	}

	public ExperimentBarrierSegment(String tag, int id, List<ExperimentCommand> commands) {
		this(tag, id);
		// The given list replaces the empty one; finished listeners are attached so completion
		// is tracked for these commands.
		this.commands = commands;
		for (ExperimentCommand command : commands) {
			command.getFinishedProperty().addListener(finishedListener);
		}
		updateFinished();
	}

	/**
	 * Stamps the command with the segment's current order number; a later setOrderNumber does not
	 * restamp commands already added.
	 */
	public void addCommand(ExperimentCommand command) {
		commands.add(command);
		command.setBarrierSegmentOrderNumber(orderNumber);
		command.getFinishedProperty().addListener(finishedListener);

		updateFinished();
	}

	public void deleteCommand(ExperimentCommand command) {
		commands.remove(command);
		command.getFinishedProperty().removeListener(finishedListener);
		updateFinished();
	}

	public List<ExperimentCommand> getCommands() {
		return commands;
	}

	@XmlTransient
	public void setCommands(List<ExperimentCommand> commands) {

		// Listeners come off the old commands before the list is cleared; each new command then
		// goes through addCommand to get the order number and listener.
		for (ExperimentCommand command : this.commands) {
			command
					.getFinishedProperty()
					.removeListener(finishedListener);
		}

		this.commands.clear();
		this.started.set(false);
		this.completed.set(false);

		for (ExperimentCommand c : commands) {
			this.addCommand(c);
		}
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	@XmlAttribute
	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getTag() {
		return tag.get();
	}

	@XmlAttribute
	public void setTag(String tag) {
		this.tag.set(tag);
	}

	public StringProperty tagProperty() {
		return tag;
	}

	public BooleanProperty completedProperty() {
		return completed;
	}

	@XmlTransient
	public boolean isCompleted() {
		return completed.get();
	}

	/**
	 * Start the commands of the barrier segment
	 */
	public void start() {
		// Recomputing here lets a segment whose commands are all finished, or which has none,
		// report completed at once.
		started.set(true);
		updateFinished();
	}

	/**
	 * Rewind the barrier segment
	 */
	public void rewind() {
		// Completed is forced false without checking the commands; the next finished change, start
		// or add recomputes it.
		completed.setValue(false);
		started.set(false);
	}

	/**
	 * Skip the barrier segment, without running the commands
	 */
	public void skip() {
		started.set(true);

		for (ExperimentCommand c : commands) {
			c.setSkipped(true);
			c.setStarted(true);
			c.setFinished(true);
		}

		// Set explicitly because an empty segment fires no finished listener, and commands already
		// finished fire no change.
		completed.setValue(true);
	}

	public BooleanProperty getStarted() {
		return started;
	}
}
