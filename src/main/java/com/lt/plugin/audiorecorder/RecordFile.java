/*
 * Holds the single recording file as a static field shared by every caller in the process. getFile
 * sets the path on its first call, using the context passed then.
 */
package com.lt.plugin.audiorecorder;

import android.content.Context;

import java.io.File;

import common.Callbacks;
import common.JsCallback;
import common.Utils;

class RecordFile {
    private static File file = null;

    static boolean checkExists(Context context, JsCallback callback) {
        if (getFile(context).exists()) {
            return true;
        } else {
            if (callback != null) {
                Callbacks.result(1, "audio not exist", callback);
            }
            return false;
        }
    }

    /**
     * Null until getFile has run once.
     */
    static File currentFile() {
        return file;
    }

    static File getFile(Context context) {
        if (file == null) {
            file = Utils.getDataFile(context, "record_audio.mp3");
        }

        return file;
    }

    static void deleteFile() {
        // Leaves the cached path set, so the next recording reuses it.
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
