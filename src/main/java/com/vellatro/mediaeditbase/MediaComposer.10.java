/*
 * Decodes one audio file track with MediaCodec, turns the PCM into stereo at the composition's
 * sample rate, and cuts it into 4096-byte AudioFrameData items on the track's frameQueue for a
 * consumer to take. When pitch, speed or volume differ from 1.0, the stereo bytes first pass
 * through the track's transformer, and the transformer is flushed once at the end of input.
 * processTrack reads shared state from ComposeContext (output rate, optional state listener,
 * cancel and video-finished flags) and from the FileAudioTrack (extractor, decoder, time range,
 * format fields, stopped flag). It writes back the started, finished and failed flags and the
 * queue. Bytes that do not fill a frame are carried between decoded buffers in frameBuffer and
 * pendingLength. On exit, the finish latch is counted down and the listener may be told the track
 * stopped.
 */
package com.vellatro.mediaeditbase;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.util.AudioUtil;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

/**
 * Outer holder of two inner, non-static classes, so creating either of them needs a MediaComposer
 * instance; this is why processTrack can call new AudioFrameData() directly.
 */
public class MediaComposer {
    /**
     * Worker thread type whose shown work is processTrack. composeContext is read throughout that
     * method, and track is dereferenced in the pitch, speed and volume branch, so both fields must
     * be assigned before processTrack is called.
     */
    public class AudioFrameOfferThread extends Thread {
        /**
         * Shared composition state: the output sample rate, the optional state listener, an
         * optional cancel flag and the video-finished flag, all polled repeatedly during decoding
         * and framing.
         */
        public ComposeContext composeContext;
        /**
         * Track whose transformer field is created lazily in the effect branch of processTrack.
         */
        public AudioBaseTrack track;

