package common;

/**
 * Stand-in for the host app's plug-in SDK: how an answer reaches the page. The host's bridge
 * implements it; keep is true when more answers may follow on the same callback.
 */
public interface JsCallback {
    void answer(int code, String data, boolean keep);
}
