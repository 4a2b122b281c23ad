/*
 * Plain JUnit tests of AudioTransformer's speed, pitch and volume on one second of 44.1 kHz 16-bit
 * sine. Each test builds a transformer for the rate and channel count and sets one parameter. It
 * then streams the sine through transform, which writes blocks, drains the output after each
 * write, then flushes and drains again. The checks run on channel 0: its sample count, its zero
 * crossings as a measure of frequency, or its peak.
 */
package com.vellatro.mediaeditbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class AudioTransformerTest {
    private static final int RATE = 44100;

    @Test
    public void speedTwoGivesHalfTheSamplesAtTheSamePitch() {
        AudioTransformer transformer = new AudioTransformer(RATE, 2);
        transformer.setSpeed(2f);
        int[] framesBeforeFlush = new int[1];
        short[] out = transform(transformer, sine(2, 440, 10000), 2, framesBeforeFlush);

        // Speed 2 halves one second of input: 44100 / 2 = 22050 frames.
        assertEquals(RATE / 2, out.length);
        // most of it is readable while writing, as the speed changer reads it
        assertTrue(framesBeforeFlush[0] > RATE / 2 * 9 / 10);
        // 0.5 s of 440 Hz has 440 zero crossings; plain resampling would give 880
        assertEquals(440, crossings(out), 10);
    }

    @Test
    public void pitchTwoKeepsTheLengthAndDoublesTheFrequency() {
        AudioTransformer transformer = new AudioTransformer(RATE, 2);
        transformer.setPitch(2f);
        short[] out = transform(transformer, sine(2, 440, 10000), 2, new int[1]);

        // Pitch alone must keep all 44100 frames.
        assertEquals(RATE, out.length);
        // 440 Hz raised to twice the pitch is 880 Hz, and a sine crosses zero twice a cycle: 2 *
        // 880 = 1760 crossings in one second, within 20.
        assertEquals(1760, crossings(out), 20);
    }

    @Test
    public void volumeScalesTheSamples() {
        AudioTransformer transformer = new AudioTransformer(RATE, 1);
        transformer.setVolume(0.5f);
        short[] out = transform(transformer, sine(1, 440, 10000), 1, new int[1]);

        assertEquals(RATE, out.length);
        int peak = 0;
        for (short s : out) {
            peak = Math.max(peak, Math.abs(s));
        }
        // Amplitude 10000 at volume 0.5 gives a peak of 5000; the delta of 2 allows for rounding.
        assertEquals(5000, peak, 2);
    }

    /** One second of a sine on every channel, 16-bit little-endian. */
    private static byte[] sine(int channels, double hz, double amplitude) {
        // RATE frames of 2 bytes per channel: for stereo, 44100 * 2 * 2 = 176400 bytes.
        byte[] bytes = new byte[RATE * channels * 2];
        for (int i = 0; i < RATE; i++) {
            // With an amplitude of 10000, the rounded value stays well inside the short range.
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
            for (int c = 0; c < channels; c++) {
                // Each sample is written low byte first; the byte casts keep only the low 8 bits
                // of each half.
                bytes[(i * channels + c) * 2] = (byte) s;
                bytes[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        return bytes;
    }

    /** Streams the input in 4 KiB blocks, reading after each, then flushes; returns channel 0. */
    private static short[] transform(AudioTransformer transformer, byte[] input, int channels, int[] framesBeforeFlush) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        // Stereo input of 176400 bytes gives 43 full blocks of 4096 and a last block of 176400 -
        // 176128 = 272 bytes.
        for (int offset = 0; offset < input.length; offset += 4096) {
            int length = Math.min(4096, input.length - offset);
            byte[] block = new byte[length];
            System.arraycopy(input, offset, block, 0, length);
            transformer.writeBytesToStream(block, length);
            // Draining after every write is what lets the speed test count the output that came
            // out before the flush.
            while ((read = transformer.readBytesFromStream(buffer, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        // Converts bytes to frames: 2 bytes per sample times the number of channels.
        framesBeforeFlush[0] = out.size() / (2 * channels);
        // The flush pushes out whatever the transformer still holds, and the loop below drains it.
        transformer.flushStream();
        while ((read = transformer.readBytesFromStream(buffer, buffer.length)) > 0) {
            out.write(buffer, 0, read);
        }
        byte[] bytes = out.toByteArray();
        // Any trailing partial frame is dropped by the integer division.
        short[] samples = new short[bytes.length / (2 * channels)];
        for (int i = 0; i < samples.length; i++) {
            // Reads the first sample of each frame: the low byte is masked to 0..255 and the high
            // byte keeps its sign when shifted, so the result is a signed 16-bit sample.
            samples[i] = (short) ((bytes[i * channels * 2] & 0xff) | (bytes[i * channels * 2 + 1] << 8));
        }
        return samples;
    }

    private static int crossings(short[] samples) {
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            // Counts sign changes, with 0 treated as non-negative; a sine crosses twice per cycle.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }
}
