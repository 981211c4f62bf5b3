/*
 * Drives AudioRecorder by reflection with a JSON object, the page and a callback, as the host
 * bridge calls it. After each call it idles Robolectric's main looper so that posted work has run
 * before the answers are read. Answers to setListener collect in the shared events list, and every
 * other call's answers come back as "code data" lines. The Microphone and Speaker shadows replace
 * the hardware: setUp writes a tone WAV for the recorder to hear, and all recording goes to the
 * one shared record file. Uploads go to a local HttpServer whose handler a latch can hold back.
 */
package com.lt.plugin.audiorecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import common.BaseActivity;
import common.JsCallback;

import device.Microphone;
import device.Speaker;
import device.Wav;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each job of shared/jobs.md through AudioRecorder, called as the host's bridge calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Speaker.class})
public class AudioRecorderTest {
    // JUnit builds a new instance for each test, so the page, recorder, events and file never
    // carry over from one test to the next.
    private final BaseActivity page = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private final AudioRecorder recorder = new AudioRecorder();
    // Every answer sent through the setListener callback, in order; setUp registers the listener,
    // so each test sees events from its start.
    private final List<String> events = new ArrayList<>();
    private File file;
    private HttpServer server;
    // Written by the server handler on the server's own thread; tests read it only after the
    // upload result event has arrived.
    private byte[] received;

    @Before
    public void setUp() throws Exception {
        // The shared path is fixed once per process, but each test has its own files folder.
        Field shared = RecordFile.class.getDeclaredField("file");
        shared.setAccessible(true);
        // With the static field null, the next getFile builds the path again from this test's page
        // instead of reusing another test's folder.
        shared.set(null, null);
        file = RecordFile.getFile(page);
        // A microphone that hears a tone of amplitude 10000, 80 dB, for 5 seconds.
        short[] tone = new short[40000];
        // The period is 8 samples, 1 ms at 8000 Hz, four at +10000 then four at -10000, so any
        // amplitude poll spanning at least 4 samples sees 10000.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 8 < 4 ? 10000 : -10000);
        File microphone = new File(page.getCacheDir(), "tone.wav");
        new Wav(8000, tone).write(microphone);
        // Microphone.start reads this property; tests that point it at a missing file make start
        // throw.
        System.setProperty("microphone", microphone.getPath());
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registering first means progress, amplitude and stop events of every test land in
        // events.
        call("setListener", "{}");
    }

    @After
    public void tearDown() {
        System.clearProperty("microphone");
        // Only tests that called serve have a server; stopping it frees its port and thread before
        // the next test.
        if (server != null) server.stop(0);
    }

    private String call(String method, String params) throws Exception {
        final List<String> answers = new ArrayList<>();
        // setListener answers go to the shared events list; every other method's answers stay
        // local to this call.
        JsCallback callback = (code, data, keep) -> (method.equals("setListener") ? events : answers).add(code + " " + data);
        AudioRecorder.class.getMethod(method, JSONObject.class, BaseActivity.class, JsCallback.class)
                .invoke(recorder, new JSONObject(params), page, callback);
        // Runs what the call posted to the main looper, so answers sent after a post or a
        // permission check are already in answers.
        shadowOf(getMainLooper()).idle();
        // Several answers come back joined by newlines; a call with no answer gives the empty
        // string.
        return String.join("\n", answers);
    }

