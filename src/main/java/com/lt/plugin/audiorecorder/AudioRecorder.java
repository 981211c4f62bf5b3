/*
 * Bridges JavaScript calls and the native record(Activity, Callback) entry to a RecordEngine for
 * capture, an AudioPlayer for playback and an HTTP upload, all working on the one file RecordFile
 * caches. Each JS method answers its own callback with code 0 or 1. Engine and upload events are
 * pushed to the single listener set by setListener, tagged 10 progress, 11 max reached, 12
 * amplitude, 13 stop, 20 upload progress and 21 upload result. The constructor registers the
 * instance as every engine listener, and the popup's Done and Cancel buttons end recording through
 * onDismiss. play, remove and upload stop any recording before touching the file.
 */
package com.lt.plugin.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;

import com.lt.plugin.IAudioRecorder;

import common.BaseActivity;
import common.BiCallback;
import common.Callback;
import common.Callbacks;
import common.JsCallback;
import common.Utils;

import j2.f_2;
import j2.g_2;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import options.RecordOptions;
import options.UploadOptions;

import org.json.JSONObject;

import u2.l_2;
import u2.y_2;

public class AudioRecorder implements IAudioRecorder, RecordEngine.AmplitudeListener, RecordEngine.ProgressListener, RecordEngine.StopListener, RecordEngine.MaxReachedListener, RecordPopup.DismissListener {
    private final RecordEngine recorder;
    private final AudioPlayer player;
    /**
     * JS callback that receives pushed events; while null, sendEvent drops them.
     */
    private JsCallback listener;
    /**
     * Created on the first recording that shows the UI, then reused for later recordings.
     */
    private RecordPopup recordPopup;
    /**
     * Handle of the running upload; the completion callback clears it, and a new recording or a
     * removal cancels it.
     */
    private f_2 uploadTask;
    /**
     * Set only by record(); resolvePending hands it the file or null and clears it, so it fires at
     * most once per recording.
     */
    private Callback<File> pendingCallback;

    public AudioRecorder() {
        recorder = new RecordEngine();
        player = new AudioPlayer();
        recorder.setAmplitudeListener(this);
        recorder.setProgressListener(this);
        recorder.setStopListener(this);
        recorder.setMaxReachedListener(this);
    }

