/*
 * IdentifiedSource implements it by returning the observable given to its constructor.
 */
package common;

public interface ObservableSource {
    androidx.lifecycle.y_2 getObservable();
}
