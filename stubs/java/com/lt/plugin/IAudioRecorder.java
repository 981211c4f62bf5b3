package com.lt.plugin;

import android.app.Activity;

import java.io.File;

import common.Callback;

/**
 * Stand-in for the host app's plug-in SDK: how the host's native code asks a plug-in for a
 * recording.
 */
public interface IAudioRecorder {
    void record(Activity activity, Callback<File> callback);
}
