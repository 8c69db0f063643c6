/*
 * Checks that OneTrueInListBinding recomputes when the list itself changes. It is given a list and
 * a function from each element to a boolean binding, here the identity. Neither test changes any
 * element's own value.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The binding that is true while at least one element of a list has a true binding, as the list changes. */
public class OneTrueInListBindingTest {
    @Test
    public void removingTheOnlyTrueElementMakesItFalse() {
        ObservableList<BooleanBinding> list = FXCollections.observableArrayList(Bindings.createBooleanBinding(() -> true));
        // The mapper b -> b uses each element as its own boolean binding.
        OneTrueInListBinding<BooleanBinding> anyTrue = new OneTrueInListBinding<>(list, b -> b);
        assertTrue(anyTrue.get());
        // The removed binding stays true, so only the list-removal event can turn the result
        // false.
        list.remove(0);
        assertFalse(anyTrue.get());
    }

    @Test
    public void addingAnElementThatIsAlreadyTrueMakesItTrue() {
        ObservableList<BooleanBinding> list = FXCollections.observableArrayList();
        OneTrueInListBinding<BooleanBinding> anyTrue = new OneTrueInListBinding<>(list, b -> b);
        assertFalse(anyTrue.get());
        // The added binding is already true, so the result must flip on the add event itself
        // rather than on a later value change.
        list.add(Bindings.createBooleanBinding(() -> true));
        assertTrue(anyTrue.get());
    }
}
