/*
 * Turns PCM audio from an external listener into fixed 4096-byte blocks on a track's frame queue.
 * offerFrames pulls chunks from the track's listener until one is null or the call throws. It
 * widens 8-bit samples to 16-bit, resamples to the compose context's sample rate (one resampler
 * per channel for stereo) and turns mono into stereo. It can also pass the audio through an
 * AudioTransformer for pitch, speed and volume. Before each put it checks cancellation, the
 * video-finished flag and the track's started flag. At the end it sets offerDone, queues an empty
 * AudioFrameData if the queue is empty, tells the listeners to stop and releases the track's
 * finish latch.
 */
package com.vellatro.mediaeditbase;
import android.media.MediaCodec;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.util.AudioUtil;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the track, frame and offer-thread types as inner classes; the non-static ones can only be
 * created through an enclosing MediaComposer instance.
 */
public class MediaComposer{

    /**
     * An audio track whose PCM comes from a listener rather than a decoder; offerFrames reads
     * sampleRate, channelCount, pcmEncoding, pitch, speed and volume, which are not declared here
     * and so come from AudioBaseTrack.
     */
    public class ExternalInputAudioTrack extends AudioBaseTrack{
        /**
         * offerFrames calls its onStart, onAudioInput and onStop with the track id. If it is null,
         * each call throws and the surrounding catch blocks print the error, so input ends on the
         * first read.
         */
        public OnAudioInputTrackListener audioListener;

        public ExternalInputAudioTrack() {
            super();
        }

        /**
         * Returns the field as it stands, null included; offerFrames reaches the listener only
         * through this accessor.
         */
        public static OnAudioInputTrackListener getAudioListener(ExternalInputAudioTrack track) {
            return track.audioListener;
        }
    }

    /**
     * One queued unit of audio: offerFrames fills bytes with a 4096-byte block, and an instance
     * whose bytes are null marks the end of the track.
     */
    public class AudioFrameData {
        public MediaCodec.BufferInfo bufferInfo;
        public byte[] bytes;

        /**
         * Private, so only code inside MediaComposer can create instances.
         */
        private AudioFrameData() {
        }

        /**
         * Stores the reference without copying. This is why offerFrames moves frameBytes on to a
         * new array, or to null, after queuing it rather than writing into a queued array again.
         */
        public static byte[] setBytes(AudioFrameData data, byte[] bytes) {
            data.bytes = bytes;
            return bytes;
        }
    }

    /**
     * What the listener returns for each input call. offerFrames takes the whole audioBytes array
     * as one chunk, and a null frame or null audioBytes ends the input.
     */
    public static class AudioFrame {
        public byte[] audioBytes;
        public int length;
        public long presentationTimeUS;
    }

    /**
     * Producer side of a track's frame queue; all of its work happens in offerFrames, which ends
     * by clearing track.offerThread.
     */
    public class AudioFrameOfferThread extends Thread {
        /**
         * Supplies the target sample rate, the cancel and video-finished flags and the optional
         * state listener, all read throughout offerFrames.
         */
        public ComposeContext composeContext;
        public AudioBaseTrack track;

