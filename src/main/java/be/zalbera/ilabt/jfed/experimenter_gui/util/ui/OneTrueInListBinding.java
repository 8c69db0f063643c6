package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/** Binds to a true value of a BooleanBinding in a ListBinding.
 *     If at least one of them is true, then this binding is true.
 */
public class OneTrueInListBinding<S> extends BooleanBinding {
  /**
   * Holds the source list so computeValue can rescan it on every recomputation.
   */
  private final ObservableList<S> list;
  private final Function<S, BooleanBinding> conversionFunction;
  public OneTrueInListBinding(ObservableList<S> list, Function<S, BooleanBinding> conversionFunction) {
    this.list = list;
    this.conversionFunction = conversionFunction;
    
    // Later additions and removals keep the dependencies in step with the list. Removal only
    // detaches if conversionFunction returns the same binding instance for an element on every
    // call.
    list.addListener((ListChangeListener<? super S>) (c) -> {
      while(c.next()) {
        for (S s: c.getAddedSubList()) {
          bind(conversionFunction.apply(s));
        }
        for (S s: c.getRemoved()) {
          unbind(conversionFunction.apply(s));
        }
      }
      // The list itself is no dependency, so a change of its elements must invalidate this binding here.
      invalidate();
    });
    // Items already in the list are bound here, because the listener only sees later changes.
    list.forEach(s -> bind(conversionFunction.apply(s)));
  }
  
  @Override
  protected boolean computeValue() {
    // An empty list gives false.
    for (S s: list) {
      if (conversionFunction.apply(s).get())
        return true;
    }
    return false;
  }
}
