/*
 * Clickable ribbon entry laid out as a BorderPane, with the graphic in the centre and a VBox of
 * two text lines at the bottom. Listeners on the text and graphic properties rebuild those parts
 * whenever the properties change. The three constructors set up the same nodes and listeners; the
 * ones with arguments then set the properties so the listeners fill the view. The action handler
 * runs on a mouse click or through run, which is how an accelerator registered by RibbonBar
 * triggers it. accelerator and acceleratorOnlyWhenVisible are only stored here; RibbonBar reads
 * them when registering shortcuts.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A button inside a RibbonComponentGroup, showing a graphic above up to two lines of text.
 * Note: this is not a real ButtonBase, but we pretend it is.
 */
public class RibbonButton extends BorderPane implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(RibbonButton.class);
    /**
     * Font size applied to Glyph graphics; other graphic nodes keep their own size.
     */
    private static final double BIG_ICON_SIZE = 24;

    private final ObjectProperty<KeyCombination> accelerator;
    private final ObjectProperty<Node> graphic;
    private final StringProperty text;
    /**
     * False by default, which makes RibbonBar register the accelerator while the tab is in the bar
     * rather than only while that tab is selected.
     */
    private final BooleanProperty acceleratorOnlyWhenVisible;
    private final ObjectProperty<EventHandler<ActionEvent>> onAction;
    private final VBox textContainer;
    private final Label line1Label;
    /**
     * Protected so subclasses can add nodes beside the second text line in this centred row.
     */
    protected final HBox secondLineContainer;
    private final Label line2Label;

    public RibbonButton() {
        this.accelerator = new SimpleObjectProperty<>();
        this.graphic = new SimpleObjectProperty<>();
        this.text = new SimpleStringProperty();
        this.onAction = new SimpleObjectProperty<>();
        this.acceleratorOnlyWhenVisible = new SimpleBooleanProperty();
        this.textContainer = new VBox();
        this.line1Label = new Label();
        this.secondLineContainer = new HBox();
        this.line2Label = new Label();

        getStyleClass().add("ribbon-button");
        line1Label.getStyleClass().add("ribbon-button-text");
        line2Label.getStyleClass().add("ribbon-button-text");

        secondLineContainer.setAlignment(Pos.CENTER);
        secondLineContainer.getChildren().add(line2Label);

        textContainer.getStyleClass().add("ribbon-button-textcontainer");
        textContainer.getChildren().addAll(line1Label, secondLineContainer);
        setBottom(textContainer);

        // Splits at newlines and shows at most two lines. "Save\nManifest" gives "Save" and
        // "Manifest"; "A\nB\nC" drops "C"; "A\n" gives "A" and an empty second line, since split
        // drops trailing empty strings. Null clears both labels.
        text.addListener((InvalidationListener) observable -> {
            String newText = text.get();
            if (newText != null) {
                String[] lines = newText.split("\n");
                line1Label.setText(lines.length > 0 ? lines[0] : "");
                line2Label.setText(lines.length > 1 ? lines[1] : "");
            } else {
                line1Label.setText("");
                line2Label.setText("");
            }
        });

        // Marks a non-null graphic for the ribbon stylesheet and enlarges Glyphs. Setting null
        // clears the centre through setCenter(null).
        graphic.addListener((InvalidationListener) observable -> {
            if (graphic.get() != null) {
                graphic.get().getStyleClass().add("ribbon-button-graphic");
                if (graphic.get() instanceof Glyph) {
                    ((Glyph) graphic.get()).setFontSize(BIG_ICON_SIZE);
                }
            }
            setCenter(graphic.get());
        });

        // Fires on every mouse click, whatever the button, with a new ActionEvent; with no handler
        // set, a click does nothing.
        setOnMouseClicked(event -> {
            if (onAction.get() != null) {
                onAction.get().handle(new ActionEvent());
            }
        });

    }

    /**
     * Same setup as the no-argument constructor. Here text names the String parameter, so the
     * property is reached as this.text.
     */
    public RibbonButton(String text) {
        this.accelerator = new SimpleObjectProperty<>();
        this.graphic = new SimpleObjectProperty<>();
        this.text = new SimpleStringProperty();
        this.onAction = new SimpleObjectProperty<>();
        this.acceleratorOnlyWhenVisible = new SimpleBooleanProperty();
        this.textContainer = new VBox();
        this.line1Label = new Label();
        this.secondLineContainer = new HBox();
        this.line2Label = new Label();

        getStyleClass().add("ribbon-button");
        line1Label.getStyleClass().add("ribbon-button-text");
        line2Label.getStyleClass().add("ribbon-button-text");

        secondLineContainer.setAlignment(Pos.CENTER);
        secondLineContainer.getChildren().add(line2Label);

        textContainer.getStyleClass().add("ribbon-button-textcontainer");
        textContainer.getChildren().addAll(line1Label, secondLineContainer);
        setBottom(textContainer);

        this.text.addListener((InvalidationListener) observable -> {
            String newText = this.text.get();
            if (newText != null) {
                String[] lines = newText.split("\n");
                line1Label.setText(lines.length > 0 ? lines[0] : "");
                line2Label.setText(lines.length > 1 ? lines[1] : "");
            } else {
                line1Label.setText("");
                line2Label.setText("");
            }
        });

        graphic.addListener((InvalidationListener) observable -> {
            if (graphic.get() != null) {
                graphic.get().getStyleClass().add("ribbon-button-graphic");
                if (graphic.get() instanceof Glyph) {
                    ((Glyph) graphic.get()).setFontSize(BIG_ICON_SIZE);
                }
            }
            setCenter(graphic.get());
        });

        setOnMouseClicked(event -> {
            if (onAction.get() != null) {
                onAction.get().handle(new ActionEvent());
            }
        });

        // Runs after the listener is attached, so the labels get filled; setting the text before
        // that would leave the labels empty until the next change.
        setText(text);
    }

    /**
     * Same setup again, then fills the text and the graphic through their setters so both
     * listeners run.
     */
    public RibbonButton(String text, Node icon) {
        this.accelerator = new SimpleObjectProperty<>();
        this.graphic = new SimpleObjectProperty<>();
        this.text = new SimpleStringProperty();
        this.onAction = new SimpleObjectProperty<>();
        this.acceleratorOnlyWhenVisible = new SimpleBooleanProperty();
        this.textContainer = new VBox();
        this.line1Label = new Label();
        this.secondLineContainer = new HBox();
        this.line2Label = new Label();

        getStyleClass().add("ribbon-button");
        line1Label.getStyleClass().add("ribbon-button-text");
        line2Label.getStyleClass().add("ribbon-button-text");

        secondLineContainer.setAlignment(Pos.CENTER);
        secondLineContainer.getChildren().add(line2Label);

        textContainer.getStyleClass().add("ribbon-button-textcontainer");
        textContainer.getChildren().addAll(line1Label, secondLineContainer);
        setBottom(textContainer);

        this.text.addListener((InvalidationListener) observable -> {
            String newText = this.text.get();
            if (newText != null) {
                String[] lines = newText.split("\n");
                line1Label.setText(lines.length > 0 ? lines[0] : "");
                line2Label.setText(lines.length > 1 ? lines[1] : "");
            } else {
                line1Label.setText("");
                line2Label.setText("");
            }
        });

        graphic.addListener((InvalidationListener) observable -> {
            if (graphic.get() != null) {
                graphic.get().getStyleClass().add("ribbon-button-graphic");
                if (graphic.get() instanceof Glyph) {
                    ((Glyph) graphic.get()).setFontSize(BIG_ICON_SIZE);
                }
            }
            setCenter(graphic.get());
        });

        setOnMouseClicked(event -> {
            if (onAction.get() != null) {
                onAction.get().handle(new ActionEvent());
            }
        });

        setText(text);
        // Through the listener, a Glyph icon is resized to BIG_ICON_SIZE and placed in the centre.
        setGraphic(icon);
    }

    public EventHandler<ActionEvent> getOnAction() {
        return onAction.get();
    }

    public void setOnAction(EventHandler<ActionEvent> onAction) {
        this.onAction.set(onAction);
    }

    /**
     * Read by RibbonBar to decide whether this button's accelerator follows tab selection.
     */
    public boolean getAcceleratorOnlyWhenVisible() {
        return acceleratorOnlyWhenVisible.get();
    }

    public void setAcceleratorOnlyWhenVisible(boolean acceleratorOnlyWhenVisible) {
        this.acceleratorOnlyWhenVisible.set(acceleratorOnlyWhenVisible);
    }

    public BooleanProperty acceleratorOnlyWhenVisibleProperty() {
        return acceleratorOnlyWhenVisible;
    }

    /**
     * Null makes RibbonBar skip this button when registering shortcuts.
     */
    public KeyCombination getAccelerator() {
        return accelerator.get();
    }

    public void setAccelerator(KeyCombination accelerator) {
        this.accelerator.set(accelerator);
    }

    public ObjectProperty<KeyCombination> acceleratorProperty() {
        return accelerator;
    }

    public String getText() {
        return text.getValue();
    }

    /**
     * Goes through the property so the listener splits the text into the two labels.
     */
    public void setText(String text) {
        this.text.setValue(text);
    }

    public StringProperty textProperty() {
        return this.text;
    }

    public Node getGraphic() {
        return graphic.get();
    }

    public void setGraphic(Node graphic) {
        this.graphic.set(graphic);
    }

    public ObjectProperty<Node> graphicProperty() {
        return graphic;
    }

    public boolean isSmall() {
        // Small buttons are not supported. Always behave as if this button is big.
        return false;
    }

    public void setSmall(boolean value) {
        // Small buttons are not supported. Ignore any calls to this method.
    }

    /**
     * Entry point for the scene's accelerator map, where RibbonBar stores this button as the
     * Runnable. It behaves like a click.
     */
    @Override
    public void run() {
        if (onAction.get() != null) {
            onAction.get().handle(new ActionEvent());
        }
    }
}
