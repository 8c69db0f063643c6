/*
 * Small bar gauge: a grey background rectangle with a coloured inner rectangle whose height shows
 * how much is available, plus a "?" shown while the value is undetermined. Listeners on available,
 * total and the calculation-mode flag redraw the inner bar through update, which turns
 * calculateHeight's 0–1 fraction into a geometry and a colour. The undetermined flag only toggles
 * the "?" text and does not redraw the bar.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class AvailabilityMeter extends Group {
  /**
   * Full bar height in pixels; the inner bar's height and offset are fractions of this.
   */
  private static final int HEIGHT = 20;
  
  protected final Rectangle outerAvailablityRect;
  protected final Rectangle innerAvailablityRect;
  protected final Text undeterminedText;
  
  private final IntegerProperty available = new SimpleIntegerProperty();
  private final IntegerProperty total = new SimpleIntegerProperty();
  
  private final BooleanProperty useVmCalculationMethod = new SimpleBooleanProperty(false);
  private final BooleanProperty undetermined = new SimpleBooleanProperty(false);
  
  public AvailabilityMeter() {
    // The outer rectangle is the fixed grey background, and the inner one is later resized and
    // recoloured.
    outerAvailablityRect = new Rectangle(10, HEIGHT, Color.LIGHTGRAY);
    innerAvailablityRect = new Rectangle(10, HEIGHT, Color.LIGHTGRAY);
    undeterminedText = new Text("?");
    undeterminedText.setX(2);
    undeterminedText.setY(15);
    undeterminedText.visibleProperty().bind(undetermined);
    
    getChildren().addAll(outerAvailablityRect, innerAvailablityRect, undeterminedText);
    
    // A change to total also triggers a redraw, although calculateHeight reads only available and
    // the mode flag.
    available.addListener(observable -> update());
    total.addListener(observable -> update());
    useVmCalculationMethod.addListener((InvalidationListener) observable -> update());
  }
  
  /**
   * Returns the filled fraction; zero available always gives an empty bar in either mode.
   */
  private double calculateHeight() {
    if(available.get() == 0) {
      return 0;
    }
    if(useVmCalculationMethod.get()) {
      // Saturating curve: 100 available gives (10+120*(1-e^-0.5))/130 ≈ (10+47.2)/130 ≈ 0.44, and
      // very large values approach (10+120)/130 = 1.
      double value = 10 - -120*(1-Math.exp(-.005*available.get()));
      value = value/130;
      return value;
    } else {
      // Linear mode caps at 100, so 40 gives 0.4 and 250 gives 1.0.
      return Math.min(available.get(), 100)/(double)100;
    }
  }
  
  private void update() {
    double newHeight = calculateHeight();
    // Offsets the bar downward so it grows from the bottom; a fraction of 0.4 gives y = 12 and
    // height = 8.
    innerAvailablityRect.setY(HEIGHT*(1-newHeight));
    innerAvailablityRect.setHeight(HEIGHT*newHeight);
    
    // Thresholds are strict, so exactly 0.75 is yellow-green and exactly 0.25 is red.
    if(newHeight > 0.75) {
      innerAvailablityRect.setFill(Color.GREEN);
    } else if (newHeight > 0.5) {
      innerAvailablityRect.setFill(Color.YELLOWGREEN);
    } else if (newHeight > 0.25) {
      innerAvailablityRect.setFill(Color.ORANGE);
    } else {
      innerAvailablityRect.setFill(Color.RED);
    }
  }
  
  public int getAvailable() {
    return available.get();
  }
  
  public IntegerProperty availableProperty() {
    return available;
  }
  
  public void setAvailable(int available) {
    this.available.set(available);
  }
  
  public int getTotal() {
    return total.get();
  }
  
  public IntegerProperty totalProperty() {
    return total;
  }
  
  public void setTotal(int total) {
    this.total.set(total);
  }
  
  public boolean getUseVmCalculationMethod() {
    return useVmCalculationMethod.get();
  }
  
  public BooleanProperty useVmCalculationMethodProperty() {
    return useVmCalculationMethod;
  }
  
  public void setUseVmCalculationMethod(boolean useVmCalculationMethod) {
    this.useVmCalculationMethod.set(useVmCalculationMethod);
  }
  
  public boolean getUndetermined() {
    return undetermined.get();
  }
  
  public BooleanProperty undeterminedProperty() {
    return undetermined;
  }
  
  public void setUndetermined(boolean undetermined) {
    this.undetermined.set(undetermined);
  }
}
