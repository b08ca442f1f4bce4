/*
 * Pairs an id with an observable, both stored as given, null included; neither can change after
 * construction, even in subclasses.
 */
package core;

import androidx.lifecycle.y_2;
import common.ObservableSource;

/** A source known by its id, with the observable it offers. */
public class IdentifiedSource implements ObservableSource {
    private final Object id;
    private final y_2 observable;

    public IdentifiedSource(Object id, y_2 observable) {
        this.id = id;
        this.observable = observable;
    }

    public Object getId() {
        return id;
    }

    @Override
    public y_2 getObservable() {
        return observable;
    }
}
