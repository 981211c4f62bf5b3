package device;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's microphone under Robolectric: the recorder hears the 16-bit mono PCM
 * WAV file named by the system property "microphone" (silence without one), on Robolectric's
 * clock, and stop writes what it heard to the output file as a WAV file.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static final int SILENCE_RATE = 8000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxReached = new Runnable() {
        @Override
        public void run() {
            if (getInfoListener() != null) {
                // Only notifies: a real MediaRecorder also stops recording itself here, but this
                // one records until stop is called.
                getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        }
    };
    @RealObject
    private MediaRecorder recorder;
    private Wav input;
    private long startedAt;
    private long polledAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        String microphone = System.getProperty("microphone");
        try {
            input = microphone == null ? null : Wav.read(new File(microphone));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        startedAt = polledAt = SystemClock.uptimeMillis();
        // Like a real recorder's, the output file is there from the start.
        write(new short[0]);
        if (getMaxDuration() > 0) {
            handler.postDelayed(maxReached, getMaxDuration());
        }
    }

    /** The largest sample heard since the last call. */
    @Implementation
    protected int getMaxAmplitude() {
        long now = SystemClock.uptimeMillis();
        int max = 0;
        for (int i = heard(polledAt), end = heard(now); i < end; i++) {
            max = Math.max(max, Math.abs(input.samples[i]));
        }
        polledAt = now;
        return max;
    }

    private int heard(long time) {
        return input == null ? 0 : (int) Math.min(input.samples.length, (time - startedAt) * input.sampleRate / 1000);
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        handler.removeCallbacks(maxReached);
        short[] samples = new short[(int) ((SystemClock.uptimeMillis() - startedAt) * rate() / 1000)];
        if (input != null) {
            System.arraycopy(input.samples, 0, samples, 0, Math.min(samples.length, input.samples.length));
        }
        write(samples);
    }

    private int rate() {
        return input == null ? SILENCE_RATE : input.sampleRate;
    }

    private void write(short[] samples) {
        try {
            new Wav(rate(), samples).write(new File(getOutputPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
