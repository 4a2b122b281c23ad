/*
 * Holds the track models a composition is built from, plus public calls that edit those tracks
 * inside a ComposeContext passed in as a plain Object. Each editor first checks that the object is
 * a ComposeContext. It then takes the write lock of the audio or video track list and scans from
 * the end for a track with the matching trackId. It changes that track, releases the lock in
 * finally, and reports whether a match was seen. Exceptions raised during a scan are printed and
 * not rethrown. removeTrack2 and setTrimRange also refuse to act once the context's finished flag
 * is set.
 */
package com.vellatro.mediaeditbase;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音视频合成器
 */
public class MediaComposer {

    /**
     * Stored per track by setVideoScaleType, which only replaces the value when it differs.
     */
    public enum EVideoScaleType {
        EFitCenter,
        EFillCrop,
    }

    /**
     * Shared per-track state: startTime and endTime start at -1, and the four AtomicBoolean flags
     * can be read and set across threads without holding the track-list locks.
     */
    public class BaseTrack {
        public int trackId;
        public long startTime = -1;
        public long endTime = -1;
        public float speed = 1.0f;
        public AtomicBoolean started = new AtomicBoolean(false);
        public AtomicBoolean finished = new AtomicBoolean(false);
        public AtomicBoolean stopped = new AtomicBoolean(false);
        public AtomicBoolean done = new AtomicBoolean(false);
        public CountDownLatch finishLatch;

        private BaseTrack() {}
    }

    public class AudioBaseTrack extends BaseTrack {
        public int sampleRate;
        public int channelCount;
        public int bitDepth;
        public float volume = 1.0f;
        public float pitch = 1.0f;
        public AudioTransformer transformer;
        public AudioFrameOfferThread offerThread;
        public AudioResampler resampler;
        /**
         * With capacity 1 the deque holds at most one pending frame, so a blocking insert waits
         * until the previous frame has been taken.
         */
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(1);

        private AudioBaseTrack() {
            super();
        }
    }

    public class VideoBaseTrack extends BaseTrack {
        public int width;
        public int height;
        public int frameRate;
        public float scaleX;
        public float scaleY;
        public float scaleX2;
        public float scaleY2;
        public float rotation;
        public float alpha;
        public float clipRight;
        public float clipBottom;
        public EVideoScaleType scaleType;
        public RenderFilter filter;
        public VideoFrameOfferThread offerThread;
        /**
         * Each of the two flags here is paired with its own monitor object that threads can
         * synchronize and wait on.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();
        public int layerId;
        public int rotation2;

        private VideoBaseTrack() {
            super();
        }
    }

    // Video track that refers to another video track as its source
    public class ShareSourceVideoTrack extends VideoBaseTrack {
        /**
         * Set back to null by removeTrack2 when the track it points to is removed from the
         * context.
         */
        public VideoBaseTrack sourceTrack;

        public ShareSourceVideoTrack() {
            super();
        }

        public static VideoBaseTrack getSourceTrack(ShareSourceVideoTrack track) {
            return track.sourceTrack;
        }
    }

