/*
 * Builds the box that stands for one item on the experiment canvas: a 25 px type icon on the left,
 * a name label in the centre, and a colour strip on the right that holds a logo image and the
 * tooltip. The text, image, logo and tooltipText properties are the child controls' own
 * properties, so setting any of them updates the display directly. A listener turns the color
 * property into a CSS gradient on the strip. Another mirrors the selected flag into the node's
 * focused state.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasNode extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(CanvasNode.class);
    private final ImageView typeImageView;
    private final Label nameLabel;
    private final StackPane testbedPane;
    private final ImageView testbedImageView;
    private final Tooltip tooltip;
    protected final StringProperty tooltipText;
    protected final StringProperty text;
    protected final ObjectProperty<Image> image;
    /**
     * Starts transparent, and the strip gets no inline style until color is first changed, because
     * the listener fires only on a change.
     */
    protected final ObjectProperty<Color> color = new SimpleObjectProperty<>(Color.TRANSPARENT);
    protected final ObjectProperty<Image> logo;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public CanvasNode() {

        this.typeImageView = new ImageView();
        this.typeImageView.setFitWidth(25);
        this.typeImageView.setFitHeight(25);
        this.typeImageView.setPreserveRatio(true);
        this.typeImageView.getStyleClass().add("canvas-node-image");
        // Alias of the image view's property, so setImage swaps the icon shown without any extra
        // binding.
        this.image = typeImageView.imageProperty();
        this.nameLabel = new Label();
        this.text = nameLabel.textProperty();

        this.testbedPane = new StackPane();
        this.testbedPane.setPrefWidth(30);
        // Colour channels are 0 to 1 doubles scaled to 0 to 255 and printed with %s, so Color.RED
        // yields rgb(255.0,0.0,0.0). The doubled %% produces a literal percent sign in the format
        // string.
        this.color.addListener((InvalidationListener) observable ->
            this.testbedPane.setStyle(String.format(
                                    "-fx-background-color: linear-gradient(from 0%% 0%% to 100%% 0%%, transparent 0%%, rgb(%s,%s,%s)  100%%)",
                                    color.get().getRed() * 255, color.get().getGreen() * 255, color.get().getBlue() * 255))
        );
        this.testbedPane.getStyleClass().add("canvas-node-shape");
        BorderPane.setAlignment(this.testbedPane, Pos.CENTER);

        this.testbedImageView = new ImageView();
        this.testbedImageView.setFitHeight(25);
        this.testbedImageView.setFitWidth(25);
        this.testbedPane.getChildren().add(this.testbedImageView);
        // Alias of the strip's image view property, so the logo shows inside the coloured strip.
        this.logo = testbedImageView.imageProperty();

        this.tooltip = new Tooltip();
        this.tooltipText = tooltip.textProperty();
        // The tooltip is installed only on the strip, so hovering over the icon or label shows
        // nothing.
        Tooltip.install(this.testbedPane, this.tooltip);

        getStylesheets().add(CanvasNode.class.getResource("canvas.css").toExternalForm());
        getStyleClass().add("canvas-node");
        this.nameLabel.getStyleClass().add("canvas-node-text");

        // Sets a floor of 100 x 30 so that a short or empty label still leaves a usable target.
        setMinSize(100, 30);
        setLeft(typeImageView);
        setCenter(nameLabel);
        setRight(testbedPane);

        // Selection is shown through the focused state, so the stylesheet's focus styling marks
        // the selected node.
        selected.addListener((InvalidationListener) observable -> setFocused(selected.get()));
    }

    public CanvasNode(String text, Image image) {
        this();
        setText(text);
        setImage(image);
    }

    /**
     * Creates a node with the text and type image of the given node.
     */
    public CanvasNode(CanvasNode item) {
        // Copies only the text and the type image, so color, logo, tooltip and selection start at
        // their defaults.
        this(item.nameLabel.getText(), item.getTypeImageView().getImage());
    }

    public CanvasNode(ToolboxItem item){
        this(item.getText(), item.getImageView().getImage());
    }

    public ImageView getTypeImageView() {
        return typeImageView;
    }

    public String getText() {
        return text.get();
    }

    public StringProperty textProperty() {
        return text;
    }

    public Image getImage() {
        return image.get();
    }

    public ObjectProperty<Image> imageProperty() {
        return image;
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public void setImage(@Nullable Image image) {
        this.image.set(image);
    }

    /**
     * Delegates to ExperimentCanvas so the bounds are in canvas coordinates rather than parent or
     * scene coordinates.
     */
    public Bounds getCanvasBounds() {
        return ExperimentCanvas.calculateBoundsInCanvas(this);
    }

    public boolean getSelected() {
        return selected.get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }
}
