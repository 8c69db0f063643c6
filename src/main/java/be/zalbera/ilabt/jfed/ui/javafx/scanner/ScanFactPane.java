/*
 * Shows one scanned fact as a row with a checkbox, the fact's name, its certainty and its value;
 * the certainty also becomes a CSS class. The controller sets the initial check through
 * setSelected and later reads isSelected to choose which facts go into the result.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.jfed.scanner.ServerScanner;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ScanFactPane extends HBox {
    private final CheckBox select;
    private final Label type;
    private final Label certainityLab;
    private final Label certainityVal;
    private final Label valueLab;
    private final Label valueVal;

    private final String singleFactName;
    private final ServerScanner.ScannedSingleFact singleFact;

    /**
     * Resolved once when the class loads and shared by every pane.
     */
    private static final String scannerCss = ScanFactPane.class.getResource("scanner.css").toExternalForm();


    public ScanFactPane(String singleFactName, ServerScanner.ScannedSingleFact singleFact) {
        getStylesheets().add(scannerCss);

        this.singleFact = singleFact;
        this.singleFactName = singleFactName;

        select = new CheckBox();
        type = new Label(singleFactName);
        certainityLab = new Label("Certainity:");
        certainityVal = new Label(singleFact.getCertainty().toString());
        valueLab= new Label("Value:");
        // Concatenating with an empty string shows a null fact as the text null instead of
        // failing.
        valueVal= new Label(singleFact.getFact() + "");

        // Starts checked; callers may override this through setSelected.
        select.setSelected(true);

        getStyleClass().add("scan-box");
        type.getStyleClass().add("scan-typename");
        certainityLab.getStyleClass().add("scan-label");
        certainityVal.getStyleClass().add("scan-value");
        valueLab.getStyleClass().add("scan-label");
        valueVal.getStyleClass().add("scan-value");

        // Maps the certainty to a CSS class name; for example, a certainty printing as GOOD_GUESS
        // becomes certainty-good-guess.
        String certHelper = singleFact.getCertainty().toString().toLowerCase().replaceAll("_", "-");
        certainityVal.getStyleClass().add("certainty-"+certHelper);

        getChildren().addAll(select, type, certainityLab, certainityVal, valueLab, valueVal);
    }

    public ServerScanner.ScannedSingleFact getSingleFact() {
        return singleFact;
    }

    public boolean isSelected() {
        return select.isSelected();
    }

    public void setSelected(boolean newSelected) {
        this.select.setSelected(newSelected);
    }

}
