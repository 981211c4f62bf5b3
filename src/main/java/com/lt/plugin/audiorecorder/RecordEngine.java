/*
 * Runs one MediaRecorder at a time, writing AAC audio in an MPEG-4 container to a given path, and
 * reports through four optional listeners. start stops any previous recording, then starts two
 * Handler polling chains: amplitude every 200 ms and elapsed seconds every 1000 ms. Both chains
 * end once mediaRecorder is null. stopRecording releases the recorder, removes pending polls and
 * calls the stop listener; onInfo does the same when the MediaRecorder's max-duration limit fires.
 */
package com.lt.plugin.audiorecorder;

import android.media.MediaRecorder;
import android.os.Handler;

public class RecordEngine implements MediaRecorder.OnInfoListener {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the engine.
     */
    private final Handler handler = new Handler();
    private MediaRecorder mediaRecorder;
    private AmplitudeListener amplitudeListener;
    private ProgressListener progressListener;
    private MaxReachedListener maxReachedListener;
    private StopListener stopListener;
    /**
     * Wall-clock start time used to compute elapsed whole seconds.
     */
    private long startTime;
    private int maxDuration;
    private Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            pollAmplitude();
        }
    };
    private Runnable durationTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
        }
    };

    /**
     * Polling stops once mediaRecorder is null; stop also removes the pending polls, so a new
     * recording does not run a second chain.
     */
    private void pollAmplitude() {
        if (amplitudeListener != null && mediaRecorder != null) {
            double ratio = mediaRecorder.getMaxAmplitude();

            if (ratio > 1) {
                // e.g. getMaxAmplitude 32767 gives about 90.3 dB, passed on as 90. Values of 1 or
                // less are skipped because their log is 0 or negative infinity.
                double db = 20 * Math.log10(ratio);
                amplitudeListener.onAmplitude((int) db);
            }

            handler.postDelayed(amplitudeTask, 200L);
        }
    }

    private void reportProgress() {
        if (progressListener != null && mediaRecorder != null) {
            // Elapsed whole seconds, e.g. 2500 ms gives 2.
            long progress = (System.currentTimeMillis() - startTime) / 1000;
            progressListener.onProgress(progress, maxDuration);
            handler.postDelayed(durationTask, 1000);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // Stops first, so onStop fires before the final progress and max-reached callbacks.
            stop();

            if (progressListener != null) {
                // The final progress report gives the full limit, e.g. 60 of 60, rather than the
                // last polled second.
                progressListener.onProgress(maxDuration, maxDuration);
            }

            if (maxReachedListener != null) {
                maxReachedListener.onMaxReached(maxDuration);
            }
        }
    }

    void setAmplitudeListener(AmplitudeListener amplitudeListener) {
        this.amplitudeListener = amplitudeListener;
    }

    void setMaxReachedListener(MaxReachedListener maxReachedListener) {
        this.maxReachedListener = maxReachedListener;
    }

    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    String start(String path, int maxDuration, String source) {
        stop();

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnInfoListener(this);

        try {
            int sourceId = MediaRecorder.AudioSource.MIC;
            if ("voice".equals(source)) {
                // Any source other than "voice", including null, records from MIC.
                sourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            mediaRecorder.setAudioSource(sourceId);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(path);
            if (maxDuration <= 0) {
                // A non-positive limit falls back to 60 seconds.
                maxDuration = 60;
            }
            this.maxDuration = maxDuration;
            // 最大时长，一定时间马上触发结束，引发 onInfo
            mediaRecorder.setMaxDuration(maxDuration * 1000);
            // 准备和开始
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTime = System.currentTimeMillis();

            // Each call runs once now and then reschedules itself.
            pollAmplitude();
            reportProgress();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the half-built recorder is released, and null marks that nothing is
            // recording, so a later stop returns 0.
            mediaRecorder.release();
            mediaRecorder = null;
            // The message is returned as the error text and may be null.
            return e.getMessage();
        }
    }

    long stop() {
        return stopRecording(false);
    }

    long stopRecording(boolean canceled) {
        if (mediaRecorder == null) {
            // Nothing is recording, so no stop callback fires.
            return 0;
        }

        // Measured before teardown; e.g. 125400 ms gives 125.
        long duration = (System.currentTimeMillis() - startTime) / 1000;
        // 停止并释放资源
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        handler.removeCallbacks(amplitudeTask);
        handler.removeCallbacks(durationTask);

        if (stopListener != null) {
            stopListener.onStop(duration, canceled);
        }

        return duration;
    }

    public interface AmplitudeListener {
        void onAmplitude(int db);
    }

    public interface ProgressListener {
        void onProgress(long duration, long maxDuration);
    }

    public interface MaxReachedListener {
        void onMaxReached(long maxDuration);
    }

    public interface StopListener {
        void onStop(long duration, boolean canceled);
    }
}
