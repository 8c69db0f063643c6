/*
 * Immutable value object holding an experiment, a node, an upload flag and two strings named from
 * and to. The constructor stores each value as given, with no checks or null tests, and the
 * getters return them unchanged.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

public class SCPEvent {
	private final Experiment experiment;
	private final FXRspecNode node;
	private final boolean upload;
	private final String from;
	private final String to;

	public SCPEvent(Experiment experiment, FXRspecNode node, boolean upload, String from, String to) {
		this.experiment = experiment;
		this.node = node;
		this.upload = upload;
		this.from = from;
		this.to = to;
	}

	public Experiment getExperiment() {
		return experiment;
	}

	public FXRspecNode getNode() {
		return node;
	}

	public boolean isUpload() {
		return upload;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