        /**
         * Pulls audio from the external input listener, converts it to the compose sample rate and
         * to stereo, optionally runs it through the transformer and queues it in 4096-byte frames.
         */
        public final void offerFrames(ExternalInputAudioTrack track) {
            // Second resampler for the right channel of stereo input; the left channel uses the
            // one stored on the track. This one is local, so it is created lazily below and
            // destroyed in the finally block.
            AudioResampler rightResampler = null;
            try {
                // A new latch for each run. It is counted down only after the finally block, so
                // waiters resume once the end marker is queued and the listener has been told to
                // stop.
                track.finishLatch = new CountDownLatch(1);
                // The state listener is optional, and an exception it throws is printed rather
                // than ending the run.
                if (ComposeContext.getStateListener(composeContext) != null) {
                    try {
                        ComposeContext.getStateListener(composeContext).onStart(track.trackId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                track.finished.getAndSet(true);

                try {
                    // Lets the listener prepare before the first onAudioInput call; if it fails,
                    // the error is printed and the run continues.
                    ExternalInputAudioTrack.getAudioListener(track).onStart(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Scratch arrays and direct buffers reused across chunks; each is reallocated only
                // when the size it needs changes or grows.
                byte[] leftBytes = null;
                byte[] rightBytes = null;
                byte[] resampledLeft = null;
                ByteBuffer inputBuffer = null;
                ByteBuffer outputBuffer = null;
                byte[] resampledRight = null;
                byte[] transformBuffer = null;
                // frameBytes is the 4096-byte block being filled and frameFill counts the bytes
                // already in it. Both carry over between chunks, so output is cut into exact
                // 4096-byte blocks whatever size the input chunks have.
                byte[] frameBytes = null;
                int frameFill = 0;
                boolean endOfInput = false;
                // Runs until input ends, the context is cancelled (a null cancel flag counts as
                // not cancelled), the video side finishes or the track's started flag is set.
                while (!endOfInput
                        && (ComposeContext.getCancelled(composeContext) == null || !ComposeContext.getCancelled(composeContext).get())
                        && !ComposeContext.getVideoFinished(composeContext).get() && !track.started.get()) {
                    byte[] audioBytes;
                    try {
                        // An exception from the listener counts the same as a null result: it ends
                        // the input.
                        AudioFrame frame = ExternalInputAudioTrack.getAudioListener(track).onAudioInput(track.trackId);
                        if (frame != null) {
                            audioBytes = frame.audioBytes;
                        } else {
                            audioBytes = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        audioBytes = null;
                    }
                    // After end of input, this same pass still drains the transformer and flushes
                    // the partial frame below, and then the loop condition stops the loop.
                    if (audioBytes == null) {
                        endOfInput = true;
                    }
                    if (!endOfInput) {
                        // 3 is 8-bit PCM
                        if (track.pcmEncoding == 3) {
                            // Widens the samples to 16-bit, which the PCM16 split and merge
                            // helpers used below expect.
                            audioBytes = AudioUtil.bytes8ToBytes16(audioBytes, null);
                        }
                        // Resampling happens only when the rates differ. At equal rates, mono is
                        // duplicated to stereo and stereo passes through unchanged.
                        if (track.sampleRate != ComposeContext.getSampleRate(composeContext)) {
                            if (track.resampler == null) {
                                // Created once and stored on the track with 4096 as its size
                                // argument, then reused for later chunks; for stereo it handles
                                // the left channel.
                                track.resampler = new AudioResampler();
                                track.resampler.create(track.sampleRate, ComposeContext.getSampleRate(composeContext), 4096);
                            }
                            // Mono input is resampled as one stream and then copied into both
                            // channels.
                            if (track.channelCount == 1) {//mono
                                if (inputBuffer == null) {
                                    ByteBuffer byteBuffer;
                                    // The direct input buffer is at least 4096 bytes and is
                                    // replaced by one of the chunk's length when a chunk is
                                    // larger. It uses native byte order because the resampler is
                                    // called through JNI.
                                    if (audioBytes.length <= 4096) {
                                        byteBuffer = ByteBuffer.allocateDirect(4096);
                                    } else {
                                        byteBuffer = ByteBuffer.allocateDirect(audioBytes.length);
                                    }
                                    inputBuffer = byteBuffer.order(ByteOrder.nativeOrder());
                                } else if (audioBytes.length > 4096) {
                                    inputBuffer = ByteBuffer.allocateDirect(audioBytes.length).order(ByteOrder.nativeOrder());
                                }
                                // The output capacity is kept at least twice the input capacity,
                                // and larger when the rate ratio is higher, leaving headroom for
                                // resampling to a higher rate.
                                int outputFactor = Math.max(2, (ComposeContext.getSampleRate(composeContext) + track.sampleRate - 1) / track.sampleRate);
                                // Example: 22050 Hz in and 48000 Hz out gives (48000 + 22049) /
                                // 22050 = 3 by integer division, so a 4096-byte input buffer gets
                                // 12288 bytes of output. 44100 to 48000 gives 2, and 48000 to
                                // 44100 gives 1, which is raised to the floor of 2.
                                if (outputBuffer == null || outputBuffer.capacity() < inputBuffer.capacity() * outputFactor) {
                                    outputBuffer = ByteBuffer.allocateDirect(inputBuffer.capacity() * outputFactor).order(ByteOrder.nativeOrder());
                                }
                                ((Buffer) inputBuffer).clear();
                                ((Buffer) outputBuffer).clear();
                                inputBuffer.put(audioBytes);
                                // The input length is passed to resampleEx explicitly, and the
                                // return value is the number of resampled bytes to read from
                                // outputBuffer; zero or less means there is nothing to read from
                                // this chunk.
                                int resampleSize = track.resampler.resampleEx(inputBuffer, outputBuffer, audioBytes.length);
                                byte[] mergedMonoBytes;
                                if (resampleSize > 0) {
                                    if (resampledLeft == null || resampledLeft.length != resampleSize) {
                                        resampledLeft = new byte[resampleSize];
                                    }
                                    ((Buffer) outputBuffer).position(0);
                                    outputBuffer.get(resampledLeft, 0, resampleSize);
                                    // Passing the same array as both left and right copies each
                                    // mono sample into both channels, so the stereo result is
                                    // twice the resampled length; for example, 2048 resampled
                                    // bytes become 4096.
                                    mergedMonoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(resampledLeft, resampledLeft,
                                            new byte[resampledLeft.length * 2]);
                                } else {
                                    mergedMonoBytes = new byte[0];
                                }
                                // audioBytes can be empty here when the resampler returned nothing.
                                audioBytes = mergedMonoBytes;
                            } else if (track.channelCount == 2) {//stereo
                                // Uses the same buffer sizing as the mono branch: the input buffer
                                // holds at least 4096 bytes and the output buffer is scaled by the
                                // rate factor.
                                if (inputBuffer == null) {
                                    ByteBuffer byteBuffer;
                                    if (audioBytes.length <= 4096) {
                                        byteBuffer = ByteBuffer.allocateDirect(4096);
                                    } else {
                                        byteBuffer = ByteBuffer.allocateDirect(audioBytes.length);
                                    }
                                    inputBuffer = byteBuffer.order(ByteOrder.nativeOrder());
                                } else if (audioBytes.length > 4096) {
                                    inputBuffer = ByteBuffer.allocateDirect(audioBytes.length).order(ByteOrder.nativeOrder());
                                }
                                int outputFactor = Math.max(2, (ComposeContext.getSampleRate(composeContext) + track.sampleRate - 1) / track.sampleRate);
                                if (outputBuffer == null || outputBuffer.capacity() < inputBuffer.capacity() * outputFactor) {
                                    outputBuffer = ByteBuffer.allocateDirect(inputBuffer.capacity() * outputFactor).order(ByteOrder.nativeOrder());
                                }

                                // For stereo input, each channel is split into its own half-length
                                // buffer and resampled separately, the left with the track's
                                // resampler and the right with its own, then interleaved again.
                                if (leftBytes == null || leftBytes.length != audioBytes.length / 2) {
                                    // Each channel takes half of the interleaved bytes; a
                                    // 4096-byte stereo chunk gives 2048 bytes per channel.
                                    leftBytes = new byte[audioBytes.length / 2];
                                }
                                // true selects the left channel. The returned array is the one
                                // used from here on, not necessarily the one passed in.
                                leftBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(audioBytes, true, leftBytes);
                                ((Buffer) inputBuffer).clear();
                                ((Buffer) outputBuffer).clear();
                                inputBuffer.put(leftBytes);
                                int resampleSize = track.resampler.resampleEx(inputBuffer, outputBuffer, leftBytes.length);
                                if (resampleSize > 0) {
                                    if (resampledLeft == null || resampledLeft.length != resampleSize) {
                                        resampledLeft = new byte[resampleSize];
                                    }
                                    ((Buffer) outputBuffer).position(0);
                                    outputBuffer.get(resampledLeft, 0, resampleSize);
                                }

                                if (rightBytes == null || rightBytes.length != audioBytes.length / 2) {
                                    rightBytes = new byte[audioBytes.length / 2];
                                }
                                rightBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(audioBytes, false, rightBytes);
                                ((Buffer) inputBuffer).clear();
                                ((Buffer) outputBuffer).clear();
                                // Both direct buffers are reused for the right channel only after
                                // the left output has been copied into resampledLeft; reusing them
                                // earlier would overwrite the left result.
                                inputBuffer.put(rightBytes);
                                if (rightResampler == null) {
                                    rightResampler = new AudioResampler();
                                    // Built with the same rates and size argument as the track's
                                    // resampler, so both channels come out at the same rate.
                                    rightResampler.create(track.sampleRate, ComposeContext.getSampleRate(composeContext), 4096);
                                }
                                int rightResampleSize = rightResampler.resampleEx(inputBuffer, outputBuffer, rightBytes.length);
                                if (rightResampleSize > 0) {
                                    // the right channel is read with its own size
                                    if (resampledRight == null || resampledRight.length != rightResampleSize) {
                                        resampledRight = new byte[rightResampleSize];
                                    }
                                    ((Buffer) outputBuffer).position(0);
                                    outputBuffer.get(resampledRight, 0, rightResampleSize);
                                }
                                // Interleaves the two resampled channels back into one 16-bit
                                // stereo chunk whose length is twice the left channel's.
                                audioBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(resampledLeft, resampledRight,
                                        new byte[resampledLeft.length * 2]);
                            } else {
                                // For a channel count other than 1 or 2, audioBytes is null. The
                                // length read below then throws, and the outer catch sets the
                                // track's stopped flag.
                                audioBytes = null;
                            }
                        } else if (track.channelCount == 1) {
                            // Same rate but mono: each sample is copied into both channels, as in
                            // the resampled mono branch.
                            audioBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(audioBytes, audioBytes,
                                    new byte[audioBytes.length * 2]);
                        }

                        // The transformer is used only when pitch, speed or volume differs from
                        // 1.0; otherwise chunks go straight to framing.
                        if (track.pitch != 1.0F || track.speed != 1.0F || track.volume != 1.0F) {
                            if (this.track.transformer == null) {
                                // Created at the compose sample rate with 2 channels, matching the
                                // stereo data produced above.
                                this.track.transformer = new AudioTransformer(ComposeContext.getSampleRate(composeContext), 2);
                            }
                            // The settings are applied again for every chunk, so changes to the
                            // track's pitch, speed or volume take effect from the next chunk.
                            track.transformer.setPitch(track.pitch);
                            track.transformer.setSpeed(track.speed);
                            track.transformer.setVolume(track.volume);
                            track.transformer.writeBytesToStream(audioBytes, audioBytes.length);
                            int readSize;
                            // Reads in pieces of up to 65536 bytes until a read returns zero or
                            // less, so all the output available after this write gets framed.
                            do {
                                if (transformBuffer == null) {
                                    transformBuffer = new byte[65536];
                                }
                                readSize = track.transformer.readBytesFromStream(transformBuffer, transformBuffer.length);
                                if (readSize > 0) {
                                    byte[] bytes = new byte[readSize];
                                    System.arraycopy(transformBuffer, 0, bytes, 0, readSize);
                                    // readySize is the room left in the current frame. Example:
                                    // with frameFill 1000 and readSize 10000, readySize is 3096.
                                    // The first frame is completed with 3096 bytes, one full
                                    // 4096-byte frame follows, and the last 2808 bytes start the
                                    // next frame with frameFill 2808.
                                    int readySize = 4096 - frameFill;
                                    if (readSize >= readySize) {
                                        if (frameBytes == null) {
                                            frameBytes = new byte[4096];
                                        }
                                        System.arraycopy(bytes, 0, frameBytes, frameFill, readySize);
                                        int remainingSize = readSize - readySize;
                                        int cursor = readySize;
                                        // This break leaves only the read loop, and the completed
                                        // frame is not queued; the main loop's condition then sees
                                        // the same flag and stops.
                                        if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                                || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                            break;
                                        }
                                        AudioFrameData frameData = new AudioFrameData();
                                        AudioFrameData.setBytes(frameData, frameBytes);
                                        // The completed array is handed over whole; frameBytes is
                                        // replaced below before any more bytes are written.
                                        track.frameQueue.put(frameData);
                                        byte[] lastFrame = null;
                                        // Whole 4096-byte frames are cut straight from the chunk
                                        // without passing through frameBytes.
                                        while (remainingSize >= 4096) {
                                            lastFrame = new byte[4096];
                                            System.arraycopy(bytes, cursor, lastFrame, 0, 4096);
                                            cursor += 4096;
                                            remainingSize -= 4096;
                                            if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                                    || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                                // This break leaves only the full-frame loop; the
                                                // bytes not yet queued, from cursor on, are still
                                                // kept below as the next partial frame.
                                                break;
                                            }
                                            AudioFrameData nextFrameData = new AudioFrameData();
                                            AudioFrameData.setBytes(nextFrameData, lastFrame);
                                            track.frameQueue.put(nextFrameData);
                                        }
                                        if (cursor < bytes.length) {
                                            int restSize = bytes.length - cursor;
                                            // The remainder goes into a new 4096-byte array
                                            // because the array just queued must not be written
                                            // into again.
                                            byte[] remainedBytes = new byte[4096];
                                            System.arraycopy(bytes, cursor, remainedBytes, 0, restSize);
                                            frameFill = restSize;
                                            frameBytes = remainedBytes;
                                        } else {
                                            frameBytes = null;
                                            frameFill = 0;
                                        }
                                    } else {
                                        // The data fits in the current frame without filling it,
                                        // so it is only appended and nothing is queued.
                                        if (frameBytes == null) {
                                            frameBytes = new byte[4096];
                                        }
                                        System.arraycopy(bytes, 0, frameBytes, frameFill, readSize);
                                        frameFill += readSize;
                                    }
                                }
                            } while (readSize > 0);
                        } else {
                            // Same framing as the transformer path, applied to the whole chunk at
                            // once.
                            int readySize = 4096 - frameFill;
                            if (audioBytes.length >= readySize) {
                                if (frameBytes == null) {
                                    frameBytes = new byte[4096];
                                }
                                System.arraycopy(audioBytes, 0, frameBytes, frameFill, readySize);
                                int remainingSize = audioBytes.length - readySize;
                                int cursor = readySize;
                                if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                        || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                    // Here break leaves the main loop itself, so the pending
                                    // partial frame is not flushed.
                                    break;
                                }
                                AudioFrameData frameData = new AudioFrameData();
                                AudioFrameData.setBytes(frameData, frameBytes);
                                track.frameQueue.put(frameData);
                                byte[] lastFrame = null;
                                while (remainingSize >= 4096) {
                                    lastFrame = new byte[4096];
                                    System.arraycopy(audioBytes, cursor, lastFrame, 0, 4096);
                                    cursor += 4096;
                                    remainingSize -= 4096;
                                    if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                            || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                        break;
                                    }
                                    AudioFrameData nextFrameData = new AudioFrameData();
                                    AudioFrameData.setBytes(nextFrameData, lastFrame);
                                    track.frameQueue.put(nextFrameData);
                                }
                                if (cursor < audioBytes.length) {
                                    int restSize = audioBytes.length - cursor;
                                    byte[] remainedBytes = new byte[4096];
                                    System.arraycopy(audioBytes, cursor, remainedBytes, 0, restSize);
                                    frameBytes = remainedBytes;
                                    frameFill = restSize;
                                } else {
                                    frameBytes = null;
                                    frameFill = 0;
                                }
                            } else {
                                if (frameBytes == null) {
                                    frameBytes = new byte[4096];
                                }
                                // Example: with frameFill 1000, a 2000-byte chunk leaves frameFill
                                // at 3000.
                                System.arraycopy(audioBytes, 0, frameBytes, frameFill, audioBytes.length);
                                frameFill += audioBytes.length;
                            }
                        }
                    } else {
                        // drain what is left in the transformer
                        if (track.transformer != null
                                && (ComposeContext.getCancelled(composeContext) == null || !ComposeContext.getCancelled(composeContext).get())
                                && !ComposeContext.getVideoFinished(composeContext).get() && !track.started.get()) {
                            // flushStream releases the transformer's remaining output, which a
                            // single read then collects and frames in the same way as the main
                            // path.
                            track.transformer.flushStream();
                            if (transformBuffer == null) {
                                transformBuffer = new byte[65536];
                            }
                            int readSize = track.transformer.readBytesFromStream(transformBuffer, transformBuffer.length);
                            if (readSize > 0) {
                                byte[] bytes = new byte[readSize];
                                System.arraycopy(transformBuffer, 0, bytes, 0, readSize);
                                int readySize = 4096 - frameFill;
                                if (readSize >= readySize) {
                                    if (frameBytes == null) {
                                        frameBytes = new byte[4096];
                                    }
                                    System.arraycopy(bytes, 0, frameBytes, frameFill, readySize);
                                    int remainingSize = readSize - readySize;
                                    int cursor = readySize;
                                    if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                            || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                        // Outside any inner loop, this break and the ones below
                                        // leave the main loop directly.
                                        break;
                                    }
                                    AudioFrameData frameData = new AudioFrameData();
                                    AudioFrameData.setBytes(frameData, frameBytes);
                                    track.frameQueue.put(frameData);
                                    byte[] lastFrame = null;
                                    while (remainingSize >= 4096) {
                                        lastFrame = new byte[4096];
                                        System.arraycopy(bytes, cursor, lastFrame, 0, 4096);
                                        cursor += 4096;
                                        remainingSize -= 4096;
                                        if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                                || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                            break;
                                        }
                                        AudioFrameData nextFrameData = new AudioFrameData();
                                        AudioFrameData.setBytes(nextFrameData, lastFrame);
                                        track.frameQueue.put(nextFrameData);
                                    }
                                    // While draining, the partial remainder is queued at once as
                                    // well as kept in frameBytes. frameFill is cleared so the
                                    // end-of-input block below does not queue the same array again.
                                    if (cursor < bytes.length) {
                                        int restSize = bytes.length - cursor;
                                        byte[] remainedBytes = new byte[4096];
                                        System.arraycopy(bytes, cursor, remainedBytes, 0, restSize);
                                        if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                                || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                            break;
                                        }
                                        AudioFrameData restFrameData = new AudioFrameData();
                                        AudioFrameData.setBytes(restFrameData, remainedBytes);
                                        frameFill = 0;
                                        frameBytes = remainedBytes;
                                        track.frameQueue.put(restFrameData);
                                    } else {
                                        // With no remainder, frameBytes points at the last queued
                                        // array but frameFill is 0, so the end-of-input block
                                        // queues nothing more.
                                        frameBytes = lastFrame;
                                        frameFill = 0;
                                    }
                                } else {
                                    if (frameBytes == null) {
                                        frameBytes = new byte[4096];
                                    }
                                    // A drained result smaller than the room left is appended and
                                    // queued at once as a full 4096-byte array, so the bytes past
                                    // frameFill go out as the zeros of the new array.
                                    System.arraycopy(bytes, 0, frameBytes, frameFill, readSize);
                                    frameFill += readSize;
                                    if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                            || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                                        break;
                                    }
                                    AudioFrameData frameData = new AudioFrameData();
                                    AudioFrameData.setBytes(frameData, frameBytes);
                                    track.frameQueue.put(frameData);
                                    // Reset so the end-of-input block below does not queue the
                                    // same array a second time.
                                    frameFill = 0;
                                }
                            }
                        }
                    }
                    // queue the partly filled last frame
                    if (endOfInput && frameFill > 0) {
                        if (ComposeContext.getCancelled(composeContext) != null && ComposeContext.getCancelled(composeContext).get()
                                || ComposeContext.getVideoFinished(composeContext).get() || track.started.get()) {
                            break;
                        }
                        // frameBytes is queued as the whole 4096-byte array, so the part past
                        // frameFill goes out as zero padding; AudioFrameData carries no length to
                        // mark where the audio ends.
                        AudioFrameData frameData = new AudioFrameData();
                        AudioFrameData.setBytes(frameData, frameBytes);
                        track.frameQueue.put(frameData);
                    }
                }
            } catch (Exception e) {
                // Any exception thrown in the loop ends the run with the stopped flag set, and the
                // finally block still runs.
                e.printStackTrace();
                track.stopped.getAndSet(true);
            } finally {
                // Set before the end marker is considered, so the flag is already true when a
                // consumer meets the marker.
                track.offerDone.getAndSet(true);
                // an empty frame marks the end of the track
                if (track.frameQueue.isEmpty()) {
                    try {
                        // The marker is an AudioFrameData with null bytes and null bufferInfo,
                        // added only when no frames are waiting.
                        track.frameQueue.put(new AudioFrameData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // onStop is called even after an error or cancellation, pairing with the
                    // onStart call above.
                    ExternalInputAudioTrack.getAudioListener(track).onStop(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only this run's right-channel resampler is destroyed here; the track's resampler
                // stays on the track.
                if (rightResampler != null) {
                    try {
                        rightResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset after the finally block, so the thread reference is cleared only after the end
            // marker and the listener's onStop.
            track.offerThread = null;
            // Counting down releases everything waiting on this run's latch. The field is then
            // cleared, so a waiter must already hold the latch; reading the field afterwards gives
            // null.
            track.finishLatch.countDown();
            track.finishLatch = null;
            // The state listener's onStop comes last, after the latch has been released.
            if (ComposeContext.getStateListener(composeContext) != null) {
                try {
                    ComposeContext.getStateListener(composeContext).onStop(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