    /**
     * Audio and video lists are locked one after the other, never together, so a trackId present
     * in both lists is removed from both; found is true if either list had it. updateMaxTimestamps
     * runs after both locks are released, even when nothing matched.
     */
    public final boolean removeTrack2(Object object, int trackId) {
        if (object == null || !(object instanceof ComposeContext)) {
            return false;
        }
        ComposeContext context = (ComposeContext) object;
        if (context.finished.get()) {
            return false;
        }
        boolean found = false;
        context.audioTracksLock.writeLock().lock();
        try {
            // Walking downward and breaking on the first hit removes only the last matching entry,
            // and removing at i never shifts indices still to be visited.
            for (int i = context.audioTracks.size() - 1; i >= 0; i--) {
                AudioBaseTrack track = context.audioTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    context.audioTracks.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.audioTracksLock.writeLock().unlock();
        }

        context.videoTracksLock.writeLock().lock();
        try {
            VideoBaseTrack removedTrack = null;
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack track = context.videoTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    removedTrack = track;
                    context.videoTracks.remove(i);
                    break;
                }
            }

            // Clearing references happens under the same video write lock, so no holder of that
            // lock sees a share track still pointing at the removed track.
            if (removedTrack != null) {
                // drop references from tracks that used the removed one as their source
                for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                    VideoBaseTrack track = context.videoTracks.get(i);
                    if (track != null) {
                        if (track instanceof ShareSourceVideoTrack) {
                            ShareSourceVideoTrack sourceVideoTrack = (ShareSourceVideoTrack) track;
                            if (sourceVideoTrack.sourceTrack == removedTrack) {
                                sourceVideoTrack.sourceTrack = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }
        updateMaxTimestamps(context);
        return found;
    }

    /**
     * Any volume at or below zero, such as 0.0f or -1.0f, returns false without touching a track;
     * unlike removal, a finished context is not checked.
     */
    public final boolean setAudioVolume(Object object, int trackId, float volume) {
        if (object == null || volume <= 0.0f || !(object instanceof ComposeContext)) {
            return false;
        }

        boolean found = false;
        ComposeContext context = (ComposeContext) object;
        context.audioTracksLock.writeLock().lock();
        try {
            for (int i = context.audioTracks.size() - 1; i >= 0; i--) {
                AudioBaseTrack track = context.audioTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    track.volume = volume;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.audioTracksLock.writeLock().unlock();
        }

        return found;
    }

    /**
     * The last two arguments are written into clipRight and clipBottom; the track's scaleX and
     * scaleY fields are left as they were.
     */
    public final boolean setVideoCropRect(Object object, int trackId, float rotation, float alpha,
                                          float scaleX, float scaleY) {
        if (object == null || !(object instanceof ComposeContext)) {
            return false;
        }

        boolean found = false;
        ComposeContext context = (ComposeContext) object;
        context.videoTracksLock.writeLock().lock();
        try {
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack track = context.videoTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    track.rotation = rotation;
                    track.alpha = alpha;
                    track.clipRight = scaleX;
                    track.clipBottom = scaleY;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        return found;
    }

    /**
     * A negative start is clamped to 0 first. With start -200000 and end 400000 the start becomes
     * 0, the length is 400000, below 500000, so false is returned. An end below zero means up to
     * the track's own end, which is resolved per track below.
     */
    public final boolean setTrimRange(Object object, int trackId, long timeStartUs, long timeEndUs) {
        if (object == null || !(object instanceof ComposeContext)) {
            return false;
        }
        if (timeStartUs < 0) {
            timeStartUs = 0;
        }
        // the trimmed range must be at least half a second
        if (timeEndUs >= 0 && timeEndUs - timeStartUs < 500 * 1000) {
            return false;
        }
        boolean result = false;
        ComposeContext context = (ComposeContext) object;
        if (context.finished.get()) {
            return false;
        }
        context.audioTracksLock.writeLock().lock();
        try {
            for (int i = context.audioTracks.size() - 1; i >= 0; i--) {
                AudioBaseTrack track = context.audioTracks.get(i);
                if (track != null && track.trackId == trackId && track instanceof FileAudioTrack) {
                    FileAudioTrack fTrack = (FileAudioTrack) track;
                    // timeEndUs is reassigned here, so the video loop below sees this duration
                    // instead of a negative end and skips its own default.
                    if (timeEndUs < 0) {
                        timeEndUs = fTrack.durationUs;
                    }
                    // The length check uses the end before it is clamped to durationUs, so a
                    // request past the file end passes here and is then cut down.
                    if (timeEndUs - timeStartUs < 500 * 1000) {
                        break;
                    }
                    // result becomes true if either list accepted the range, so a matching audio
                    // track alone is enough for true.
                    result = true;
                    fTrack.startUs = timeStartUs;
                    fTrack.endUs = timeEndUs;
                    if (fTrack.endUs > fTrack.durationUs) {
                        fTrack.endUs = fTrack.durationUs;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.audioTracksLock.writeLock().unlock();
        }
        context.videoTracksLock.writeLock().lock();
        try {
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack track = context.videoTracks.get(i);
                if (track != null && track.trackId == trackId && track instanceof FileVideoTrack) {
                    FileVideoTrack fVideoTrack = (FileVideoTrack) track;
                    if (timeEndUs < 0) {
                        // For video, sampleTimeUs serves as both the default end and the upper
                        // bound for lastPtsUs.
                        timeEndUs = fVideoTrack.sampleTimeUs;
                    }
                    if (timeEndUs - timeStartUs < 500 * 1000) {
                        break;
                    }
                    result = true;
                    // The trimmed window is kept in firstPtsUs and lastPtsUs rather than in the
                    // BaseTrack startTime and endTime fields.
                    fVideoTrack.firstPtsUs = timeStartUs;
                    fVideoTrack.lastPtsUs = timeEndUs;
                    if (fVideoTrack.lastPtsUs > fVideoTrack.sampleTimeUs) {
                        fVideoTrack.lastPtsUs = fVideoTrack.sampleTimeUs;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }
        return result;
    }

    public final boolean setVideoScaleType(Object object, int trackId, EVideoScaleType scaleType) {
        if (object == null || !(object instanceof ComposeContext)) {
            return false;
        }

        boolean found = false;
        ComposeContext context = (ComposeContext) object;
        context.videoTracksLock.writeLock().lock();
        try {
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack track = context.videoTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    // found is still true when the track already had this scale type and nothing
                    // is written.
                    if (track.scaleType != scaleType) {
                        track.scaleType = scaleType;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        return found;
    }

    /**
     * The filter is stored as given with no null check, so passing null clears the track's filter.
     */
    public final boolean setVideoFilter(Object object, int trackId, RenderFilter filter) {
        if (object == null || !(object instanceof ComposeContext)) {
            return false;
        }

        boolean found = false;
        ComposeContext context = (ComposeContext) object;
        context.videoTracksLock.writeLock().lock();
        try {
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack track = context.videoTracks.get(i);
                if (track != null && track.trackId == trackId) {
                    found = true;
                    track.filter = filter;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        return found;
    }
}
