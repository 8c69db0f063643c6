/*
 * An Alert whose dialog content is a TextFlow instead of plain content text. The constructors
 * install either an empty TextFlow or the one given, and the getter and setter read and replace
 * that same content node.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import javafx.beans.NamedArg;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.text.TextFlow;

public class TextFlowAlert extends Alert {
	public TextFlowAlert(@NamedArg("alertType") AlertType alertType) {
		super(alertType);
		getDialogPane().setContent(new TextFlow());
	}

	public TextFlowAlert(@NamedArg("alertType") AlertType alertType, TextFlow textFlow) {
		super(alertType);
		getDialogPane().setContent(textFlow);
	}

	public TextFlowAlert(@NamedArg("alertType") AlertType alertType, TextFlow textFlow, ButtonType... buttons) {
		super(alertType, "", buttons);
		getDialogPane().setContent(textFlow);
	}

	public TextFlow getTextFlow() {
		// The cast assumes the content was set only through this class; any other node placed in
		// the dialog pane makes it throw ClassCastException.
		return (TextFlow) getDialogPane().getContent();
	}

	public void setTextFlow(TextFlow textFlow) {
		getDialogPane().setContent(textFlow);
	}
}
