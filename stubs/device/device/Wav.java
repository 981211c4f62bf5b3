/*
 * Reads and writes 16-bit mono PCM WAV files as a sample rate plus samples. read walks the RIFF
 * chunks and returns null for any other format, while write always puts a 44-byte header before
 * the samples.
 */
package device;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the microphone and speaker stand-in: a 16-bit mono PCM WAV file, read and written whole.
 */
public class Wav {
    final int sampleRate;
    final short[] samples;

    public Wav(int sampleRate, short[] samples) {
        this.sampleRate = sampleRate;
        this.samples = samples;
    }

    int durationMillis() {
        return (int) (samples.length * 1000L / sampleRate);
    }

    /** Null when the file is not a 16-bit mono PCM WAV file. */
    static Wav read(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.remaining() < 12 || !tag(bytes).equals("RIFF") || !tag(bytes.position(8)).equals("WAVE")) {
            return null;
        }
        int format = 0, channels = 0, sampleRate = 0, bits = 0;
        while (bytes.remaining() >= 8) {
            String id = tag(bytes);
            long size = bytes.getInt() & 0xFFFFFFFFL;
            int start = bytes.position();
            if (id.equals("fmt ")) {
                format = bytes.getShort(start);
                channels = bytes.getShort(start + 2);
                sampleRate = bytes.getInt(start + 4);
                bits = bytes.getShort(start + 14);
            } else if (id.equals("data")) {
                if (format != 1 || channels != 1 || bits != 16) return null;
                short[] samples = new short[(int) Math.min(size, bytes.remaining()) / 2];
                bytes.asShortBuffer().get(samples);
                return new Wav(sampleRate, samples);
            }
            bytes.position((int) Math.min(bytes.limit(), start + size + (size & 1)));
        }
        return null;
    }

    private static String tag(ByteBuffer bytes) {
        byte[] tag = new byte[4];
        bytes.get(tag);
        return new String(tag, StandardCharsets.US_ASCII);
    }

    public void write(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
        bytes.asShortBuffer().put(samples);
        Files.write(file.toPath(), bytes.array());
    }
}
