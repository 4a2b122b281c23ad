package com.vellatro.mediaeditbase;

/**
 * Changes the speed (keeping the pitch), the pitch (keeping the length) and the volume of 16-bit
 * little-endian PCM with interleaved channels, as a stream: bytes are written in and the
 * transformed bytes read out; flushStream() pushes out what is still held.
 *
 * The time scale is WSOLA: segments of the input are copied at the nominal analysis step
 * (shifted within a small window to where they best continue the previous segment) and
 * cross-faded. A pitch ratio p is a time scale by p followed by resampling by p.
 */
public class AudioTransformer {
    private final int channels;
    private final int overlap;  // frames cross-faded between two segments
    private final int hop;      // output frames per segment
    private final int seek;     // frames searched on each side of the nominal input position

    private float speed = 1f;
    private float pitch = 1f;
    private float volume = 1f;

    // interleaved samples not yet consumed by the time scale
    private float[] input = new float[0];
    private int inputFrames;
    private double inputPos;    // nominal start of the next segment, in frames of `input`
    private float[] tail;       // the continuation of the last copied segment
    // time-scaled samples not yet resampled
    private float[] middle = new float[0];
    private int middleFrames;
    private double resamplePos;
    // finished output
    private byte[] output = new byte[0];
    private int outputLength;

    private double expectedFrames;  // input frames / speed since the last flush
    private long producedFrames;

    public AudioTransformer(int sampleRate, int channelCount) {
        if (sampleRate <= 0 || channelCount <= 0) {
            throw new IllegalArgumentException("sample rate and channel count must be positive");
        }
        this.channels = channelCount;
        // At 44100 Hz this gives overlap 441, hop 1323 and seek 529 frames. hop is at least twice
        // overlap, so every segment keeps a plain part after its cross-fade.
        this.overlap = Math.max(8, sampleRate / 100);       // 10 ms
        this.hop = Math.max(overlap * 2, sampleRate * 3 / 100); // 30 ms
        this.seek = Math.max(4, sampleRate * 12 / 1000);      // 12 ms
    }

    /** Playback speed ratio: 2 plays twice as fast (half the samples), the pitch stays. */
    public void setSpeed(float speed) {
        // Zero, negative and NaN values are ignored, and the previous value stays.
        if (speed > 0) {
            this.speed = speed;
        }
    }

    /** Pitch ratio: 2 is an octave up, the length stays. */
    public void setPitch(float pitch) {
        if (pitch > 0) {
            this.pitch = pitch;
        }
    }

    /** Gain applied to the output samples (1 leaves them as they are). */
    public void setVolume(float volume) {
        // 0 is allowed and gives silence.
        if (volume >= 0) {
            this.volume = volume;
        }
    }