    /** Real time, which RecordEngine measures, and Robolectric's, which its polls follow. */
    private void pass(long millis) throws InterruptedException {
        // The sleep moves the wall clock that RecordEngine measures, then idleFor moves the
        // looper's clock by the same amount and runs polls and the max-duration callback that fall
        // due.
        Thread.sleep(millis);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    // Reaches the engine's private MediaRecorder so the shadow's source and output path can be
    // checked; tests expect null when no recording began.
    private MediaRecorder mediaRecorder() throws Exception {
        Field engine = AudioRecorder.class.getDeclaredField("recorder");
        engine.setAccessible(true);
        Field media = RecordEngine.class.getDeclaredField("mediaRecorder");
        media.setAccessible(true);
        return (MediaRecorder) media.get(engine.get(recorder));
    }

    // For example, stopEvent(1, false) gives 0
    // {"event":13,"data":{"duration":1,"isCanceled":false}}, the stop event as the listener
    // receives it.
    private String stopEvent(long duration, boolean canceled) {
        return "0 {\"event\":13,\"data\":{\"duration\":" + duration + ",\"isCanceled\":" + canceled + "}}";
    }

    private void tap(int button) {
        popup().getContentView().findViewById(button).performClick();
    }

    // Null when the application has never shown a popup.
    private PopupWindow popup() {
        return shadowOf(page.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void startRecordRecordsTheSourceIntoTheSharedFileWithPopupUnlessHidden() throws Exception {
        assertEquals("0 ", call("startRecord", "{\"source\":\"voice\",\"hiddenUI\":true}"));
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, shadowOf(mediaRecorder()).getAudioSource());
        assertEquals(file.getPath(), shadowOf(mediaRecorder()).getOutputPath());
        assertNull(popup());
        // A second start with no params switches to the microphone and shows the popup, still
        // writing to the shared file.
        assertEquals("0 ", call("startRecord", "{}"));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mediaRecorder()).getAudioSource());
        assertTrue(popup().isShowing());
    }

    @Test
    public void startRecordErrors() throws Exception {
        // A limit below 1 is refused with an error answer.
        assertEquals("1 maxDuration less than 1", call("startRecord", "{\"maxDuration\":0}"));
        // The shadow's start now throws, and the test expects an error answer rather than an
        // exception.
        System.setProperty("microphone", "missing.wav");
        assertTrue(call("startRecord", "{}").startsWith("1 "));
        // After the failed start, stopRecord still answers with duration 0.
        assertEquals("0 {\"duration\":0}", call("stopRecord", "{}"));
        // Without the permission the start is refused and no MediaRecorder is left behind.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("1 no record audio permission", call("startRecord", "{}"));
        assertNull(mediaRecorder());
    }

    @Test
    public void stopRecordAnswersWholeSecondsAndKeepsTheFile() throws Exception {
        call("startRecord", "{\"hiddenUI\":true}");
        // 1100 ms rather than 1000 keeps the elapsed time safely above one second, so the
        // whole-second answer is 1.
        pass(1100);
        assertEquals("0 {\"duration\":1}", call("stopRecord", "{}"));
        assertTrue(file.exists());
        // A second stop with nothing recording answers 0.
        assertEquals("0 {\"duration\":0}", call("stopRecord", "{}"));
    }

    @Test
    public void listenerGetsProgressAmplitudeAndStopUntilRemoved() throws Exception {
        call("startRecord", "{\"maxDuration\":5,\"hiddenUI\":true}");
        pass(1000);
        // Event 10 is progress, here 1 s of the 5 s limit; event 12 carries the tone's level.
        assertTrue(events.contains("0 {\"event\":10,\"data\":{\"duration\":1,\"maxDuration\":5}}"));
        assertTrue(events.contains("0 {\"event\":12,\"data\":{\"amplitude\":80}}"));
        call("stopRecord", "{}");
        assertEquals(stopEvent(1, false), lastEvent());
        // After removeListener, a whole start, wait and stop cycle must add no event.
        call("removeListener", "{}");
        int heard = events.size();
        call("startRecord", "{\"hiddenUI\":true}");
        pass(400);
        call("stopRecord", "{}");
        assertEquals(heard, events.size());
    }

    @Test
    public void maxDurationStopsTheRecordingByItself() throws Exception {
        // The shadow posts MAX_DURATION_REACHED 1000 ms after start, so one pass ends the
        // recording with no stopRecord call.
        call("startRecord", "{\"maxDuration\":1,\"hiddenUI\":true}");
        pass(1000);
        // In the last three events the stop event 13 comes first, then the last progress event 10,
        // then event 11.
        assertEquals(Arrays.asList(
                stopEvent(1, false),
                "0 {\"event\":10,\"data\":{\"duration\":1,\"maxDuration\":1}}",
                "0 {\"event\":11,\"data\":{\"duration\":1}}"), events.subList(events.size() - 3, events.size()));
        assertTrue(file.exists());
    }