        // Decodes the track, converts it to stereo PCM at the output sample rate and queues it in 4096-byte frames.
        public final void processTrack(FileAudioTrack fileAudioTrack) {
            // Second resampler, used for the right channel of stereo input. It lives only for this
            // call and is destroyed in the finally block, while the left channel uses the
            // resampler stored on the track.
            AudioResampler rightResampler = null;
            try {
                // A fresh latch for each run. It is counted down only after the finally block, so
                // threads waiting on it resume once the end marker may be queued and the per-call
                // resampler is destroyed.
                fileAudioTrack.finishLatch = new CountDownLatch(1);
                // onStart fires only when the track has no linked video track or that video track
                // has already started. Exceptions from the listener are printed and ignored, so
                // they cannot stop decoding.
                if (ComposeContext.getStateListener(composeContext) != null
                        && (FileAudioTrack.getVideoTrack(fileAudioTrack) == null
                        || FileAudioTrack.getVideoTrack(fileAudioTrack).started.get())) {
                    try {
                        ComposeContext.getStateListener(composeContext).onStart(fileAudioTrack.trackId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Marked started before any extractor or decoder work, so a failure in
                // setDataSource or selectTrack still leaves started true; it then ends in the
                // catch block with failed set.
                fileAudioTrack.started.getAndSet(true);
                // A new extractor is opened for each run on the track's path and narrowed to its
                // track index. The decoder gets only start() here, so by the MediaCodec rules it
                // must already be configured before this call.
                FileAudioTrack.setExtractor(fileAudioTrack, new MediaExtractor());
                FileAudioTrack.getExtractor(fileAudioTrack).setDataSource(FileAudioTrack.getPath2(fileAudioTrack));
                FileAudioTrack.getExtractor(fileAudioTrack).selectTrack(FileAudioTrack.getTrackIndex(fileAudioTrack));
                FileAudioTrack.getDecoder(fileAudioTrack).start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Seeks only for a positive start time. Mode 2 is
                // MediaExtractor.SEEK_TO_CLOSEST_SYNC, so decoding begins at the sync sample
                // nearest startUs, which may lie slightly before or after it.
                if (FileAudioTrack.getStartUs(fileAudioTrack) > 0L) {
                    FileAudioTrack.getExtractor(fileAudioTrack).seekTo(FileAudioTrack.getStartUs(fileAudioTrack), 2);
                }
                // Loop-carried state: inputEnded is a 0/1 flag, and pendingLength counts the bytes
                // already placed in frameBuffer, always 0 to 4095 between buffers. The byte arrays
                // and direct buffers are reused across passes and reallocated only when sizes
                // change.
                int inputEnded = 0;
                int pendingLength = 0;
                byte[] leftMono = null;
                byte[] rightMono = null;
                byte[] leftResampled = null;
                byte[] rightResampled = null;
                ByteBuffer resampleInput = null;
                ByteBuffer resampleOutput = null;
                byte[] pcmBytes = null;
                byte[] frameBuffer = null;
                byte[] transformBuffer = null;
                // Each pass feeds one extractor sample. The loop stops once input has ended or
                // when cancellation, video completion or the track's stopped flag is seen. A null
                // cancel flag counts as not cancelled.
                decodeLoop:
                while (inputEnded == 0
                        && (ComposeContext.getCancelled(composeContext) == null
                        || !ComposeContext.getCancelled(composeContext).get())
                        && !ComposeContext.getVideoFinished(composeContext).get() && !fileAudioTrack.stopped.get()) {
                    // Waits up to 500000 microseconds, half a second, for a free input slot.
                    int inputIndex = FileAudioTrack.getDecoder(fileAudioTrack).dequeueInputBuffer(500000L);
                    // With no free input slot the decoder is flushed, which drops its queued input
                    // and output. The continue skips advance(), so the same extractor sample is
                    // read again on the next pass.
                    if (inputIndex < 0) {
                        FileAudioTrack.getDecoder(fileAudioTrack).flush();
                        continue;
                    }
                    ByteBuffer inputBuffer = FileAudioTrack.getDecoder(fileAudioTrack).getInputBuffer(inputIndex);
                    // A negative count means the extractor has no more samples. Flag 4 is
                    // BUFFER_FLAG_END_OF_STREAM, so an empty end-of-stream buffer is queued and
                    // the loop ends after this pass.
                    int readSampleData = FileAudioTrack.getExtractor(fileAudioTrack).readSampleData(inputBuffer, 0);
                    if (readSampleData < 0) {
                        FileAudioTrack.getDecoder(fileAudioTrack).queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                        inputEnded = 1;
                    }
                    if (inputEnded == 0) {
                        long sampleTime = FileAudioTrack.getExtractor(fileAudioTrack).getSampleTime();
                        // Samples past endUs are never decoded; their slot carries end-of-stream
                        // instead. Example: with endUs 5000000, a sample at 5023000 ends input at
                        // that point.
                        if (sampleTime > FileAudioTrack.getEndUs(fileAudioTrack)) {
                            FileAudioTrack.getDecoder(fileAudioTrack).queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                            inputEnded = 1;
                        } else {
                            // In-range samples are queued with the extractor's own timestamp and
                            // flags.
                            FileAudioTrack.getDecoder(fileAudioTrack).queueInputBuffer(inputIndex, 0, readSampleData,
                                    sampleTime, FileAudioTrack.getExtractor(fileAudioTrack).getSampleFlags());
                        }
                    }
                    // Non-blocking poll with a timeout of 0, so output can lag input by several
                    // passes and is drained whenever it is ready.
                    int outputIndex = FileAudioTrack.getDecoder(fileAudioTrack).dequeueOutputBuffer(bufferInfo, 0L);
                    // -3, -2 and -1 are MediaCodec's INFO_OUTPUT_BUFFERS_CHANGED,
                    // INFO_OUTPUT_FORMAT_CHANGED and INFO_TRY_AGAIN_LATER; any of them skips
                    // draining on this pass.
                    if (outputIndex != -3 && outputIndex != -2 && outputIndex != -1) {
                        // Only the first ready buffer's timestamp is tested against endUs here;
                        // buffers taken later in the drain loop below are not tested.
                        if (bufferInfo.presentationTimeUs > FileAudioTrack.getEndUs(fileAudioTrack)) {
                            FileAudioTrack.getDecoder(fileAudioTrack).queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                            inputEnded = 1;
                        } else {
                            // codec is reassigned at the end of each branch of the loop body so
                            // the for-update can poll the decoder again. The loop stops at the
                            // first negative index, such as try-again-later.
                            MediaCodec codec;
                            // Drain every decoded buffer that is ready
                            for (; outputIndex >= 0; outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L)) {
                                // Buffers with no bytes, such as a bare end-of-stream buffer, are
                                // given back to the decoder without producing audio.
                                if (bufferInfo.size <= 0) {
                                    FileAudioTrack.getDecoder(fileAudioTrack).releaseOutputBuffer(outputIndex, false);
                                    codec = FileAudioTrack.getDecoder(fileAudioTrack);
                                } else {
                                    // Limiting the view to offset..offset+size makes get() copy
                                    // exactly size bytes. The position is put back to offset
                                    // afterwards.
                                    ByteBuffer outputBuffer = FileAudioTrack.getDecoder(fileAudioTrack).getOutputBuffer(outputIndex);
                                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                                    // pcmBytes is reused when the size repeats. When bitDepth is 3
                                    // it is replaced, because bytes8ToBytes16 is called with a
                                    // null destination and its return value is taken instead.
                                    if (pcmBytes == null || pcmBytes.length != bufferInfo.size) {
                                        pcmBytes = new byte[bufferInfo.size];
                                    }
                                    outputBuffer.get(pcmBytes);
                                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                                    if (fileAudioTrack.bitDepth == 3) {
                                        pcmBytes = AudioUtil.bytes8ToBytes16(pcmBytes, null);
                                    }
                                    byte[] stereoBytes;
                                    // Resampling runs only when the track rate differs from the
                                    // output rate. Otherwise input with a channelCount other than
                                    // 1 passes through unchanged, and mono is duplicated into both
                                    // channels.
                                    if (fileAudioTrack.sampleRate != ComposeContext.getSampleRate(composeContext)) {
                                        // Created once, on first need, to convert from the track
                                        // rate to the output rate. It is stored on the track and
                                        // reused for every later buffer.
                                        if (fileAudioTrack.resampler == null) {
                                            (fileAudioTrack.resampler = new AudioResampler())
                                                    .create(fileAudioTrack.sampleRate, ComposeContext.getSampleRate(composeContext), 4096);
                                        }
                                        // Stereo is split into left and right mono, and each side
                                        // is resampled on its own, the left with the track's
                                        // resampler and the right with a separate one. Any
                                        // channel count other than 1 or 2 gives null here.
                                        if (fileAudioTrack.channelCount != 1) {
                                            if (fileAudioTrack.channelCount == 2) {
                                                // resampleInput always holds at least 4096 bytes,
                                                // and it is replaced by an exact-size buffer
                                                // whenever a decoded buffer is larger. Example: a
                                                // 6000-byte buffer gives a 6000-byte input and a
                                                // 12000-byte output buffer.
                                                if (resampleInput == null) {
                                                    if (pcmBytes.length <= 4096) {
                                                        resampleInput = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                                    } else {
                                                        resampleInput = ByteBuffer.allocateDirect(pcmBytes.length).order(ByteOrder.nativeOrder());
                                                    }
                                                } else if (pcmBytes.length > 4096) {
                                                    resampleInput = ByteBuffer.allocateDirect(pcmBytes.length).order(ByteOrder.nativeOrder());
                                                }
                                                // The output buffer's capacity is kept at no less
                                                // than twice the input buffer's capacity. Direct
                                                // buffers in native byte order are used for the
                                                // native resampler.
                                                if (resampleOutput == null || resampleOutput.capacity() < resampleInput.capacity() * 2) {
                                                    resampleOutput = ByteBuffer.allocateDirect(resampleInput.capacity() * 2).order(ByteOrder.nativeOrder());
                                                }
                                                // Each mono half holds pcmBytes.length / 2 bytes;
                                                // for example, 4096 stereo bytes give 2048 bytes per
                                                // channel.
                                                if (leftMono == null || leftMono.length != pcmBytes.length / 2) {
                                                    leftMono = new byte[pcmBytes.length / 2];
                                                }
                                                leftMono = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(pcmBytes, true, leftMono);
                                                ((Buffer) resampleInput).clear();
                                                ((Buffer) resampleOutput).clear();
                                                resampleInput.put(leftMono);
                                                // resampleEx returns the number of output bytes.
                                                // When that number is not positive, leftResampled
                                                // keeps its contents from the previous buffer.
                                                int leftLength = fileAudioTrack.resampler.resampleEx(resampleInput, resampleOutput, leftMono.length);
                                                if (leftLength > 0) {
                                                    if (leftResampled == null || leftResampled.length != leftLength) {
                                                        leftResampled = new byte[leftLength];
                                                    }
                                                    ((Buffer) resampleOutput).position(0);
                                                    resampleOutput.get(leftResampled, 0, leftLength);
                                                }
                                                // The right half follows the same steps as the left,
                                                // reusing the same direct buffers after they are
                                                // cleared.
                                                if (rightMono == null || rightMono.length != pcmBytes.length / 2) {
                                                    rightMono = new byte[pcmBytes.length / 2];
                                                }
                                                rightMono = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(pcmBytes, false, rightMono);
                                                ((Buffer) resampleInput).clear();
                                                ((Buffer) resampleOutput).clear();
                                                resampleInput.put(rightMono);
                                                // Created lazily with the same input rate, output
                                                // rate and 4096 argument as the track's left
                                                // resampler.
                                                if (rightResampler == null) {
                                                    (rightResampler = new AudioResampler())
                                                            .create(fileAudioTrack.sampleRate, ComposeContext.getSampleRate(composeContext), 4096);
                                                }
                                                int rightLength = rightResampler.resampleEx(resampleInput, resampleOutput, rightMono.length);
                                                if (rightLength > 0) {
                                                    if (rightLength == leftLength) {
                                                        leftLength = rightLength;
                                                    }
                                                    // The right copy is sized by leftLength, so both
                                                    // channel arrays have the same length when they are
                                                    // merged.
                                                    if (rightResampled == null || rightResampled.length != leftLength) {
                                                        rightResampled = new byte[leftLength];
                                                    }
                                                    ((Buffer) resampleOutput).position(0);
                                                    resampleOutput.get(rightResampled, 0, leftLength);
                                                }
                                                // The merge target is twice the left length, room
                                                // for both resampled channel arrays.
                                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftResampled, rightResampled,
                                                        new byte[leftResampled.length * 2]);
                                            } else {
                                                stereoBytes = null;
                                            }
                                        } else {
                                            // Mono input is resampled whole with the track's
                                            // resampler, then the one channel is passed as both
                                            // sides of the stereo merge.
                                            if (resampleInput == null) {
                                                if (pcmBytes.length <= 4096) {
                                                    resampleInput = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                                } else {
                                                    resampleInput = ByteBuffer.allocateDirect(pcmBytes.length).order(ByteOrder.nativeOrder());
                                                }
                                            } else if (pcmBytes.length > 4096) {
                                                resampleInput = ByteBuffer.allocateDirect(pcmBytes.length).order(ByteOrder.nativeOrder());
                                            }
                                            if (resampleOutput == null || resampleOutput.capacity() < resampleInput.capacity() * 2) {
                                                resampleOutput = ByteBuffer.allocateDirect(resampleInput.capacity() * 2).order(ByteOrder.nativeOrder());
                                            }
                                            ((Buffer) resampleInput).clear();
                                            ((Buffer) resampleOutput).clear();
                                            resampleInput.put(pcmBytes);
                                            int resampledLength = fileAudioTrack.resampler.resampleEx(resampleInput, resampleOutput, pcmBytes.length);
                                            // A result that is not positive leaves stereoBytes
                                            // null for this buffer.
                                            if (resampledLength > 0) {
                                                if (leftResampled == null || leftResampled.length != resampledLength) {
                                                    leftResampled = new byte[resampledLength];
                                                }
                                                ((Buffer) resampleOutput).position(0);
                                                resampleOutput.get(leftResampled, 0, resampledLength);
                                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftResampled, leftResampled,
                                                        new byte[leftResampled.length * 2]);
                                            } else {
                                                stereoBytes = null;
                                            }
                                            leftMono = pcmBytes;
                                        }
                                    } else if (fileAudioTrack.channelCount != 1) {
                                        // With matching rates, any channel count other than 1 is
                                        // passed on as it is.
                                        stereoBytes = pcmBytes;
                                    } else {
                                        // Mono at the output rate is doubled into stereo; for
                                        // example, 2048 mono bytes become 4096 stereo bytes.
                                        stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(pcmBytes, pcmBytes,
                                                new byte[pcmBytes.length * 2]);
                                        leftMono = pcmBytes;
                                    }
                                    // The effect branch runs when any of pitch, speed or volume
                                    // differs from 1.0. Otherwise stereoBytes goes straight to
                                    // framing in the else branch.
                                    if (fileAudioTrack.pitch != 1.0F || fileAudioTrack.speed != 1.0F || fileAudioTrack.volume != 1.0F) {
                                        // The transformer is created once, from the thread's
                                        // track, at the output sample rate and with two
                                        // channels, matching the stereo bytes it receives.
                                        if (track.transformer == null) {
                                            track.transformer = new AudioTransformer(ComposeContext.getSampleRate(composeContext),
                                                    2);
                                        }
                                        // Settings are applied again for every decoded buffer, so
                                        // a change to the track's pitch, speed or volume between
                                        // buffers takes effect on the next one.
                                        fileAudioTrack.transformer.setPitch(fileAudioTrack.pitch);
                                        fileAudioTrack.transformer.setSpeed(fileAudioTrack.speed);
                                        fileAudioTrack.transformer.setVolume(fileAudioTrack.volume);
                                        // After each write the stream is drained in chunks of up
                                        // to 65536 bytes until a read returns 0 or less. Each
                                        // chunk is copied out first, so transformBuffer can be
                                        // reused.
                                        fileAudioTrack.transformer.writeBytesToStream(stereoBytes, stereoBytes.length);
                                        while (true) {
                                            if (transformBuffer == null) {
                                                transformBuffer = new byte[65536];
                                            }
                                            int readBytesFromStream = fileAudioTrack.transformer.readBytesFromStream(transformBuffer,
                                                    transformBuffer.length);
                                            // readChunk lets a stop condition jump past the
                                            // continue below. That ends the drain, releases the
                                            // output buffer and leaves the while loop.
                                            readChunk:
                                            {
                                                if (readBytesFromStream > 0) {
                                                    byte[] transformedBytes = new byte[readBytesFromStream];
                                                    System.arraycopy(transformBuffer, 0, transformedBytes, 0, readBytesFromStream);
                                                    // fillLength is the room left in the pending frame.
                                                    // Example: 1000 bytes pending and a 10000-byte
                                                    // chunk. The first frame takes 3096 bytes, one more
                                                    // full frame takes bytes 3096 to 7191, and the last
                                                    // 2808 bytes become the new pending frame, since
                                                    // 1000 + 10000 = 2 * 4096 + 2808.
                                                    int fillLength = 4096 - pendingLength;
                                                    if (readBytesFromStream >= fillLength) {
                                                        if (frameBuffer == null) {
                                                            frameBuffer = new byte[4096];
                                                        }
                                                        System.arraycopy(transformedBytes, 0, frameBuffer, pendingLength, fillLength);
                                                        int remaining = readBytesFromStream - fillLength;
                                                        int offset = fillLength;
                                                        // Stop conditions are checked before each put, so no
                                                        // frame is queued after cancellation, video
                                                        // completion or a stop.
                                                        if (ComposeContext.getCancelled(composeContext) != null
                                                                && ComposeContext.getCancelled(composeContext).get()
                                                                || ComposeContext.getVideoFinished(composeContext).get()
                                                                || fileAudioTrack.stopped.get()) {
                                                            break readChunk;
                                                        }
                                                        AudioFrameData frameData = new AudioFrameData();
                                                        AudioFrameData.setBytes(frameData, frameBuffer);
                                                        // After this put, frameBuffer is set to null or to a
                                                        // new array on each path below before any further
                                                        // copying into it.
                                                        fileAudioTrack.frameQueue.put(frameData);
                                                        int nextOffset;
                                                        // Whole frames are cut while 4096 or more bytes
                                                        // remain. lastSource holds the chunk so the tail
                                                        // after nextOffset can be copied from it once the
                                                        // loop ends.
                                                        if (remaining >= 4096) {
                                                            frameBuffer = null;
                                                            byte[] lastSource = null;
                                                            nextOffset = 0;
                                                            while (true) {
                                                                if (remaining < 4096) {
                                                                    transformedBytes = lastSource;
                                                                    break;
                                                                }
                                                                frameBuffer = new byte[4096];
                                                                System.arraycopy(transformedBytes, offset, frameBuffer, 0, 4096);
                                                                nextOffset = offset + 4096;
                                                                offset = nextOffset;
                                                                remaining -= 4096;
                                                                if (ComposeContext.getCancelled(composeContext) != null
                                                                        && ComposeContext.getCancelled(composeContext).get()
                                                                        || ComposeContext.getVideoFinished(composeContext).get()) {
                                                                    break;
                                                                }
                                                                AudioFrameData nextFrameData = new AudioFrameData();
                                                                AudioFrameData.setBytes(nextFrameData, frameBuffer);
                                                                fileAudioTrack.frameQueue.put(nextFrameData);
                                                                lastSource = transformedBytes;
                                                            }
                                                        } else if (remaining > 0) {
                                                            nextOffset = offset;
                                                            frameBuffer = null;
                                                        } else {
                                                            frameBuffer = null;
                                                            transformedBytes = null;
                                                            nextOffset = 0;
                                                        }
                                                        // Leftover bytes start a new zero-filled 4096-byte
                                                        // frame, so pendingLength stays below 4096 here.
                                                        if (transformedBytes != null && nextOffset < transformedBytes.length) {
                                                            pendingLength = transformedBytes.length - nextOffset;
                                                            frameBuffer = new byte[4096];
                                                            System.arraycopy(transformedBytes, nextOffset, frameBuffer, 0, pendingLength);
                                                        } else {
                                                            pendingLength = 0;
                                                        }
                                                    } else {
                                                        // A chunk smaller than the room left is appended to
                                                        // the pending frame, and nothing is queued.
                                                        if (frameBuffer == null) {
                                                            frameBuffer = new byte[4096];
                                                        }
                                                        System.arraycopy(transformedBytes, 0, frameBuffer, pendingLength, readBytesFromStream);
                                                        pendingLength += readBytesFromStream;
                                                    }
                                                }
                                                if (readBytesFromStream > 0) {
                                                    continue;
                                                }
                                            }
                                            // The decoder's output buffer is released only after
                                            // the transformer has been drained or a stop was seen.
                                            FileAudioTrack.getDecoder(fileAudioTrack).releaseOutputBuffer(outputIndex, false);
                                            break;
                                        }
                                    } else {
                                        // Same framing as the effect branch, applied directly to
                                        // stereoBytes. Example: with 0 bytes pending, a 5000-byte
                                        // buffer queues one frame and keeps 904 bytes pending.
                                        int fillLength = 4096 - pendingLength;
                                        if (stereoBytes.length >= fillLength) {
                                            if (frameBuffer == null) {
                                                frameBuffer = new byte[4096];
                                            }
                                            int length = stereoBytes.length;
                                            System.arraycopy(stereoBytes, 0, frameBuffer, pendingLength, fillLength);
                                            int remaining = length - fillLength;
                                            int offset = fillLength;
                                            if (ComposeContext.getCancelled(composeContext) != null
                                                    && ComposeContext.getCancelled(composeContext).get()
                                                    || ComposeContext.getVideoFinished(composeContext).get()
                                                    || fileAudioTrack.stopped.get()) {
                                                // This break leaves the drain loop at once.
                                                break;
                                            }
                                            AudioFrameData frameData = new AudioFrameData();
                                            AudioFrameData.setBytes(frameData, frameBuffer);
                                            fileAudioTrack.frameQueue.put(frameData);
                                            int nextOffset;
                                            if (remaining >= 4096) {
                                                frameBuffer = null;
                                                byte[] lastSource = null;
                                                nextOffset = 0;
                                                while (true) {
                                                    if (remaining < 4096) {
                                                        stereoBytes = lastSource;
                                                        break;
                                                    }
                                                    frameBuffer = new byte[4096];
                                                    System.arraycopy(stereoBytes, offset, frameBuffer, 0, 4096);
                                                    nextOffset = offset + 4096;
                                                    offset = nextOffset;
                                                    remaining -= 4096;
                                                    if (ComposeContext.getCancelled(composeContext) != null
                                                            && ComposeContext.getCancelled(composeContext).get()
                                                            || ComposeContext.getVideoFinished(composeContext).get()
                                                            || fileAudioTrack.stopped.get()) {
                                                        break;
                                                    }
                                                    AudioFrameData nextFrameData = new AudioFrameData();
                                                    AudioFrameData.setBytes(nextFrameData, frameBuffer);
                                                    fileAudioTrack.frameQueue.put(nextFrameData);
                                                    lastSource = stereoBytes;
                                                }
                                            } else if (remaining > 0) {
                                                nextOffset = offset;
                                                frameBuffer = null;
                                            } else {
                                                stereoBytes = null;
                                                frameBuffer = null;
                                                nextOffset = 0;
                                            }
                                            if (stereoBytes != null && nextOffset < stereoBytes.length) {
                                                pendingLength = stereoBytes.length - nextOffset;
                                                frameBuffer = new byte[4096];
                                                System.arraycopy(stereoBytes, nextOffset, frameBuffer, 0, pendingLength);
                                            } else {
                                                pendingLength = 0;
                                            }
                                        } else {
                                            if (frameBuffer == null) {
                                                frameBuffer = new byte[4096];
                                            }
                                            System.arraycopy(stereoBytes, 0, frameBuffer, pendingLength, stereoBytes.length);
                                            pendingLength += stereoBytes.length;
                                        }
                                        // Returns the decoded buffer to the decoder once its bytes
                                        // have been framed.
                                        FileAudioTrack.getDecoder(fileAudioTrack).releaseOutputBuffer(outputIndex, false);
                                    }
                                    codec = FileAudioTrack.getDecoder(fileAudioTrack);
                                }
                            }
                        }
                    }
                    // While input continues, the extractor moves to its next sample. On the pass
                    // where input ends, an existing transformer is flushed instead. Because the
                    // loop condition then fails, this happens only once.
                    if (inputEnded == 0) {
                        FileAudioTrack.getExtractor(fileAudioTrack).advance();
                    } else if (fileAudioTrack.transformer != null
                            && (ComposeContext.getCancelled(composeContext) == null
                            || !ComposeContext.getCancelled(composeContext).get())
                            && !ComposeContext.getVideoFinished(composeContext).get() && !fileAudioTrack.stopped.get()) {
                        // End of input: push out what the transformer still holds
                        fileAudioTrack.transformer.flushStream();
                        // The flushed output is read with a single call of up to 65536 bytes and
                        // framed like the chunks above.
                        if (transformBuffer == null) {
                            transformBuffer = new byte[65536];
                        }
                        int readBytesFromStream = fileAudioTrack.transformer.readBytesFromStream(transformBuffer, transformBuffer.length);
                        if (readBytesFromStream > 0) {
                            byte[] flushedBytes = new byte[readBytesFromStream];
                            System.arraycopy(transformBuffer, 0, flushedBytes, 0, readBytesFromStream);
                            // Unlike the main framing, a leftover here is queued as a last frame
                            // instead of being kept pending.
                            int fillLength = 4096 - pendingLength;
                            AudioFrameData frameData;
                            if (readBytesFromStream >= fillLength) {
                                if (frameBuffer == null) {
                                    frameBuffer = new byte[4096];
                                }
                                System.arraycopy(flushedBytes, 0, frameBuffer, pendingLength, fillLength);
                                int remaining = readBytesFromStream - fillLength;
                                int offset = fillLength;
                                if (ComposeContext.getCancelled(composeContext) != null
                                        && ComposeContext.getCancelled(composeContext).get()
                                        || ComposeContext.getVideoFinished(composeContext).get() || fileAudioTrack.stopped.get()) {
                                    // Stopping here exits decodeLoop entirely, so nothing more is
                                    // queued.
                                    break decodeLoop;
                                }
                                AudioFrameData firstFrameData = new AudioFrameData();
                                AudioFrameData.setBytes(firstFrameData, frameBuffer);
                                fileAudioTrack.frameQueue.put(firstFrameData);
                                int nextOffset;
                                if (remaining >= 4096) {
                                    frameBuffer = null;
                                    byte[] lastSource = null;
                                    nextOffset = 0;
                                    while (true) {
                                        if (remaining < 4096) {
                                            flushedBytes = lastSource;
                                            break;
                                        }
                                        frameBuffer = new byte[4096];
                                        System.arraycopy(flushedBytes, offset, frameBuffer, 0, 4096);
                                        nextOffset = offset + 4096;
                                        offset = nextOffset;
                                        remaining -= 4096;
                                        if (ComposeContext.getCancelled(composeContext) != null
                                                && ComposeContext.getCancelled(composeContext).get()
                                                || ComposeContext.getVideoFinished(composeContext).get()) {
                                            break;
                                        }
                                        AudioFrameData nextFrameData = new AudioFrameData();
                                        AudioFrameData.setBytes(nextFrameData, frameBuffer);
                                        fileAudioTrack.frameQueue.put(nextFrameData);
                                        lastSource = flushedBytes;
                                    }
                                } else if (remaining > 0) {
                                    nextOffset = offset;
                                    frameBuffer = null;
                                } else {
                                    frameBuffer = null;
                                    nextOffset = 0;
                                    flushedBytes = null;
                                }
                                // With no leftover, pendingLength becomes 0, and continue re-tests
                                // decodeLoop's condition, which is false now that inputEnded is 1,
                                // so the loop ends.
                                if (flushedBytes == null || nextOffset >= flushedBytes.length) {
                                    pendingLength = 0;
                                    continue;
                                }
                                // The tail becomes a last 4096-byte frame whose bytes after
                                // pendingLength are zero. Example: 2808 leftover bytes leave 1288
                                // zero bytes at the end.
                                pendingLength = flushedBytes.length - nextOffset;
                                frameBuffer = new byte[4096];
                                System.arraycopy(flushedBytes, nextOffset, frameBuffer, 0, pendingLength);
                                if (ComposeContext.getCancelled(composeContext) != null
                                        && ComposeContext.getCancelled(composeContext).get()
                                        || ComposeContext.getVideoFinished(composeContext).get() || fileAudioTrack.stopped.get()) {
                                    break decodeLoop;
                                }
                                frameData = new AudioFrameData();
                                AudioFrameData.setBytes(frameData, frameBuffer);
                            } else {
                                // Short flush output is appended to the pending frame, and that
                                // frame is queued as the last one. The frame is padded with zeros
                                // only if frameBuffer is a newly allocated array.
                                if (frameBuffer == null) {
                                    frameBuffer = new byte[4096];
                                }
                                System.arraycopy(flushedBytes, 0, frameBuffer, pendingLength, readBytesFromStream);
                                pendingLength = readBytesFromStream + pendingLength;
                                if (ComposeContext.getCancelled(composeContext) != null
                                        && ComposeContext.getCancelled(composeContext).get()
                                        || ComposeContext.getVideoFinished(composeContext).get() || fileAudioTrack.stopped.get()) {
                                    break decodeLoop;
                                }
                                frameData = new AudioFrameData();
                                AudioFrameData.setBytes(frameData, frameBuffer);
                            }
                            fileAudioTrack.frameQueue.put(frameData);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the extractor, the decoder, the resampler or an interrupted
                // queue put is printed and recorded in failed, and control then goes to finally.
                e.printStackTrace();
                fileAudioTrack.failed.getAndSet(true);
            } finally {
                // finished is set whichever way the try block ends.
                fileAudioTrack.finished.getAndSet(true);
                // An empty frame marks the end of the track for the consumer
                if (fileAudioTrack.frameQueue.isEmpty()) {
                    try {
                        // The marker's bytes are null, and it is added only when the queue is
                        // empty at this moment. If frames are still queued, no marker is added
                        // here.
                        fileAudioTrack.frameQueue.put(new AudioFrameData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the per-call right resampler is destroyed here; the resampler stored on the
                // track is left in place.
                if (rightResampler != null) {
                    try {
                        rightResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // These steps run after the finally block: offerThread is cleared, threads waiting on
            // the latch are released, and the latch field is reset to null.
            fileAudioTrack.offerThread = null;
            fileAudioTrack.finishLatch.countDown();
            fileAudioTrack.finishLatch = null;
            // onStop mirrors onStart. It fires only when there is no linked video track or that
            // track has finished, and listener exceptions are printed and ignored.
            if (ComposeContext.getStateListener(composeContext) != null
                    && (FileAudioTrack.getVideoTrack(fileAudioTrack) == null
                    || FileAudioTrack.getVideoTrack(fileAudioTrack).finished.get())) {
                try {
                    ComposeContext.getStateListener(composeContext).onStop(fileAudioTrack.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One queued item: bytes is a 4096-byte chunk, or null for the end-of-track marker.
     */
    public class AudioFrameData {
        public MediaCodec.BufferInfo bufferInfo;
        public byte[] bytes;

        /**
         * Private constructor, so instances are created only inside MediaComposer, as processTrack
         * does.
         */
        private AudioFrameData() {}

        /**
         * Static setter that stores the array reference without copying it and returns that same
         * array.
         */
        public static byte[] setBytes(AudioFrameData data, byte[] bytes) {
            data.bytes = bytes;
            return bytes;
        }
    }

}