    public void writeBytesToStream(byte[] bytes, int length) {
        // Odd bytes and a partial last frame are dropped, not kept for the next call. With 2
        // channels, 10 bytes give 2 frames.
        int frames = Math.min(length, bytes.length) / (2 * channels);
        if (frames <= 0) {
            return;
        }
        input = ensure(input, (inputFrames + frames) * channels);
        int base = inputFrames * channels;
        for (int i = 0; i < frames * channels; i++) {
            // The low byte is masked and the high byte keeps its sign, so 0xFF 0xFF gives -1.
            // Samples stay on the 16-bit scale.
            input[base + i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        inputFrames += frames;
        // Uses the speed at the time of writing, so a speed change mid-stream counts each part at
        // its own rate.
        expectedFrames += frames / (double) speed;
        process();
    }

    /** Copies up to maxLength bytes of finished output (whole frames) and returns the count. */
    public int readBytesFromStream(byte[] bytes, int maxLength) {
        int frameBytes = 2 * channels;
        // Rounded down to whole frames. With 2 channels and maxLength 10, 8 bytes are copied.
        int count = Math.min(outputLength, Math.min(maxLength, bytes.length)) / frameBytes * frameBytes;
        if (count <= 0) {
            return 0;
        }
        System.arraycopy(output, 0, bytes, 0, count);
        // The unread rest moves to the front of the buffer.
        System.arraycopy(output, count, output, 0, outputLength - count);
        outputLength -= count;
        return count;
    }

    /**
     * Processes everything still held, so that the output of all the input written since the
     * last flush (input length / speed) can be read, and starts a new stream.
     */
    public void flushStream() {
        // silence behind the input lets the last segments and samples out
        int padding = 2 * (seek + hop + overlap) + (int) Math.ceil(hop * timeScale()) + 2;
        input = ensure(input, (inputFrames + padding) * channels);
        java.util.Arrays.fill(input, inputFrames * channels, (inputFrames + padding) * channels, 0f);
        inputFrames += padding;
        process();

        // The output is trimmed or padded with zeros to round(input / speed), so segment
        // boundaries do not change its length. 44100 frames at speed 1.5 give 29400.
        long expected = Math.round(expectedFrames);
        int frameBytes = 2 * channels;
        if (producedFrames > expected) {
            // Only unread output can be trimmed, and frames already read stay counted.
            long extra = Math.min(producedFrames - expected, outputLength / frameBytes);
            outputLength -= (int) extra * frameBytes;
        } else if (producedFrames < expected) {
            int missing = (int) (expected - producedFrames);
            output = ensure(output, outputLength + missing * frameBytes);
            java.util.Arrays.fill(output, outputLength, outputLength + missing * frameBytes, (byte) 0);
            outputLength += missing * frameBytes;
        }

        // Starts a new stream. Speed, pitch, volume and unread output stay, and leftover padding
        // is discarded.
        inputFrames = 0;
        inputPos = 0;
        tail = null;
        middleFrames = 0;
        resamplePos = 0;
        expectedFrames = 0;
        producedFrames = 0;
    }

    private double timeScale() {
        // Pitch p first stretches the time by 1/p, then resampling by p shortens it back. Speed 1
        // and pitch 2 give scale 0.5: the length doubles, then halves.
        return speed / pitch;
    }

    private void process() {
        double scale = timeScale();
        // Skipped only before the first segment. Once tail is set, stretch keeps running even at
        // scale 1, so the signal does not jump.
        if (tail == null && Math.abs(scale - 1.0) < 1e-6) {
            appendMiddle(input, 0, inputFrames);
            inputFrames = 0;
        } else {
            stretch(scale);
        }
        resample();
    }

    private void stretch(double scale) {
        if (tail == null) {
            // the first segment is copied as it is
            if (inputFrames < hop + overlap) {
                return;
            }
            appendMiddle(input, 0, hop);
            tail = new float[overlap * channels];
            System.arraycopy(input, hop * channels, tail, 0, overlap * channels);
            // The output has grown by hop, so the input moves on by hop * scale.
            inputPos = hop * scale;
        }
        while (true) {
            int nominal = (int) Math.round(inputPos);
            // Clamped at 0, so the window never starts before the held input.
            int from = Math.max(0, nominal - seek);
            int to = nominal + seek;
            // Stops until the whole window, a segment and its tail are held. The rest waits for
            // more input or a flush.
            if (to + hop + overlap > inputFrames) {
                break;
            }
            int start = bestMatch(from, to);
            // cross-fade from the previous segment's continuation into the new segment
            middle = ensure(middle, (middleFrames + hop) * channels);
            int base = middleFrames * channels;
            for (int f = 0; f < overlap; f++) {
                // A linear fade. The +0.5 keeps both weights off 0 and 1. With overlap 441 the
                // first weight is about 0.0011.
                float w = (f + 0.5f) / overlap;
                for (int c = 0; c < channels; c++) {
                    middle[base + f * channels + c] = tail[f * channels + c] * (1f - w) + input[(start + f) * channels + c] * w;
                }
            }
            // The rest of the segment after the cross-fade is copied unchanged.
            System.arraycopy(input, (start + overlap) * channels, middle, base + overlap * channels, (hop - overlap) * channels);
            middleFrames += hop;
            // The frames that follow this segment become the next tail, so the next segment
            // matches its natural continuation.
            System.arraycopy(input, (start + hop) * channels, tail, 0, overlap * channels);
            // The output grows by hop while the input moves on by hop * scale. At scale 2, half
            // the input is skipped.
            inputPos += hop * scale;
        }
        // input before the search window of the next segment is no longer needed
        int drop = Math.min(inputFrames, Math.max(0, (int) inputPos - seek - 1));
        if (drop > 0) {
            System.arraycopy(input, drop * channels, input, 0, (inputFrames - drop) * channels);
            inputFrames -= drop;
            inputPos -= drop;
        }
    }

    /** The start in [from, to] whose first `overlap` frames correlate best with the tail. */
    private int bestMatch(int from, int to) {
        int best = from;
        // The lowest value, so the first candidate wins even with a negative score.
        double bestScore = -Double.MAX_VALUE;
        for (int start = from; start <= to; start++) {
            double product = 0;
            // Starts just above 0, so silence does not divide by zero.
            double energy = 1e-9;
            // every second frame is enough to rank the candidates
            for (int f = 0; f < overlap; f += 2) {
                for (int c = 0; c < channels; c++) {
                    float x = input[(start + f) * channels + c];
                    product += x * tail[f * channels + c];
                    energy += x * x;
                }
            }
            // Dividing by the candidate's energy keeps a loud candidate from winning on level
            // alone.
            double score = product / Math.sqrt(energy);
            // Strictly greater, so a tie keeps the earliest start.
            if (score > bestScore) {
                bestScore = score;
                best = start;
            }
        }
        return best;
    }

    private void resample() {
        // Skipped only at pitch 1 with no fractional position left over from earlier resampling.
        if (Math.abs(pitch - 1f) < 1e-6 && resamplePos == 0) {
            emit(middle, middleFrames);
            middleFrames = 0;
            return;
        }
        // linear interpolation, one output frame every `pitch` frames of the time-scaled signal
        int frames = 0;
        // At most (middleFrames - resamplePos) / pitch + 1 frames are produced, and the +2 leaves
        // room for rounding.
        float[] resampled = new float[(int) ((middleFrames - resamplePos) / pitch + 2) * channels];
        // Frame i + 1 is needed for interpolation, so the last frame waits for more input.
        while (resamplePos + 1 < middleFrames) {
            int i = (int) resamplePos;
            float frac = (float) (resamplePos - i);
            for (int c = 0; c < channels; c++) {
                float a = middle[i * channels + c];
                float b = middle[(i + 1) * channels + c];
                // At resamplePos 2.25 the result is 0.75 of frame 2 plus 0.25 of frame 3.
                resampled[frames * channels + c] = a + (b - a) * frac;
            }
            frames++;
            resamplePos += pitch;
        }
        // Frames below floor(resamplePos) are done. The position stays relative to the shifted
        // buffer.
        int used = Math.min(middleFrames, (int) resamplePos);
        System.arraycopy(middle, used * channels, middle, 0, (middleFrames - used) * channels);
        middleFrames -= used;
        resamplePos -= used;
        emit(resampled, frames);
    }

    private void emit(float[] samples, int frames) {
        int count = frames * channels;
        output = ensure(output, outputLength + count * 2);
        for (int i = 0; i < count; i++) {
            float v = samples[i] * volume;
            // Clamped before it is cast, so a gain above 1 saturates instead of wrapping. 30000 at
            // volume 2 gives 32767.
            int s = v > Short.MAX_VALUE ? Short.MAX_VALUE : v < Short.MIN_VALUE ? Short.MIN_VALUE : Math.round(v);
            // Little-endian, so the low byte comes first.
            output[outputLength++] = (byte) s;
            output[outputLength++] = (byte) (s >> 8);
        }
        producedFrames += frames;
    }

    private void appendMiddle(float[] samples, int fromFrame, int frames) {
        middle = ensure(middle, (middleFrames + frames) * channels);
        System.arraycopy(samples, fromFrame * channels, middle, middleFrames * channels, frames * channels);
        middleFrames += frames;
    }

    private static float[] ensure(float[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        // Growing to at least double keeps repeated appends linear in total.
        float[] grown = new float[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private static byte[] ensure(byte[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        byte[] grown = new byte[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }
}
