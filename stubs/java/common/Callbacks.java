package common;

/**
 * Stand-in for the host app's plug-in SDK: sends answers to the page; a null callback is passed
 * over.
 */
public class Callbacks {
    public static void result(int code, String message, JsCallback callback) {
        send(code, message, callback, false);
    }

    public static void resultJson(String json, JsCallback callback) {
        send(0, json, callback, false);
    }

    public static void send(int code, String data, JsCallback callback, boolean keep) {
        if (callback != null) {
            callback.answer(code, data, keep);
        }
    }
}
