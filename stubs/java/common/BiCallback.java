package common;

/**
 * Stand-in for the host app's plug-in SDK: a two-value callback.
 */
public interface BiCallback<A, B> {
    void call(A first, B second);
}
