package common;

/**
 * Stand-in for the host app's plug-in SDK: a one-value callback.
 */
public interface Callback<T> {
    void call(T value);
}