    @Test
    public void popupShowsTimeAndLevelAndDoneKeepsWhileCancelDeletes() throws Exception {
        call("startRecord", "{}");
        pass(1000);
        // Elapsed time shows as minutes:seconds.
        assertEquals("00:01", ((TextView) popup().getContentView().findViewById(android.R.id.text1)).getText().toString());
        assertEquals(7800, ((ImageView) popup().getContentView().findViewById(android.R.id.progress)).getDrawable().getLevel());
        // Done closes the popup, reports the stop as not canceled and keeps the file.
        tap(R.id.done_button);
        assertFalse(popup().isShowing());
        assertEquals(stopEvent(1, false), lastEvent());
        assertTrue(file.exists());

        call("startRecord", "{}");
        // Cancelling at once reports duration 0, canceled, and deletes the file.
        tap(R.id.cancel_button);
        assertEquals(stopEvent(0, true), lastEvent());
        assertFalse(file.exists());
    }

    @Test
    public void nativeRecordAnswersTheFileAfterDoneAndNullOtherwise() throws Exception {
        // Each native record call adds its answer, a File or null, to this list.
        List<File> recorded = new ArrayList<>();
        recorder.record(page, recorded::add);
        // The popup and first progress event show the native limit of 1800 s.
        assertEquals("0 {\"event\":10,\"data\":{\"duration\":0,\"maxDuration\":1800}}", lastEvent());
        tap(R.id.done_button);
        // Cancelling from the popup answers null.
        recorder.record(page, recorded::add);
        tap(R.id.cancel_button);
        // A start that fails answers null.
        System.setProperty("microphone", "missing.wav");
        recorder.record(page, recorded::add);
        // Refusing the permission answers null.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.record(page, recorded::add);
        // Only the done path gives the file; each of the other three gives null exactly once.
        assertEquals(Arrays.asList(file, null, null, null), recorded);
    }

    @Test
    public void playStopsRecordingAndPlaysTheFile() throws Exception {
        call("startRecord", "{\"hiddenUI\":true}");
        pass(1100);
        // play first stops the running recording, which sends the stop event.
        assertEquals("0 ", call("play", "{}"));
        assertEquals(stopEvent(1, false), lastEvent());
        assertEquals("0 {\"duration\":1}", call("duration", "{}"));
        assertEquals("0 ", call("pause", "{}"));
        assertEquals("0 ", call("resume", "{}"));
        assertEquals("0 ", call("stop", "{}"));
        // After stop, duration answers -1.
        assertEquals("0 {\"duration\":-1}", call("duration", "{}"));
    }

    @Test
    public void playErrors() throws Exception {
        assertEquals("1 audio not exist", call("play", "{}"));
        // Bytes that are not a WAV file make the Speaker shadow's prepare throw, which comes back
        // as "play failed".
        Files.write(file.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        assertEquals("1 play failed", call("play", "{}"));
        assertEquals("0 {\"duration\":-1}", call("duration", "{}"));
        // One second of silence at 8000 Hz is a valid WAV file, so play now succeeds.
        new Wav(8000, new short[8000]).write(file);
        assertEquals("0 ", call("play", "{}"));
    }

    @Test
    public void readAnswersTheFileAsBase64OrEmpty() throws Exception {
        // With no file, read answers success with empty data.
        assertEquals("0 ", call("read", "{}"));
        call("startRecord", "{\"hiddenUI\":true}");
        pass(200);
        call("stopRecord", "{}");
        // NO_WRAP gives the encoding as one line with no newlines.
        assertEquals("0 " + Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP), call("read", "{}"));
    }

