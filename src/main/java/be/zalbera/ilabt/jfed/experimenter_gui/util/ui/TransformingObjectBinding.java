/*
 * Derives a value from one observable source by applying a function on each recomputation. Binding
 * in the constructor makes source changes invalidate it, dispose unbinds, and getDependencies
 * reports the source alone.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import java.util.function.Function;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TransformingObjectBinding<S,T> extends ObjectBinding<T> {
  private final ObjectExpression<S> source;
  private final Function<S, T> transformationFunction;
  
  public TransformingObjectBinding(ObjectExpression<S> source, Function<S, T> transformationFunction) {
    this.source = source;
    this.transformationFunction=transformationFunction;
    // Without this bind, changes to source would never invalidate the cached value.
    super.bind(source);
  }
  
  @Override
  protected T computeValue() {
    return transformationFunction.apply(source.get());
  }
  
  @Override
  public void dispose() {
    super.unbind(source);
  }
  
  @Override
  public ObservableList<ObservableValue<?>> getDependencies() {
    return FXCollections.singletonObservableList(source);
  }
}