    /**
     * No-op when no upload was started or the last one finished and cleared the field.
     */
    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }

    private void sendError(String message, JsCallback callback) {
        Callbacks.result(1, message, callback);
    }

    private void handleUploadResult(Exception exception, String body) {
        if (listener != null) {
            if (exception != null) {
                exception.printStackTrace();
            }
            // Event 21; success is true only when no exception arrived, and message is empty on
            // success.
            sendEvent(21, Utils.newMap(3)
                    .put("success", exception == null)
                    .put("message", exception != null ? exception.getMessage() : "")
                    .put("response", body).build());
        }
    }

    private void sendEvent(int type, Object value) {
        if (listener != null) {
            // Wraps each event as an object holding the event type and its data, sent as a string
            // with status 0.
            Callbacks.send(0, Utils.newMap(2)
                            .put("event", type)
                            .put("data", value).toString(),
                    listener, true);
        }
    }

    private void sendSuccess(JsCallback callback) {
        Callbacks.result(0, "", callback);
    }

    private void resolvePending(boolean isSuccess) {
        if (this.pendingCallback != null) {
            // On success the cached file is passed, which is still null if getFile has never run.
            this.pendingCallback.call(isSuccess ? RecordFile.currentFile() : null);
            this.pendingCallback = null;
        }
    }

    public void duration(JSONObject params, BaseActivity page, JsCallback callback) {
        // Reports -1 when nothing is prepared for playback, e.g. after stop or a failed play.
        Callbacks.resultJson(String.format(Locale.US, "{\"duration\":%d}",
                player.getDurationSeconds()), callback);
    }

    public void pause(JSONObject params, BaseActivity page, JsCallback callback) {
        player.pause();
        sendSuccess(callback);
    }

    public void play(JSONObject params, BaseActivity page, JsCallback callback) {
        // Ends here with an "audio not exist" error when no recording is on disk.
        if (!RecordFile.checkExists(page, callback)) return;

        // 播放前停止录音
        recorder.stop();

        if (player.play(RecordFile.getFile(page))) {
            sendSuccess(callback);
        } else {
            sendError("play failed", callback);
        }
    }

    public void read(JSONObject params, BaseActivity page, JsCallback callback) {
        String base64 = "";
        File file = RecordFile.getFile(page);
        if (file != null && file.exists()) {
            byte[] audioData = new byte[(int) file.length()];

            try {
                FileInputStream fis = new FileInputStream(file);
                // A single read call; size is the count actually read, and only that many bytes
                // are encoded.
                int size = fis.read(audioData);
                // NO_WRAP keeps the Base64 text on one line.
                base64 = Base64.encodeToString(audioData, 0, size, Base64.NO_WRAP);
                fis.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Returns an empty string when the file is missing or reading fails.
        Callbacks.resultJson(base64, callback);
    }

    public void remove(JSONObject params, BaseActivity page, JsCallback callback) {
        if (!RecordFile.checkExists(page, callback)) return;

        // remove前停止录音，取消上传，删除文件
        recorder.stop();
        cancelUpload();
        // delete returns false on failure, which becomes a "remove failed" error.
        if (RecordFile.getFile(page).delete()) {
            sendSuccess(callback);
        } else {
            sendError("remove failed", callback);
        }
    }

    public void removeListener(JSONObject params, BaseActivity page, JsCallback callback) {
        // Later events are dropped because sendEvent checks for null.
        listener = null;
    }

    public void resume(JSONObject params, BaseActivity page, JsCallback callback) {
        player.resume();
        sendSuccess(callback);
    }

    public void setListener(JSONObject params, BaseActivity page, JsCallback callback) {
        listener = callback;
    }

    public void startRecord(JSONObject params, BaseActivity page, JsCallback callback) {
        // Options are parsed by passing the JSON text through Utils.fromJson.
        startRecording(Utils.fromJson(params.toString(), RecordOptions.class),
                page, callback);
    }

    private void startRecording(final RecordOptions options, Context context, final JsCallback callback) {
        // A context that is not a BaseActivity cannot run checkPermissions below, so the pending
        // callback gets null and nothing is sent to JS.
        if (!(context instanceof BaseActivity)) {
            resolvePending(false);
            return;
        }

        // Rejects 0 or negative limits here, so the engine's own fallback to 60 seconds is not
        // reached from this path.
        if (options.maxDuration < 1) {
            resolvePending(false);
            sendError("maxDuration less than 1", callback);
            return;
        }

        final BaseActivity page = (BaseActivity) context;
        page.checkPermissions(new BiCallback<Boolean, Boolean>() {
            @Override
            public void call(Boolean isOk, Boolean neverAskAgain) {
                if (isOk) {
                    // An upload still in progress is cancelled before the same cached file is
                    // overwritten by the new recording.
                    cancelUpload();
                    // start returns null on success or the exception message on failure;
                    // TextUtils.isEmpty treats null and "" alike as success.
                    String errorMsg = recorder.start(RecordFile.getFile(page).toString(), options.maxDuration, options.source);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        resolvePending(false);
                        sendError(errorMsg, callback);
                        return;
                    }

                    if (!options.hiddenUI) {
                        if (recordPopup == null) {
                            recordPopup = new RecordPopup(page);
                            recordPopup.setDismissListener(AudioRecorder.this);
                        }

                        View root = page.getWindow().getDecorView();
                        // Reset to 00:00 because the popup is reused between recordings.
                        recordPopup.setDuration(0);
                        recordPopup.showAtLocation(root, Gravity.CENTER, 0, 0);
                    }

                    // Success means recording has started; the outcome arrives later through
                    // onStop or stopRecord.
                    sendSuccess(callback);
                } else {
                    resolvePending(false);
                    sendError("no record audio permission", callback);
                }
            }
        }, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public void stop(JSONObject params, BaseActivity page, JsCallback callback) {
        player.stop();
        sendSuccess(callback);
    }

    public void stopRecord(JSONObject params, BaseActivity page, JsCallback callback) {
        // Returns 0 when nothing was recording. When a recording was active, stop fires onStop,
        // which already resolves the pending callback, so resolvePending below acts only if
        // nothing was recording.
        long duration = recorder.stop();
        resolvePending(true);
        // Whole seconds measured by the engine's wall clock, e.g. 125 for 2 min 5 s.
        Callbacks.resultJson(String.format(Locale.US, "{\"duration\":%d}", duration), callback);
    }

    public void upload(JSONObject params, BaseActivity page, JsCallback callback) {
        if (!RecordFile.checkExists(page, callback)) return;
        // upload前停止录音
        recorder.stop();

        final UploadOptions options = Utils.fromJson(params.toString(), UploadOptions.class);
        // Only http or https URLs pass; anything else gets "invalid url".
        if (!TextUtils.isEmpty(options.url)
                && (URLUtil.isHttpUrl(options.url) || URLUtil.isHttpsUrl(options.url))) {
            if (TextUtils.isEmpty(options.name)) {
                // Default field name when none is given.
                options.name = "file";
            }

            // Passes options.name, the audio/mpeg type and the cached recording file into the
            // request chain; progress goes to onUploadProgress and the outcome to
            // handleUploadResult.
            uploadTask = ((x2.c_2) l_2.ᐧ(page).ʼ(options.url)).ᐧ(new y_2() {
                @Override
                public void ʻ(long uploaded, long total) {
                    onUploadProgress(uploaded, total);
                }
            }).ˊ(options.name, "audio/mpeg",
                    RecordFile.getFile(page)).ˏ().ʾ(new g_2<String>() {
                @Override
                public void ʻ(Exception exception, String body) {
                    // Cleared before reporting, so cancelUpload no longer targets a finished task.
                    uploadTask = null;
                    handleUploadResult(exception, body);
                }
            });

            // Success means the upload was started; its result arrives later as event 21.
            sendSuccess(callback);
        } else {
            sendError("invalid url", callback);
        }
    }

    private void onUploadProgress(long uploaded, long total) {
        if (listener != null) {
            sendEvent(20, Utils.newMap(2)
                    .put("uploaded", uploaded)
                    .put("total", total).build());
        }
    }

    @Override
    public void onDismiss(boolean canceled) {
        // Stops the engine with the popup's canceled flag; onStop then deletes the file on a
        // cancel.
        recorder.stopRecording(canceled);
        if (canceled) {
            // Covers a dismissal after the engine already stopped, e.g. at max duration, when
            // stopRecording returns early and onStop does not run.
            RecordFile.deleteFile();
        }
    }

    @Override
    public void record(Activity activity, Callback<File> callback) {
        this.pendingCallback = callback;
        final RecordOptions options = new RecordOptions();
        // 30 * 60 = 1800 seconds, a 30-minute cap. The popup is shown and no JS callback is
        // passed, so the outcome reaches the caller through the pending callback.
        options.maxDuration = 30 * 60;
        options.hiddenUI = false;
        startRecording(options, activity, null);
    }

    @Override
    public void onProgress(long duration, long maxDuration) {
        // The popup may be hidden or never shown, e.g. with hiddenUI, so updates check isShowing.
        if (recordPopup != null && recordPopup.isShowing()) {
            recordPopup.setDuration(duration);
        }
        if (listener != null) {
            sendEvent(10, Utils.newMap(2)
                    .put("duration", duration)
                    .put("maxDuration", maxDuration).build());
        }
    }

    @Override
    public void onStop(long duration, boolean canceled) {
        if (canceled) {
            RecordFile.deleteFile();
        }
        // A normal or max-duration stop hands the file to a pending record() caller; a cancel
        // hands null.
        resolvePending(!canceled);
        if (listener != null) {
            sendEvent(13, Utils.newMap(2)
                    .put("duration", duration)
                    .put("isCanceled", canceled).build());
        }
    }

    @Override
    public void onAmplitude(int db) {
        if (recordPopup != null && recordPopup.isShowing()) {
            recordPopup.setAmplitude(db);
        }
        if (listener != null) {
            sendEvent(12, Utils.newMap(1).put("amplitude", db).build());
        }
    }

    @Override
    public void onMaxReached(long duration) {
        if (listener != null) {
            // onInfo has already stopped the engine by now, so the events arrive in the order 13,
            // 10 and then 11.
            sendEvent(11, Utils.newMap(1).put("duration", duration).build());
        }
    }
}
