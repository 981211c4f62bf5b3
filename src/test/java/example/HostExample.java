/*
 * Replays a script of calls against AudioRecorder in real time and prints every answer, so the
 * plug-in can be tried without a device. run reads the file named by the calls property, skips
 * blank lines, and splits each line into a step name and the rest as its argument. After each step
 * it idles the main looper so that posted answers print in order. grant, record, tap and wait are
 * handled here; any other name is invoked by reflection as a bridge method, with the argument as
 * its JSON params.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.PopupWindow;

import com.lt.plugin.audiorecorder.AudioRecorder;
import com.lt.plugin.audiorecorder.R;

import common.BaseActivity;
import common.JsCallback;

import device.Microphone;
import device.Speaker;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: does the host app's part under Robolectric, running the steps of the file named by
 * -Dcalls (README.md lists them): mvn -q test -Dtest=HostExample -Dcalls=FILE [-Dmicrophone=WAV]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Speaker.class})
public class HostExample {
    private final BaseActivity page = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private final AudioRecorder recorder = new AudioRecorder();

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            try {
                step(line.trim().split("\\s+", 2));
            } catch (InvocationTargetException e) {
                // Reflection wraps the plug-in's exception, so the cause is printed to show the
                // real error; either way the script goes on with the next line.
                System.out.println("error in \"" + line + "\": " + e.getCause());
            } catch (Exception e) {
                System.out.println("error in \"" + line + "\": " + e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private void step(String[] step) throws Exception {
        final String name = step[0];
        String argument = step.length > 1 ? step[1] : "";
        switch (name) {
            case "grant":
                shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                break;
            case "record":
                // Prints the recorded file, or null when the recording was cancelled or could not
                // start.
                recorder.record(page, file -> System.out.println("record: " + file));
                break;
            case "tap":
                PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
                if (popup == null || !popup.isShowing()) throw new IllegalStateException("no popup is showing");
                if (!argument.equals("done") && !argument.equals("cancel")) throw new IllegalArgumentException("tap done or tap cancel");
                popup.getContentView().findViewById(argument.equals("done") ? R.id.done_button : R.id.cancel_button).performClick();
                break;
            case "wait":
                // Waits in slices of at most 100 ms, sleeping and then advancing the looper, so
                // polls keep running; for example, wait 0.25 gives slices of 100, 100 and 50.
                for (long left = Math.round(Double.parseDouble(argument) * 1000), slice; left > 0; left -= slice) {
                    slice = Math.min(100, left);
                    Thread.sleep(slice);
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(slice));
                }
                break;
            default:
                JsCallback callback = (code, data, keep) -> System.out.println(name + ": " + code + " " + data);
                AudioRecorder.class.getMethod(name, JSONObject.class, BaseActivity.class, JsCallback.class)
                        .invoke(recorder, new JSONObject(argument.isEmpty() ? "{}" : argument), page, callback);
        }
    }
}
