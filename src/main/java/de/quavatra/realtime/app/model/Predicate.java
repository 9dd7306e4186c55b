package de.quavatra.realtime.app.model;

/**
 * Decides for a value whether it is accepted, e.g. whether a prediction passes a filter.
 *
 * @param <T> the type of the values
 */
public interface Predicate<T> {

    /**
     * @param t the value to test
     * @return true if the value is accepted
     */
    boolean apply(T t);
}