    @Test
    public void removeStopsRecordingAndDeletesTheFile() throws Exception {
        // remove with no file answers an error.
        assertEquals("1 audio not exist", call("remove", "{}"));
        call("startRecord", "{\"hiddenUI\":true}");
        // remove while recording stops it, sending a stop of duration 0 that is not canceled, and
        // deletes the file.
        assertEquals("0 ", call("remove", "{}"));
        assertEquals(stopEvent(0, false), lastEvent());
        assertFalse(file.exists());
        // A folder with content at the file's path cannot be deleted, which gives "remove failed".
        assertTrue(new File(file, "inside").mkdirs());
        assertEquals("1 remove failed", call("remove", "{}"));
    }

    private String serve(final int status, final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before the latch wait, so a held-back response still records what
            // was sent.
            received = exchange.getRequestBody().readAllBytes();
            try {
                // Waits up to 5 s; a latch created with count 0 lets the response go at once.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Length 2 is the length of the "ok" body written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    private String awaitUploadResult() throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s; the looper is idled each round because the
        // upload's result is posted there, and null means event 21 never came.
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            for (String event : events) if (event.contains("\"event\":21")) return event;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void uploadPostsTheFileAsMultipartAndReportsProgressAndResult() throws Exception {
        // 20000 bytes read 8192 at a time give progress at 8192, 16384 and 20000, so the last
        // progress event equals the total.
        byte[] audio = new byte[20000];
        Arrays.fill(audio, (byte) 7);
        Files.write(file.toPath(), audio);
        String url = serve(200, new CountDownLatch(0));
        assertEquals("0 ", call("upload", "{\"url\":\"" + url + "\",\"name\":\"voice\"}"));
        assertEquals("0 {\"event\":21,\"data\":{\"success\":true,\"message\":\"\",\"response\":\"ok\"}}", awaitUploadResult());
        assertTrue(events.contains("0 {\"event\":20,\"data\":{\"uploaded\":20000,\"total\":20000}}"));
        String body = new String(received, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the binary part compares exactly; the part
        // carries the given name, the file name and audio/mpeg.
        assertTrue(body.contains("Content-Disposition: form-data; name=\"voice\"; filename=\"record_audio.mp3\"\r\nContent-Type: audio/mpeg\r\n\r\n"
                + new String(audio, StandardCharsets.ISO_8859_1) + "\r\n--"));
    }

    @Test
    public void uploadErrors() throws Exception {
        // With no file the upload fails before the url is used.
        assertEquals("1 audio not exist", call("upload", "{\"url\":\"http://127.0.0.1:1/\"}"));
        Files.write(file.toPath(), new byte[10]);
        // An ftp url is refused with "invalid url".
        assertEquals("1 invalid url", call("upload", "{\"url\":\"ftp://127.0.0.1/upload\"}"));
        assertEquals("0 ", call("upload", "{\"url\":\"" + serve(500, new CountDownLatch(0)) + "\"}"));
        String result = awaitUploadResult();
        // A non-2xx status is reported through event 21 with success false and a message starting
        // with the status.
        assertTrue(result, result.startsWith("0 {\"event\":21,\"data\":{\"success\":false,\"message\":\"HTTP 500"));
        // Without a name param the part is named file.
        assertTrue(new String(received, StandardCharsets.ISO_8859_1).contains("name=\"file\""));
    }

    @Test
    public void startRecordAndRemoveCancelARunningUpload() throws Exception {
        // The held latch keeps the server from answering, so both uploads are still running when
        // they are cancelled.
        CountDownLatch release = new CountDownLatch(1);
        String params = "{\"url\":\"" + serve(200, release) + "\"}";
        Files.write(file.toPath(), new byte[10]);
        call("upload", params);
        // Starting a recording cancels the first upload; remove below cancels the second.
        call("startRecord", "{\"hiddenUI\":true}");
        call("stopRecord", "{}");
        call("upload", params);
        call("remove", "{}");
        release.countDown();
        // stop(1) waits up to one second for the released exchanges to finish before the server
        // closes.
        server.stop(1);
        pass(300);
        // Cancelled requests deliver nothing, so no result event may appear.
        for (String event : events) assertFalse(event, event.contains("\"event\":21"));
    }
}
