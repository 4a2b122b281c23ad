package com.selnelor.mediaedit.util;

import android.content.Context;

public class Utils {

    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 10dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dip * density + 0.5f);
    }

    /** One channel (left or right) of interleaved 16-bit stereo PCM; cache is reused when its size fits. */
    public static byte[] getPCM16MonoBytesFromPCM16StereoBytes(byte[] stereo, boolean left, byte[] cache) {
        return pickChannel(stereo, 2, left, cache);
    }

    /** One channel (left or right) of interleaved 8-bit stereo PCM; cache is reused when its size fits. */
    public static byte[] getPCM8MonoBytesFromPCM8StereoBytes(byte[] stereo, boolean left, byte[] cache) {
        return pickChannel(stereo, 1, left, cache);
    }

    /** The samples of one channel in reverse order; bytesPerSample is 1 (8-bit) or 2 (16-bit). */
    public static byte[] reversePCMMonoBytes(byte[] mono, int bytesPerSample, byte[] cache) {
        // A trailing partial sample is dropped. For example, 5 bytes of 16-bit audio give 2
        // samples, or 4 bytes.
        int samples = mono.length / bytesPerSample;
        byte[] out = cache != null && cache.length == samples * bytesPerSample ? cache : new byte[samples * bytesPerSample];
        for (int i = 0; i < samples; i++) {
            System.arraycopy(mono, i * bytesPerSample, out, (samples - 1 - i) * bytesPerSample, bytesPerSample);
        }
        return out;
    }

    /** Interleaves a left and a right channel of 16-bit samples into stereo PCM. */
    public static byte[] mergePCM2ChannelMonoBytesToPCMStereoBytes(byte[] left, byte[] right) {
        // The shorter channel sets the length. Each 16-bit sample is copied as its two bytes in
        // their original order.
        int samples = Math.min(left.length, right.length) / 2;
        byte[] out = new byte[samples * 4];
        for (int i = 0; i < samples; i++) {
            out[i * 4] = left[i * 2];
            out[i * 4 + 1] = left[i * 2 + 1];
            out[i * 4 + 2] = right[i * 2];
            out[i * 4 + 3] = right[i * 2 + 1];
        }
        return out;
    }

    private static byte[] pickChannel(byte[] stereo, int bytesPerSample, boolean left, byte[] cache) {
        // Frames are whole left-right pairs, and a trailing partial frame is dropped. For example,
        // 10 bytes of 16-bit stereo give 2 frames and 4 output bytes.
        int frames = stereo.length / (bytesPerSample * 2);
        // cache is reused only when its length matches exactly. Otherwise a new array is made, so
        // callers must use the returned array.
        byte[] out = cache != null && cache.length == frames * bytesPerSample ? cache : new byte[frames * bytesPerSample];
        // Each frame holds left then right, so the right sample starts bytesPerSample into the
        // frame.
        int offset = left ? 0 : bytesPerSample;
        for (int i = 0; i < frames; i++) {
            System.arraycopy(stereo, i * bytesPerSample * 2 + offset, out, i * bytesPerSample, bytesPerSample);
        }
        return out;
    }
}
