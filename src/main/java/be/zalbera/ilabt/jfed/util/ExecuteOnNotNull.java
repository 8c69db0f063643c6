package be.zalbera.ilabt.jfed.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Runs {@link #run()} once, as soon as the observed value is not null: right away (from the constructor) if it
 * already is, otherwise when it first becomes non-null.
 */
public abstract class ExecuteOnNotNull<T> implements Runnable {
    public ExecuteOnNotNull(ObservableValue<T> observable) {
        if (observable.getValue() != null) {
            run();
            return;
        }
        observable.addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> obs, T oldValue, T newValue) {
                if (newValue != null) {
                    observable.removeListener(this);
                    run();
                }
            }
        });
    }

    @Override
    public abstract void run();
}
