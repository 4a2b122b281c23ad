/*
 * Extends the player it subclasses with a list of MediaTrack records, one per input, so that each
 * setting a caller makes is applied to the player under the track's engineTrackId and also kept on
 * the record. Callers use trackId, which is the record's own hash code, and the tracks list,
 * guarded by trackLock, maps it to the player's id. startProcess replays that list into a
 * MediaComposer created by createComposer, which must run first. A camera track feeds preview
 * frames through a SurfaceTexture and a frame queue, and touch drags and pinches move and resize
 * the touched track. While recordingActive is set, play, stop, pause and removeTrack refuse.
 */
package com.vellatro.mediaeditbase.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.vellatro.mediaeditbase.MediaComposer;
import com.vellatro.mediaeditbase.RenderFilter;
import com.vellatro.mediaeditbase.mediaplayer.MISOMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoPuzzleView extends MISOVideoView {

    // camera has no running preview
    private static final int CAMERA_STATE_NONE = 0x010a;
    // preview started, no frame delivered yet
    private static final int CAMERA_STATE_PREVIEWING = 0x010b;
    // preview frames are arriving
    private static final int CAMERA_STATE_FRAME_AVAILABLE = 0x010c;

    /**
     * Per-track record shared by every input kind. It holds the ids under which the track is known
     * to callers, the player and the composer, plus each setting last applied, so that
     * startProcess can replay them into a new composition. Times default to -1, and insets are
     * fractions of the view size.
     */
    public class MediaTrack {
        /**
         * Id handed back to callers and set from the record's hashCode. findTrack searches by it,
         * and 0 is what add methods return on failure.
         */
        public int trackId;
        /**
         * Id returned by the player this view extends. Every forwarded superclass call uses it,
         * and an add call that returns 0 leaves no record registered.
         */
        public int engineTrackId;
        /**
         * Id from the MediaComposer, assigned only inside startProcess. A share track reads its
         * source's value there, so the value is fresh only if the source sits before the share
         * track in the list.
         */
        public int composerTrackId;
        /**
         * -1 means unset. startProcess forwards a source or target pair only when its start or its
         * end is above 0.
         */
        public long sourceStartTime = -1;
        public long sourceEndTime = -1;
        public long targetStartTime = -1;
        public long targetEndTime = -1;
        /**
         * Insets from each edge, as fractions of the view. A left inset of 0.1 on a 1000 px wide
         * view puts the track's left edge at 100 px in the touch hit test.
         */
        public float insetLeft = 0;
        public float insetTop = 0;
        public float insetRight = 0;
        public float insetBottom = 0;
        /**
         * Neutral defaults. startProcess replays speed for most kinds, and replays pitch and
         * volume only for the mic, record, file and audio input kinds.
         */
        public float speed = 1.0f;
        public float pitch = 1.0f;
        public float volume = 1.0f;
        /**
         * True when the last scale type set was EFillCrop. Any other type is replayed to the
         * player and composer as null.
         */
        public boolean fillCrop;
        /**
         * Clip values stored by setVideoTrackClip and replayed to the composer by startProcess.
         */
        public float clipLeft;
        public float clipTop;
        public float clipRight;
        public float clipBottom;
        /**
         * Composer-side filter from setVideoTrackFilter. The player receives a separate filter
         * argument, which is not kept here.
         */
        public RenderFilter filter;

        /**
         * Private, but the nested subclasses in this view can still reach it, so records are only
         * made inside this class.
         */
        private MediaTrack() {}
    }

    /**
     * Track for a media file. It keeps the path and play mode so startProcess can map the mode to
     * a compose mode.
     */
    public class MediaFileTrack extends MediaTrack {
        public String filePath;
        public MISOMediaPlayer.EPlayMode playMode;
    }

    /**
     * Track that records camera and/or mic straight to outputPath with its own MediaRecorder
     * (startMediaRecord). In finishMediaRecord it is then swapped in the player for a file track
     * playing that output.
     */
    public class MediaRecordTrack extends MediaTrack {
        public String outputPath;
        /**
         * Passed as-is to addSurfaceInputTrack when startMediaRecord adds the camera surface.
         */
        public int sourceType = 1;
        public CameraContext cameraContext;
        public boolean frontCamera;
        /**
         * Set while startMediaRecord's recorder runs, and cleared by finishMediaRecord or a failed
         * start. removeTrack and a second start refuse while it is set.
         */
        public AtomicBoolean recording = new AtomicBoolean(false);
        public int encodedFrames;
        public MediaRecorder recorder;
        public ECameraRecordQuality quality;
    }

    /**
     * Microphone input, at most one per view, held in mMicTrack. AudioRecord is only started by
     * the composer's onStart callback, so frames are read only while composing. recording stays
     * true once that start has happened, until finishMicRecord stops the mic.
     */
    public class MicTrack extends MediaTrack {
        public AudioRecord audioRecord;
        public MediaComposer.AudioFrame audioFrame;
        public AtomicBoolean recording = new AtomicBoolean(false);
        /**
         * Set by finishMicRecord and cleared at each startProcess. While it is set, onDeliverAudio
         * gives the composer 0 bytes.
         */
        public AtomicBoolean stopRequested = new AtomicBoolean(false);
        /**
         * Filled by addMicTrack and passed unchanged to the composer's addAudioInputTrack in
         * startProcess.
         */
        public int channels;
        public int bitsPerSample;
        public int sampleRate;
        public int bitRate;
    }

    /**
     * Second video track that draws from another track's video. unregisterTrack nulls sourceTrack
     * when the source goes, and startProcess then leaves this track out.
     */
    public class ShareSourceVideoTrack extends MediaTrack {
        public MediaTrack sourceTrack;
    }

    /**
     * Audio track fed by the caller's listener. In the composer path, audioFrame is made once and
     * reused to lend the composer's buffer to the listener.
     */
    public class AudioInputTrack extends MediaTrack {
        public int channels;
        public int bitsPerSample;
        public int sampleRate;
        public int bitRate;
        public MISOMediaPlayer.OnAudioInputTrackListener audioListener;
        public MISOMediaPlayer.AudioFrame audioFrame;
        public MediaComposer.AudioFrame composerAudioFrame;
    }

    /**
     * Video track fed from a surface by the caller's listener. composerFrame is one reused object
     * that carries only the timestamp to the composer.
     */
    public class SurfaceInputTrack extends MediaTrack {
        public int width;
        public int height;
        public int frameRate;
        public int rotation;
        public int flags;
        public int scaleMode;
        public boolean mirrored;
        public MISOMediaPlayer.OnSurfaceInputTrackListener surfaceListener;
        public MISOMediaPlayer.VideoFrame startFrame;
        public MediaComposer.VideoFrame composerFrame;
    }

    /**
     * Track fed RGBA frames by the caller's listener. Colour, size, rate and alpha flag are kept
     * so startProcess can recreate it in the composer, and composerFrame is reused for each
     * delivery.
     */
    public class ColorsInputTrack extends MediaTrack {
        public int red;
        public int green;
        public int blue;
        public int alpha;
        public int width;
        public int height;
        public int frameRate;
        public int bitRate;
        public boolean hasAlpha;
        public MISOMediaPlayer.OnColorsInputTrackListener colorsListener;
        public MISOMediaPlayer.VideoFrame startFrame;
        public MISOMediaPlayer.VideoFrame endFrame;
        public MediaComposer.VideoFrame composerFrame;
    }

    /**
     * Track the caller draws on through canvasListener, both in the player and, via startProcess,
     * in the composer.
     */
    public class CanvasInputTrack extends MediaTrack {
        public int width;
        public int height;
        public MISOMediaPlayer.OnCanvasInputTrackListener canvasListener;
    }

    /**
     * The single camera input, held in cameraTrack. Without recordToFile, preview frames are
     * copied into frameQueue during a composition and handed to the composer; with it, a
     * MediaRecorder writes outputPath and the composer later reads that file. state goes NONE,
     * then PREVIEWING after startPreview, then FRAME_AVAILABLE on the first preview callback, and
     * back to NONE on dispose or reset.
     */
    public class CameraTrack extends MediaTrack {
        public boolean recordToFile;
        public boolean frontCamera;
        public int sourceType = 1;
        public ECameraRecordQuality quality;
        public CameraContext cameraContext;
        /**
         * Filled by the preview callback while recording and drained by the composer's
         * onDeliverRGBAFrame. finishCameraRecord puts an empty frame here to end a read that is
         * waiting.
         */
        public LinkedBlockingDeque<MediaComposer.VideoFrame> frameQueue = new LinkedBlockingDeque<MediaComposer.VideoFrame>();
        /**
         * Frames the composer has released. The preview callback reuses them, so a new frame is
         * made only when none is free.
         */
        public LinkedBlockingDeque<MediaComposer.VideoFrame> freeFrameQueue = new LinkedBlockingDeque<MediaComposer.VideoFrame>();
        public int encodedFrames;
        /**
         * The one frame object returned to the player by each onFrameAvailable call. isPlaceHolder
         * is true until preview frames arrive.
         */
        public MISOMediaPlayer.VideoFrame placeholderFrame;
        public MISOMediaPlayer.OnSurfaceInputTrackListener surfaceListener;
        public Camera.PreviewCallback previewCallback;
        public MediaRecorder recorder;
        public String outputPath;
        /**
         * Holds one of the CAMERA_STATE values. startProcess starts a preview for a live camera
         * still in NONE, and skips it if the state stays NONE.
         */
        public AtomicInteger state = new AtomicInteger(CAMERA_STATE_NONE);
        /**
         * True while a MediaRecorder writes the file camera. It also releases onFrameAvailable's
         * wait loop.
         */
        public AtomicBoolean rendering = new AtomicBoolean(false);
        /**
         * Set under frameLock by each preview frame and cleared by the player's onFrameAvailable
         * after it wakes, so the player waits once per frame.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        /**
         * Monitor used by both wait loops and notified by the preview callback. Waits time out
         * after 100 ms, so the flags are checked again even without a notify.
         */
        public Object frameLock = new Object();
        /**
         * Set by dispose and reset and cleared by startCameraPreview. It ends both wait loops at
         * their next check.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Lets onDeliverRGBAFrame set recording only on its first call in each composition;
         * startProcess clears it.
         */
        public AtomicBoolean started = new AtomicBoolean(false);
        public AtomicBoolean recording = new AtomicBoolean(false);
        /**
         * Set by finishCameraRecord for live capture. It stops the preview callback from queueing,
         * ends the composer's wait, and makes released frames be dropped rather than reused.
         */
        public AtomicBoolean stopRequested = new AtomicBoolean(false);
    }

    /**
     * The open camera plus the size, rate and rotation that openCamera chose. These values size
     * the player and composer tracks and the recorder profile.
     */
    public class CameraContext {
        public Camera camera;
        public int displayRotation;
        public int previewWidth;
        public int previewHeight;
        public int previewFrameRate;
    }
    /**
     * Camera currently open, set by openCamera and nulled by closeCamera. setFlashLightMode
     * applies to it.
     */
    public Camera mCamera;
    public enum ECameraFlashLightMode {
        EOff,
        EOn,
        ETorch,
        EAuto,
        ERedEye,
    }
    /**
     * Last requested mode. openCamera applies it again to each camera it opens.
     */
    public ECameraFlashLightMode mFlashLightMode;

    public enum ECameraRecordQuality {
        EQualityLow,
        EQualityNormal,
        EQualityHigh,
    }

    /**
     * Receives touch callbacks with the hit track's trackId, or 0 when the gesture started outside
     * every visual track.
     */
    public OnMediaTrackTouchEventListener mTouchEventListener;

    public interface OnMediaTrackTouchEventListener {
        void onActionDown(int trackId, MotionEvent event);
        void onMove(int trackId, MotionEvent event);
        void onActionUp(int trackId, MotionEvent event);
        void onActionCancel(int trackId, MotionEvent event);
    }

    /**
     * Same callbacks as the composer's listener. startProcess wraps it, so passing null is
     * allowed.
     */
    public interface OnComposerStateListener extends MediaComposer.OnComposerStateListener {
        @Override
        void onStart(int id);

        @Override
        void onStart(String path);

        @Override
        void onProgress(String path, long time, int progress);

        @Override
        void onFinish(String path, long time);

        @Override
        void onInterrupt(String error);

        @Override
        void onStop(int id);
    }

    public MediaComposer mMediaComposer;
    /**
     * Null until createComposer succeeds. While it is null, startProcess and the output parameter
     * setters return false.
     */
    public Object composerHandle;
    /**
     * Set after any event with two pointers and cleared only on ACTION_DOWN. After a pinch,
     * single-finger dragging stays off until the next gesture.
     */
    public boolean isMultiTouch;
    /**
     * Reference point for the jitter check and the drag deltas. It is set on down and advanced
     * only when a drag step is computed.
     */
    public PointF lastTouchPoint;
    /**
     * Pointer positions from the previous event, used as the pinch baseline. They are zeroed on up
     * or cancel.
     */
    public float lastTouchX;
    public float lastTouchY;
    public float lastSecondTouchX;
    public float pointerTwoY;
    /**
     * Last non-empty layout size. Hit tests and drag deltas use it, and startCameraPreview refuses
     * until both values are positive.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Ordered list in which later entries are on top for hit testing. startProcess adds the tracks
     * to the composer in this order.
     */
    public ArrayList<MediaTrack> tracks;
    /**
     * The read lock covers lookups and snapshots; the write lock covers add, remove and reorder.
     */
    public ReentrantReadWriteLock trackLock;
    /**
     * Touch handling stays off until setTrackTouchEnable(true) is called.
     */
    public boolean trackTouchEnableInternal;
    public CameraTrack cameraTrack;
    /**
     * Raised by file and media recording. It makes play, stop, pause, removeTrack and new
     * recordings refuse.
     */
    public AtomicBoolean recordingActive = new AtomicBoolean(false);
    /**
     * Kept so that startProcess can give the composer the same background colour as the player.
     */
    public float backgroundRed;
    public float backgroundGreen;
    public float backgroundBlue;
    public float backgroundAlpha;
    public MicTrack mMicTrack;
    /**
     * Reused for every hit test, so a touch allocates no rectangle.
     */
    public RectF hitRect;
    /**
     * Track chosen on ACTION_DOWN. Moves act on it, and up or cancel report it and clear it.
     */
    public MediaTrack touchedTrack;
    /**
     * Caller's listener. The internal bridge reads it on each callback, so replacing it needs no
     * new bridge.
     */
    public MISOMediaPlayer.OnPlayStateListener mPlayStateListener;
    public View.OnAttachStateChangeListener mAttachStateChangeListener;
    public final String[] cameraPermissions = {"android.permission.CAMERA"};
    public final String[] audioPermissions = {"android.permission.RECORD_AUDIO"};

    /**
     * Both constructors build the same state and then call init to register the detach handler.
     */
    public VideoPuzzleView(Context context) {
        super(context);

        mMediaComposer = new MediaComposer();
        recordingActive = new AtomicBoolean(false);
        tracks = new ArrayList<MediaTrack>();
        trackLock = new ReentrantReadWriteLock();
        lastTouchPoint = new PointF();
        hitRect = new RectF();
        this.init();
    }

    public VideoPuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMediaComposer = new MediaComposer();
        recordingActive = new AtomicBoolean(false);
        tracks = new ArrayList<MediaTrack>();
        trackLock = new ReentrantReadWriteLock();
        lastTouchPoint = new PointF();
        hitRect = new RectF();
        this.init();
    }

    /**
     * Registers a detach handler that frees the mic, releases the player and disposes the camera,
     * in that order. It then unregisters itself, so it runs at most once.
     */
    private void init() {
        addOnAttachStateChangeListener(mAttachStateChangeListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Each step skips its part while that input is recording: releaseMicTrack leaves a
                // recording mic alone, and disposeCameraTrack leaves a recording camera alone.
                VideoPuzzleView.this.releaseMicTrack();
                VideoPuzzleView.this.release();
                VideoPuzzleView.this.disposeCameraTrack();
                VideoPuzzleView.this.removeOnAttachStateChangeListener(VideoPuzzleView.this.mAttachStateChangeListener);
            }
        });
    }

    /**
     * Releases the AudioRecord and removes the mic record from the list. This happens only when a
     * mic track exists and is not recording; otherwise the method does nothing.
     */
    public final void releaseMicTrack() {
        MicTrack micTrack = this.mMicTrack;
        if(micTrack != null && !micTrack.recording.get()) {
            if(this.mMicTrack != null && !this.mMicTrack.recording.get()) {
                AudioRecord audioRecord = this.mMicTrack.audioRecord;
                if(audioRecord != null) {
                    try {
                        audioRecord.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Nulled in finally, so a release that throws still leaves no handle
                        // behind.
                        this.mMicTrack.audioRecord = null;
                    }
                }
            }

            // The record is removed even when its AudioRecord was already null.
            this.unregisterTrack(this.mMicTrack.trackId);
            this.mMicTrack = null;
        }
    }

    /**
     * Does nothing while a recording runs. Otherwise the camera track is reset first, so its
     * surface track is removed and the camera closed before the player stops.
     */
    private void stopInternal() {
        if (recordingActive.get()) {
            return;
        }

        resetCameraTrack();

        super.stop();
    }

    private String getComposerErrorInternal() {
        return mMediaComposer.getError(composerHandle);
    }

    private void setIsClearScreenAfterPlayEndInternal(boolean isClearScreenAfterPlayEnd) {
        super.setIsClearScreenAfterPlayEnd(isClearScreenAfterPlayEnd);
    }

    private void setIsDrawBackgroundColorInternal(boolean isDrawBackgroundColor) {
        super.setIsDrawBackgroundColor(isDrawBackgroundColor);
    }

    private void setOnMediaTrackTouchEventListenerInternal (OnMediaTrackTouchEventListener mediaTrackTouchEventListener) {
        mTouchEventListener = mediaTrackTouchEventListener;
    }

    /**
     * Installs one bridge listener on the player that forwards to whatever mPlayStateListener
     * holds at call time. A null listener clears the player's listener. A non-null one, when the
     * player already has a listener, only swaps mPlayStateListener and returns.
     */
    private void setPlayStateListenerInternal(MISOMediaPlayer.OnPlayStateListener listener) {
        mPlayStateListener = listener;
        MISOMediaPlayer.OnPlayStateListener internalListener = null;
        if (listener != null) {
            if (super.getPlayStateListener() != null) {
                return;
            }

            internalListener = new MISOMediaPlayer.OnPlayStateListener() {

                @Override
                public void onPlayStart() {
                    // Read once into a local, so the null check and the call see the same listener
                    // even if it is replaced meanwhile.
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onPlayStart();
                }

                @Override
                public void onPlayPaused() {
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onPlayPaused();
                }

                @Override
                public void onPlayResumed() {
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onPlayResumed();
                }

                @Override
                public void onPlaying(long position, long duration) {
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onPlaying(position, duration);
                }

                @Override
                public void onInterrupt(Exception e) {
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onInterrupt(e);
                }

                // The player reports its own engine id. The id is mapped back to the caller's
                // trackId under the read lock, and the event is dropped when no record matches.
                @Override
                public void onPlayFinished(int engineTrackId) {
                    if (mPlayStateListener == null) return;
                    VideoPuzzleView.this.trackLock.readLock().lock();
                    MediaTrack finishedTrack = null;

                    try {
                        Iterator<MediaTrack> iterator = tracks.iterator();

                        while(iterator.hasNext()) {
                            MediaTrack track = iterator.next();
                            if(track != null && track.engineTrackId == engineTrackId) {
                                finishedTrack = track;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishedTrack = null;
                    } finally {
                        VideoPuzzleView.this.trackLock.readLock().unlock();
                    }

                    if(finishedTrack == null) {
                        return;
                    }

                    mPlayStateListener.onPlayFinished(finishedTrack.trackId);
                }

                @Override
                public void onPlayFinished() {
                    MISOMediaPlayer.OnPlayStateListener stateListener = mPlayStateListener;
                    if (stateListener == null) return;
                    stateListener.onPlayFinished();
                }
            };
        }

        super.setPlayStateListener(internalListener);
    }

    private void setShouldClearWithBackgroundColorInternal(boolean isClearScreenWithBackgroundColor) {
        super.setIsClearScreenWithBackgroundColor(isClearScreenWithBackgroundColor);
    }

    private void setTrackTouchEnableInternal(boolean trackTouchEnableInternal) {
        this.trackTouchEnableInternal = trackTouchEnableInternal;
    }

    public void setOnMediaTrackTouchEventListener (OnMediaTrackTouchEventListener mediaTrackTouchEventListener) {
        setOnMediaTrackTouchEventListenerInternal(mediaTrackTouchEventListener);
    }

    @Override
    public void setPlayStateListener(MISOMediaPlayer.OnPlayStateListener playStateListener) {
        setPlayStateListenerInternal(playStateListener);
    }

    @Override
    public void setIsClearScreenAfterPlayEnd(boolean isClearScreenAfterPlayEnd) {
        setIsClearScreenAfterPlayEndInternal(isClearScreenAfterPlayEnd);
    }

    @Override
    public void setIsClearScreenWithBackgroundColor(boolean isClearScreenWithBackgroundColor) {
        setShouldClearWithBackgroundColorInternal(isClearScreenWithBackgroundColor);
    }

    @Override
    public void setIsDrawBackgroundColor(boolean isDrawBackgroundColor) {
        setIsDrawBackgroundColorInternal(isDrawBackgroundColor);
    }

    @Override
    public boolean removeTrack(int trackId) {
        if(!this.recordingActive.get()) {
            MediaTrack track = this.findTrack(trackId);
            if(track != null) {
                if(track instanceof CameraTrack) {
                    CameraTrack camera = (CameraTrack)track;
                    if(camera.recordToFile && camera.recording.get()) {
                        return false;
                    }
                } else if(track instanceof MediaRecordTrack && ((MediaRecordTrack)track).recording.get()) {
                    return false;
                }

                this.unregisterTrack(trackId);
                return super.removeTrack(track.engineTrackId);
            }
        }

        return false;
    }

    public void setTrackTouchEnable(boolean enable) {
        setTrackTouchEnableInternal(enable);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if(width > 0 && height > 0) {
            this.viewWidth = width;
            this.viewHeight = height;
        }
    }

    /**
     * Consumes every event while track touch and the view are both enabled. Down picks the topmost
     * visual track; a move drags it with one finger or scales it with two; up or cancel report the
     * end. After each event the pointer positions are saved as the next pinch baseline.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(this.trackTouchEnableInternal && this.isEnabled()) {
            // Keeps only the action kind and drops the pointer index bits.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if(action == MotionEvent.ACTION_DOWN) {
                this.isMultiTouch = false;
                this.lastTouchPoint.x = event.getX();
                this.lastTouchPoint.y = event.getY();
                this.trackLock.readLock().lock();
                MediaTrack hitTrack = null;

                try {
                    // topmost visual track under the touch point
                    for(int index = this.tracks.size() - 1; index >= 0; --index) {
                        MediaTrack track = this.tracks.get(index);
                        // Mic and audio input tracks have no picture, so they are never hit.
                        if(track != null && !(track instanceof MicTrack) && !(track instanceof AudioInputTrack)) {
                            // Example: a 1000x500 view with insets 0.1, 0.2, 0.3, 0.4 gives a rect
                            // with left 100, top 100, right 700, bottom 300.
                            this.hitRect.left = this.viewWidth * track.insetLeft;
                            this.hitRect.top = this.viewHeight * track.insetTop;
                            this.hitRect.right = this.viewWidth * (1.0F - track.insetRight);
                            this.hitRect.bottom = this.viewHeight * (1.0F - track.insetBottom);
                            if(this.hitRect.contains(event.getX(), event.getY())) {
                                hitTrack = track;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hitTrack = null;
                } finally {
                    this.trackLock.readLock().unlock();
                }

                OnMediaTrackTouchEventListener listener = this.mTouchEventListener;
                // Id 0 tells the listener that the touch hit no track.
                if(hitTrack == null) {
                    if(listener != null) {
                        listener.onActionDown(0, event);
                    }
                } else if(listener != null) {
                    listener.onActionDown(hitTrack.trackId, event);
                }

                this.touchedTrack = hitTrack;
            } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Lets the parent intercept again, undoing the claim made once a move passed the
                // jitter threshold.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                this.lastTouchX = 0.0F;
                this.lastTouchY = 0.0F;
                this.lastSecondTouchX = 0.0F;
                this.pointerTwoY = 0.0F;
                MediaTrack releasedTrack = this.touchedTrack;
                this.touchedTrack = null;
                OnMediaTrackTouchEventListener listener = this.mTouchEventListener;
                if(listener != null) {
                    int releasedTrackId = releasedTrack == null ? 0 : releasedTrack.trackId;
                    if(action == MotionEvent.ACTION_UP) {
                        listener.onActionUp(releasedTrackId, event);
                    } else {
                        listener.onActionCancel(releasedTrackId, event);
                    }
                }
            } else if(action == MotionEvent.ACTION_MOVE) {
                // ignore jitter below 3 pixels
                if(!(Math.abs((int)(event.getX() - this.lastTouchPoint.x)) < 3.0F) || !(Math.abs((int)(event.getY() - this.lastTouchPoint.y)) < 3.0F)) {
                    // Claims the gesture so that a scrolling parent does not take it while a track
                    // is being moved.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    MediaTrack movingTrack = this.touchedTrack;
                    if(movingTrack != null) {
                        OnMediaTrackTouchEventListener listener = this.mTouchEventListener;
                        if(listener != null) {
                            // The listener hears every move past the threshold, before the view
                            // changes the track.
                            listener.onMove(movingTrack.trackId, event);
                        }

                        // With two pointers the gesture is a pinch. The ratio of the current
                        // pointer distance to the distance saved from the previous event scales
                        // the track, so the scale compounds from event to event.
                        if(event.getPointerCount() > 1) {
                            float startX0 = this.lastTouchX;
                            float startY0 = this.lastTouchY;
                            float startX1 = this.lastSecondTouchX;
                            float startY1 = this.pointerTwoY;
                            float x0 = event.getX(0);
                            float y0 = event.getY(0);
                            float x1 = event.getX(1);
                            float y1 = event.getY(1);
                            float startDx = startX0 - startX1;
                            float startDy = startY0 - startY1;
                            float startDistance = (float)Math.sqrt(Math.abs(startDx * startDx + startDy * startDy));
                            float dx = x0 - x1;
                            float dy = y0 - y1;
                            // Example: pointers 100 px apart at the last event and 120 px apart
                            // now give a scale of 1.2.
                            float scale = (float)Math.sqrt(Math.abs(dx * dx + dy * dy)) / startDistance;
                            // Steps outside 0.5 to 5 are dropped. A zero baseline distance gives
                            // an infinite or NaN scale, which this check also rejects.
                            if(scale >= 0.5F && scale <= 5.0F) {
                                MediaTrack track = this.touchedTrack;
                                float left = track.insetLeft;
                                float top = track.insetTop;
                                float right = track.insetRight;
                                float bottom = track.insetBottom;
                                float rightEdge = 1.0F - right;
                                // Centre in fractions. With left 0.2 and right inset 0.2, the
                                // right edge is 0.8 and centerX is 0.5.
                                float centerX = (rightEdge - left) / 2.0F + left;
                                float bottomEdge = 1.0F - bottom;
                                float centerY = (bottomEdge - top) / 2.0F + top;
                                // scale the track rectangle around its center
                                float newLeft = (left - centerX) * scale + centerX;
                                float newTop = (top - centerY) * scale + centerY;
                                // Right and bottom are turned back into insets from the far edge.
                                // Example: left 0.2, right edge 0.8, centre 0.5 and scale 1.5 give
                                // newLeft 0.05 and newRight 1 - 0.95 = 0.05.
                                float newRight = 1.0F - ((rightEdge - centerX) * scale + centerX);
                                float newBottom = 1.0F - ((bottomEdge - centerY) * scale + centerY);
                                // Each inset is clamped at 0, so a growing track stops at the view
                                // edge on that side while the other sides keep moving.
                                if(newLeft < 0.0F) {
                                    newLeft = 0.0F;
                                }

                                if(newTop < 0.0F) {
                                    newTop = 0.0F;
                                }

                                if(newRight < 0.0F) {
                                    newRight = 0.0F;
                                }

                                if(newBottom < 0.0F) {
                                    newBottom = 0.0F;
                                }

                                // The new rectangle is applied only when left stays before right
                                // and top before bottom, with positive width and height; otherwise
                                // this step is dropped.
                                if(!(1.0 - newRight < newLeft)) {
                                    float newBottomEdge = 1.0F - newBottom;
                                    if(!(newBottomEdge < newTop) && !(1.0F - newRight - newLeft <= 0.0F) && !(newBottomEdge - newTop <= 0.0F)) {
                                        // Goes through this class's setVideoTrackOffset, which
                                        // stores the insets on the record and forwards them to the
                                        // player.
                                        this.setVideoTrackOffset(this.touchedTrack.trackId, newLeft, newTop, newRight, newBottom);
                                    }
                                }
                            }
                        } else if(!this.isMultiTouch) {
                            // Single-finger drag, only if this gesture has never had two pointers.
                            // The delta is taken from the last point, and then the point advances,
                            // so consecutive steps add up.
                            float dx = event.getX() - this.lastTouchPoint.x;
                            float dy = event.getY() - this.lastTouchPoint.y;
                            this.lastTouchPoint.x = event.getX();
                            this.lastTouchPoint.y = event.getY();
                            // Converted to view fractions. A 50 px move on a 1000 px wide view
                            // adds 0.05 to the left inset and takes 0.05 from the right, so the
                            // width stays the same.
                            float offsetX = dx / this.viewWidth;
                            float offsetY = dy / this.viewHeight;
                            MediaTrack track = this.touchedTrack;
                            float newLeft = track.insetLeft + offsetX;
                            float newTop = track.insetTop + offsetY;
                            float newRight = track.insetRight - offsetX;
                            float newBottom = track.insetBottom - offsetY;
                            // A step that would push any edge past the view is dropped whole, so
                            // the track stops at the border instead of shrinking.
                            if(!(newLeft < 0.0F) && !(newTop < 0.0F) && !(newRight < 0.0F) && !(newBottom < 0.0F)) {
                                this.setVideoTrackOffset(track.trackId, newLeft, newTop, newRight, newBottom);
                            }
                        }
                    }
                }
            }

            // Saved after every handled event, so a pinch compares each move with the event just
            // before it.
            if(event.getPointerCount() > 1) {
                this.isMultiTouch = true;
                this.lastTouchX = event.getX(0);
                this.lastTouchY = event.getY(0);
                this.lastSecondTouchX = event.getX(1);
                this.pointerTwoY = event.getY(1);
            } else {
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                this.lastSecondTouchX = 0.0F;
                this.pointerTwoY = 0.0F;
            }

            // Returning true, including for ACTION_DOWN, is what makes Android send the rest of
            // the gesture to this view.
            handled = true;
        }

        return handled;
    }

    /**
     * Builds a composition from the current tracks and starts it. It needs a handle from
     * createComposer, at least one track, and no composition already running on that handle;
     * otherwise it returns false. Each track is added by kind with a bridge listener, its stored
     * settings are replayed, and composerStateListener receives the composer's callbacks. The
     * result is the composer's start result.
     */
    public boolean startProcess(String outputPath, AtomicBoolean abortFlag, final OnComposerStateListener composerStateListener) {
        if(this.composerHandle != null) {
            this.trackLock.readLock().lock();
            // Copied under the read lock so that the longer composer setup below runs without
            // holding it. The copy stays null for an empty list.
            ArrayList<MediaTrack> snapshot = null;

            try {
                Iterator<MediaTrack> iterator = this.tracks.iterator();

                while(iterator.hasNext()) {
                    MediaTrack track = iterator.next();
                    if(snapshot == null) {
                        snapshot = new ArrayList<MediaTrack>();
                    }

                    snapshot.add(track);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.trackLock.readLock().unlock();
            }

            if(snapshot != null && snapshot.size() > 0 && !this.mMediaComposer.isComposing(this.composerHandle)) {
                CameraTrack camera = this.cameraTrack;
                // A live camera with no preview yet gets one started, so it has a CameraContext to
                // size its composer track. If that start fails, the state stays NONE and the loop
                // below skips the camera.
                if(camera != null && !camera.recordToFile && camera.state.get() == CAMERA_STATE_NONE) {
                    this.stopInternal();
                    this.startCameraPreview(true);
                }

                // Clears tracks left from an earlier run on the same handle, so composer ids are
                // issued fresh.
                this.mMediaComposer.removeAllTracks(this.composerHandle);

                for(MediaTrack track : snapshot) {
                    if(track instanceof CameraTrack) {
                        final CameraTrack cameraInput = (CameraTrack)track;
                        // Reset on each run, so the first composer read turns recording on again
                        // and an earlier finish no longer blocks reads.
                        cameraInput.started.getAndSet(false);
                        cameraInput.stopRequested.getAndSet(false);
                        // A file-recording camera joins as a media file of its last output. If it
                        // has no output yet, it is left out.
                        if(cameraInput.recordToFile) {
                            String recordedFile = cameraInput.outputPath;
                            if(recordedFile == null) {
                                continue;
                            }

                            cameraInput.composerTrackId = this.mMediaComposer.addMediaFileTrack(this.composerHandle, recordedFile, MediaComposer.EComposeMode.EComposeDefault);
                        } else {
                            // A live camera that never reached preview has no context to size the
                            // track, so it is skipped.
                            if(cameraInput.state.get() == CAMERA_STATE_NONE) {
                                continue;
                            }

                            CameraContext context = cameraInput.cameraContext;
                            int width = context.previewWidth;
                            int height = context.previewHeight;
                            // The live camera joins as a colors input track sized from the
                            // preview. Its RGBA callback returns frames queued by the preview
                            // callback, and released frames go back to the free queue.
                            cameraInput.composerTrackId = this.mMediaComposer.addColorsInputTrack(this.composerHandle, width, height, width, height, context.previewFrameRate, cameraInput.encodedFrames, cameraInput.sourceType, context.displayRotation, cameraInput.frontCamera, new MediaComposer.OnColorsInputTrackListener() {
                                @Override
                                public MediaComposer.VideoFrame onDeliverRGBAFrame() {
                                    // The first read of a run marks the camera as recording, and
                                    // that is when the preview callback starts queueing frames.
                                    if(!cameraInput.started.getAndSet(true)) {
                                        cameraInput.recording.getAndSet(true);
                                    }

                                    // wait for the preview callback to queue a camera frame
                                    MediaComposer.VideoFrame frame = cameraInput.frameQueue.poll();
                                    // Waits in 100 ms steps until a frame arrives or the track is
                                    // cancelled or stop is requested, and then returns what poll
                                    // gave, which can be null.
                                    while(frame == null && !cameraInput.cancelled.get() && !cameraInput.stopRequested.get()) {
                                        synchronized(cameraInput.frameLock) {
                                            try {
                                                cameraInput.frameLock.wait(100L);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        frame = cameraInput.frameQueue.poll();
                                    }

                                    return frame;
                                }

                                @Override
                                public void freeYUVPlaneFrame(MediaComposer.VideoFrame frame) {
                                    // After a stop request, released frames are dropped, so the
                                    // free queue is not refilled for a finished run.
                                    if(frame != null && !cameraInput.stopRequested.get()) {
                                        cameraInput.freeFrameQueue.offer(frame);
                                    }
                                }
                            });
                        }

                        // The offset, clip, filter and scale settings used in the player are
                        // repeated here so the output matches the preview.
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, cameraInput.composerTrackId, cameraInput.insetLeft, cameraInput.insetTop, cameraInput.insetRight, cameraInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, cameraInput.composerTrackId, cameraInput.clipLeft, cameraInput.clipTop, cameraInput.clipRight, cameraInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, cameraInput.composerTrackId, cameraInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, cameraInput.composerTrackId, cameraInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof MicTrack) {
                        final MicTrack micInput = (MicTrack)track;
                        // Cleared so that an earlier finishMicRecord does not silence this run.
                        micInput.stopRequested.getAndSet(false);
                        micInput.composerTrackId = this.mMediaComposer.addAudioInputTrack(this.composerHandle, micInput.channels, micInput.bitsPerSample, micInput.sampleRate, micInput.bitRate, new MediaComposer.OnAudioInputTrackListener() {
                            @Override
                            public void onInterrupt() {
                            }

                            @Override
                            public void onStop() {
                            }

                            @Override
                            public void onStart() {
                                // getAndSet lets startRecording run once even if onStart fires
                                // again. recording then stays true until finishMicRecord.
                                if(micInput.audioRecord != null && !micInput.recording.getAndSet(true)) {
                                    micInput.audioRecord.startRecording();
                                }
                            }

                            @Override
                            public void onEnd() {
                                micInput.audioFrame = null;
                            }

                            @Override
                            public void onDeliverAudio(MediaComposer.AudioFrame frame) {
                                // Reads straight into the composer's buffer. AudioRecord.read
                                // returns a byte count or a negative error code, and either is
                                // passed through as deliveredBytes.
                                micInput.audioFrame = frame;
                                // After a stop request, or with no recorder, 0 bytes are reported
                                // and no read is made.
                                if(micInput.stopRequested.get() || micInput.audioRecord == null) {
                                    frame.deliveredBytes = 0;
                                } else {
                                    frame.deliveredBytes = micInput.audioRecord.read(frame.byteBuffer, frame.byteBuffer.capacity());
                                }
                            }
                        });
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, micInput.composerTrackId, micInput.speed);
                        this.mMediaComposer.setAudioTrackPitch(this.composerHandle, micInput.composerTrackId, micInput.pitch);
                        this.mMediaComposer.setAudioTrackVolume(this.composerHandle, micInput.composerTrackId, micInput.volume);
                    } else if(track instanceof MediaRecordTrack) {
                        MediaRecordTrack recordInput = (MediaRecordTrack)track;
                        // Left out until a recording has produced an output path.
                        String recordedFile = recordInput.outputPath;
                        if(recordedFile == null) {
                            continue;
                        }

                        recordInput.composerTrackId = this.mMediaComposer.addMediaFileTrack(this.composerHandle, recordedFile, MediaComposer.EComposeMode.EComposeDefault);
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, recordInput.composerTrackId, recordInput.speed);
                        this.mMediaComposer.setAudioTrackPitch(this.composerHandle, recordInput.composerTrackId, recordInput.pitch);
                        this.mMediaComposer.setAudioTrackVolume(this.composerHandle, recordInput.composerTrackId, recordInput.volume);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, recordInput.composerTrackId, recordInput.insetLeft, recordInput.insetTop, recordInput.insetRight, recordInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, recordInput.composerTrackId, recordInput.clipLeft, recordInput.clipTop, recordInput.clipRight, recordInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, recordInput.composerTrackId, recordInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, recordInput.composerTrackId, recordInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof MediaFileTrack) {
                        MediaFileTrack fileInput = (MediaFileTrack)track;
                        // Maps the player's play mode to the composer mode of the same kind. Any
                        // other value, including null, is passed as null.
                        MISOMediaPlayer.EPlayMode playMode = fileInput.playMode;
                        MediaComposer.EComposeMode composeMode;
                        if(playMode == MISOMediaPlayer.EPlayMode.EPlayDefault) {
                            composeMode = MediaComposer.EComposeMode.EComposeDefault;
                        } else if(playMode == MISOMediaPlayer.EPlayMode.EPlayOnyAudio) {
                            composeMode = MediaComposer.EComposeMode.EComposeOnyAudio;
                        } else if(playMode == MISOMediaPlayer.EPlayMode.EPlayOnyVideo) {
                            composeMode = MediaComposer.EComposeMode.EComposeOnyVideo;
                        } else {
                            composeMode = null;
                        }

                        fileInput.composerTrackId = this.mMediaComposer.addMediaFileTrack(this.composerHandle, fileInput.filePath, composeMode);
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, fileInput.composerTrackId, fileInput.speed);
                        this.mMediaComposer.setAudioTrackPitch(this.composerHandle, fileInput.composerTrackId, fileInput.pitch);
                        this.mMediaComposer.setAudioTrackVolume(this.composerHandle, fileInput.composerTrackId, fileInput.volume);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, fileInput.composerTrackId, fileInput.insetLeft, fileInput.insetTop, fileInput.insetRight, fileInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, fileInput.composerTrackId, fileInput.clipLeft, fileInput.clipTop, fileInput.clipRight, fileInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, fileInput.composerTrackId, fileInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, fileInput.composerTrackId, fileInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof SurfaceInputTrack) {
                        final SurfaceInputTrack surfaceInput = (SurfaceInputTrack)track;
                        surfaceInput.composerTrackId = this.mMediaComposer.addSurfaceInputTrack(this.composerHandle, surfaceInput.width, surfaceInput.height, surfaceInput.frameRate, surfaceInput.rotation, surfaceInput.flags, surfaceInput.scaleMode, surfaceInput.mirrored, new MediaComposer.OnSurfaceInputTrackListener() {
                            @Override
                            public void onStart(int id) {
                                if(surfaceInput.surfaceListener != null) {
                                    surfaceInput.surfaceListener.onStart(id);
                                }
                            }

                            // Asks the caller's surface listener for a frame and passes only its
                            // timestamp to the composer, in one reused frame object.
                            @Override
                            public MediaComposer.VideoFrame onFrameAvailable(int id) {
                                if(surfaceInput.surfaceListener == null) {
                                    return null;
                                }

                                // The caller's frame is kept in startFrame. A null from the caller
                                // means there is no frame now.
                                MISOMediaPlayer.VideoFrame frame = surfaceInput.surfaceListener.onFrameAvailable(id);
                                surfaceInput.startFrame = frame;
                                if(frame == null) {
                                    return null;
                                }

                                // Created once and reused for every frame of this track.
                                if(surfaceInput.composerFrame == null) {
                                    surfaceInput.composerFrame = new MediaComposer.VideoFrame();
                                }

                                surfaceInput.composerFrame.presentationTimeUS = frame.presentationTimeUS;
                                return surfaceInput.composerFrame;
                            }

                            @Override
                            public void onFrameConsumed(int id) {
                                if(surfaceInput.surfaceListener != null) {
                                    surfaceInput.surfaceListener.onFrameConsumed(id);
                                }
                            }

                            @Override
                            public void onInterrupt(int id) {
                                if(surfaceInput.surfaceListener != null) {
                                    surfaceInput.surfaceListener.onInterrupt(id);
                                }
                            }

                            @Override
                            public void onStop(int id) {
                                // Dropped on stop so the last caller frame is not kept.
                                surfaceInput.startFrame = null;
                                if(surfaceInput.surfaceListener != null) {
                                    surfaceInput.surfaceListener.onStop(id);
                                }
                            }
                        });
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, surfaceInput.composerTrackId, surfaceInput.speed);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, surfaceInput.composerTrackId, surfaceInput.insetLeft, surfaceInput.insetTop, surfaceInput.insetRight, surfaceInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, surfaceInput.composerTrackId, surfaceInput.clipLeft, surfaceInput.clipTop, surfaceInput.clipRight, surfaceInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, surfaceInput.composerTrackId, surfaceInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, surfaceInput.composerTrackId, surfaceInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof ColorsInputTrack) {
                        final ColorsInputTrack colorsInput = (ColorsInputTrack)track;
                        colorsInput.composerTrackId = this.mMediaComposer.addColorsInputTrack(this.composerHandle, colorsInput.red, colorsInput.green, colorsInput.blue, colorsInput.alpha, colorsInput.width, colorsInput.height, colorsInput.frameRate, colorsInput.bitRate, colorsInput.hasAlpha, new MediaComposer.OnColorsInputTrackListener() {
                            // Works like the surface case: the caller's RGBA frame supplies only
                            // the timestamp of a reused composer frame.
                            @Override
                            public MediaComposer.VideoFrame onDeliverRGBAFrame() {
                                if(colorsInput.colorsListener == null) {
                                    return null;
                                }

                                MISOMediaPlayer.VideoFrame frame = colorsInput.colorsListener.onDeliverRGBAFrame();
                                colorsInput.startFrame = frame;
                                if(frame == null) {
                                    return null;
                                }

                                if(colorsInput.composerFrame == null) {
                                    colorsInput.composerFrame = new MediaComposer.VideoFrame();
                                }

                                colorsInput.composerFrame.presentationTimeUS = frame.presentationTimeUS;
                                return colorsInput.composerFrame;
                            }

                            @Override
                            public void freeYUVPlaneFrame(MediaComposer.VideoFrame frame) {
                            }
                        });
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, colorsInput.composerTrackId, colorsInput.speed);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, colorsInput.composerTrackId, colorsInput.insetLeft, colorsInput.insetTop, colorsInput.insetRight, colorsInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, colorsInput.composerTrackId, colorsInput.clipLeft, colorsInput.clipTop, colorsInput.clipRight, colorsInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, colorsInput.composerTrackId, colorsInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, colorsInput.composerTrackId, colorsInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof CanvasInputTrack) {
                        final CanvasInputTrack canvasInput = (CanvasInputTrack)track;
                        canvasInput.composerTrackId = this.mMediaComposer.addCanvasInputTrack(this.composerHandle, canvasInput.width, canvasInput.height, new MediaComposer.OnCanvasInputTrackListener() {
                            @Override
                            public void onInterrupt() {
                                if(canvasInput.canvasListener != null) {
                                    canvasInput.canvasListener.onInterrupt();
                                }
                            }

                            @Override
                            public void onStop() {
                                if(canvasInput.canvasListener != null) {
                                    canvasInput.canvasListener.onStop();
                                }
                            }

                            @Override
                            public void onStart() {
                                if(canvasInput.canvasListener != null) {
                                    canvasInput.canvasListener.onStart();
                                }
                            }

                            @Override
                            public void onEnd() {
                                if(canvasInput.canvasListener != null) {
                                    canvasInput.canvasListener.onEnd();
                                }
                            }

                            @Override
                            public void onDrawCanvas(MediaComposer.VideoFrame frame, int width, int height, long timeUs) {
                                if(canvasInput.canvasListener != null) {
                                    // Each composer draw is wrapped in a new player frame with
                                    // only its time set; the composer's own frame is not passed to
                                    // the caller.
                                    MISOMediaPlayer.VideoFrame canvasFrame = new MISOMediaPlayer.VideoFrame();
                                    canvasFrame.presentationTimeUS = timeUs;
                                    canvasInput.canvasListener.onDrawCanvas(canvasFrame, width, height, timeUs);
                                }
                            }
                        });
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, canvasInput.composerTrackId, canvasInput.speed);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, canvasInput.composerTrackId, canvasInput.insetLeft, canvasInput.insetTop, canvasInput.insetRight, canvasInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, canvasInput.composerTrackId, canvasInput.clipLeft, canvasInput.clipTop, canvasInput.clipRight, canvasInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, canvasInput.composerTrackId, canvasInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, canvasInput.composerTrackId, canvasInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof ShareSourceVideoTrack) {
                        ShareSourceVideoTrack shareInput = (ShareSourceVideoTrack)track;
                        // A share track whose source was removed has a null sourceTrack and is
                        // left out.
                        MediaTrack sourceTrack = shareInput.sourceTrack;
                        if(sourceTrack == null) {
                            continue;
                        }

                        // Uses the composer id that was set on the source earlier in this loop.
                        shareInput.composerTrackId = this.mMediaComposer.addShareSourceVideoTrack(this.composerHandle, sourceTrack.composerTrackId);
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, shareInput.composerTrackId, shareInput.speed);
                        this.mMediaComposer.setVideoTrackOffset(this.composerHandle, shareInput.composerTrackId, shareInput.insetLeft, shareInput.insetTop, shareInput.insetRight, shareInput.insetBottom);
                        this.mMediaComposer.setVideoTrackClip(this.composerHandle, shareInput.composerTrackId, shareInput.clipLeft, shareInput.clipTop, shareInput.clipRight, shareInput.clipBottom);
                        this.mMediaComposer.setVideoTrackFilter(this.composerHandle, shareInput.composerTrackId, shareInput.filter);
                        this.mMediaComposer.setVideoTrackScaleType(this.composerHandle, shareInput.composerTrackId, shareInput.fillCrop ? MediaComposer.EVideoScaleType.EFillCrop : null);
                    } else if(track instanceof AudioInputTrack) {
                        final AudioInputTrack audioInput = (AudioInputTrack)track;
                        audioInput.composerTrackId = this.mMediaComposer.addAudioInputTrack(this.composerHandle, audioInput.channels, audioInput.bitsPerSample, audioInput.sampleRate, audioInput.bitRate, new MediaComposer.OnAudioInputTrackListener() {
                            @Override
                            public void onInterrupt() {
                                if(audioInput.audioListener != null) {
                                    audioInput.audioListener.onInterrupt();
                                }
                            }

                            @Override
                            public void onStop() {
                                if(audioInput.audioListener != null) {
                                    audioInput.audioListener.onStop();
                                }
                            }

                            @Override
                            public void onStart() {
                                if(audioInput.audioListener != null) {
                                    audioInput.audioListener.onStart();
                                }
                            }

                            @Override
                            public void onEnd() {
                                if(audioInput.audioListener != null) {
                                    audioInput.audioListener.onEnd();
                                }
                            }

                            @Override
                            public void onDeliverAudio(MediaComposer.AudioFrame frame) {
                                // Keeps the composer frame and lends its buffer to the caller
                                // through a reused player frame. The caller's deliveredBytes is
                                // then copied back.
                                audioInput.composerAudioFrame = frame;
                                if(audioInput.audioListener == null) {
                                    frame.deliveredBytes = 0;
                                    return;
                                }

                                if(audioInput.audioFrame == null) {
                                    audioInput.audioFrame = new MISOMediaPlayer.AudioFrame();
                                }

                                audioInput.audioFrame.byteBuffer = frame.byteBuffer;
                                // Reset on each call, so a listener that writes nothing reports 0
                                // bytes.
                                audioInput.audioFrame.deliveredBytes = 0;
                                audioInput.audioListener.onDeliverAudio(audioInput.audioFrame);
                                frame.deliveredBytes = audioInput.audioFrame.deliveredBytes;
                            }
                        });
                        this.mMediaComposer.setTrackSpeed(this.composerHandle, audioInput.composerTrackId, audioInput.speed);
                        this.mMediaComposer.setAudioTrackPitch(this.composerHandle, audioInput.composerTrackId, audioInput.pitch);
                        this.mMediaComposer.setAudioTrackVolume(this.composerHandle, audioInput.composerTrackId, audioInput.volume);
                    }

                    // Times stay -1 by default, and only a positive start or end is forwarded, so
                    // a pair of 0 and 0 also sends nothing.
                    if(track.sourceStartTime > 0L || track.sourceEndTime > 0L) {
                        this.mMediaComposer.setMediaFileTrackSourceDuration(this.composerHandle, track.composerTrackId, track.sourceStartTime, track.sourceEndTime);
                    }

                    if(track.targetStartTime > 0L || track.targetEndTime > 0L) {
                        this.mMediaComposer.setTrackTargetDuration(this.composerHandle, track.composerTrackId, track.targetStartTime, track.targetEndTime);
                    }
                }

                // The background draw flag and colour are copied so the output matches the view.
                this.mMediaComposer.setDrawBackgroundColor(this.composerHandle, getIsDrawBackgroundColor());
                this.mMediaComposer.setVideoBackgroundColor(this.composerHandle, this.backgroundRed, this.backgroundGreen, this.backgroundBlue, this.backgroundAlpha);
                // Each composer callback is forwarded when a listener was given.
                return this.mMediaComposer.start(this.composerHandle, outputPath, abortFlag, new MediaComposer.OnComposerStateListener() {
                    @Override
                    public void onStart(int id) {
                        if(composerStateListener != null) {
                            composerStateListener.onStart(id);
                        }
                    }

                    @Override
                    public void onStart(String path) {
                        if(composerStateListener != null) {
                            composerStateListener.onStart(path);
                        }
                    }

                    @Override
                    public void onProgress(String path, long time, int progress) {
                        if(composerStateListener != null) {
                            composerStateListener.onProgress(path, time, progress);
                        }
                    }

                    @Override
                    public void onFinish(String path, long time) {
                        if(composerStateListener != null) {
                            composerStateListener.onFinish(path, time);
                        }
                    }

                    @Override
                    public void onInterrupt(String error) {
                        if(composerStateListener != null) {
                            composerStateListener.onInterrupt(error);
                        }
                    }

                    @Override
                    public void onStop(int id) {
                        if(composerStateListener != null) {
                            composerStateListener.onStop(id);
                        }
                    }
                });
            }
        }

        return false;
    }

    /**
     * Stores the mode for cameras opened later and applies it to the open camera if that camera
     * supports it. Returns true when no camera is open or the mode was applied. Returns false when
     * the camera lists no flash modes or not this one.
     */
    public boolean setFlashLightMode(ECameraFlashLightMode mode) {
        this.mFlashLightMode = mode;
        Camera camera = this.mCamera;
        if(camera == null) {
            return true;
        }

        Camera.Parameters parameters = camera.getParameters();
        if(parameters != null) {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if(supportedFlashModes != null && supportedFlashModes.size() > 0) {
                if(this.mFlashLightMode == ECameraFlashLightMode.EOff && supportedFlashModes.contains("off")) {
                    parameters.setFlashMode("off");
                    this.mCamera.setParameters(parameters);
                    return true;
                } else if(this.mFlashLightMode == ECameraFlashLightMode.EOn && supportedFlashModes.contains("on")) {
                    parameters.setFlashMode("on");
                    this.mCamera.setParameters(parameters);
                    return true;
                } else if(this.mFlashLightMode == ECameraFlashLightMode.ETorch && supportedFlashModes.contains("torch")) {
                    parameters.setFlashMode("torch");
                    this.mCamera.setParameters(parameters);
                    return true;
                } else if(this.mFlashLightMode == ECameraFlashLightMode.EAuto && supportedFlashModes.contains("auto")) {
                    parameters.setFlashMode("auto");
                    this.mCamera.setParameters(parameters);
                    return true;
                } else if(this.mFlashLightMode == ECameraFlashLightMode.ERedEye && supportedFlashModes.contains("red-eye")) {
                    parameters.setFlashMode("red-eye");
                    this.mCamera.setParameters(parameters);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Position of the record in this view's list, or -1 when no record has this id.
     */
    @Override
    public int getTrackIndex(int trackId) {
        this.trackLock.readLock().lock();

        try {
            for(int index = 0; index < this.tracks.size(); ++index) {
                MediaTrack track = this.tracks.get(index);
                if(track != null && track.trackId == trackId) {
                    return index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.trackLock.readLock().unlock();
        }
        return -1;
    }

    /**
     * Rebuilds the camera track facing the other way. Playback stops, the camera closes and its
     * surface track is removed, then the same record is set up for the other side and its preview
     * played. Does nothing while the camera is recording.
     */
    public void switchCamera() {
        if(this.cameraTrack != null && !this.cameraTrack.recording.get()) {
            // Read before dispose, because disposeCameraTrack resets frontCamera to false.
            boolean frontCamera = this.cameraTrack.frontCamera;
            this.stopInternal();
            this.disposeCameraTrack();
            this.addCameraTrackInternal(!frontCamera, this.cameraTrack.recordToFile, this.cameraTrack.quality, true);
            this.startCameraPreview(true);
        }
    }

    /**
     * Tears down the live camera but keeps the record in the list. The player's surface track is
     * removed last, and engineTrackId keeps its old value. Skipped while recording.
     */
    public final void disposeCameraTrack() {
        if(this.cameraTrack != null && !this.cameraTrack.recording.get()) {
            // Set first, so any wait loop on frameLock exits at its next 100 ms check.
            this.cameraTrack.cancelled.getAndSet(true);
            this.closeCamera();
            this.cameraTrack.cameraContext = null;
            this.cameraTrack.frameQueue.clear();
            this.cameraTrack.freeFrameQueue.clear();
            this.cameraTrack.surfaceListener = null;
            this.cameraTrack.previewCallback = null;
            this.cameraTrack.frameReady.getAndSet(false);
            // Forgetting the side here is the reason switchCamera reads it beforehand.
            this.cameraTrack.frontCamera = false;
            this.cameraTrack.state.getAndSet(CAMERA_STATE_NONE);

            super.removeTrack(this.cameraTrack.engineTrackId);
        }
    }

    /**
     * Called by stopInternal. It detaches the camera surface from the player and closes the camera
     * but keeps side, quality and insets, so startCameraPreview can rebuild the same track.
     * Skipped while recording.
     */
    public final void resetCameraTrack() {
        if(this.cameraTrack != null && !this.cameraTrack.recording.get()) {
            this.cameraTrack.cancelled.getAndSet(true);

            super.removeTrack(this.cameraTrack.engineTrackId);

            this.closeCamera();
            this.cameraTrack.cameraContext = null;
            this.cameraTrack.frameQueue.clear();
            this.cameraTrack.freeFrameQueue.clear();
            this.cameraTrack.surfaceListener = null;
            this.cameraTrack.previewCallback = null;

            // -1 marks that there is no surface track. startCameraPreview removes by this id
            // before adding a new one.
            this.cameraTrack.engineTrackId = -1;
            this.cameraTrack.state.getAndSet(CAMERA_STATE_NONE);
            this.cameraTrack.frameReady.getAndSet(false);
        }
    }

    /**
     * The preview callback is cleared before stopping, so no frame arrives during release. mCamera
     * is nulled in finally even if a step throws.
     */
    public final void closeCamera() {
        Camera camera = this.mCamera;
        if(camera == null) {
            return;
        }

        try {
            camera.setPreviewCallback(null);
            this.mCamera.stopPreview();
            this.mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mCamera = null;
        }
    }

    /**
     * Disposes the camera and removes the record from the list; skipped while recording.
     */
    public void removeCameraTrack() {
        if(this.cameraTrack != null && !this.cameraTrack.recording.get()) {
            this.disposeCameraTrack();
            this.unregisterTrack(this.cameraTrack.trackId);
        }
    }

    /**
     * Records the file camera to outputPath with MediaRecorder. It stops playback, starts the
     * preview (and the whole player when startPlay is true), then hands the unlocked camera to the
     * recorder. On success the camera track takes direct input; on failure every flag and render
     * setting is rolled back and false is returned.
     */
    public final boolean startCameraRecordInternal(String outputPath, boolean audioEnabled, boolean startPlay) {
        if(outputPath != null && this.cameraTrack != null && this.cameraTrack.recordToFile && !this.cameraTrack.recording.get() && !recordingActive.get()) {
            File parentFile = new File(outputPath).getParentFile();
            // The parent directory must exist or be creatable before anything else is touched.
            if((parentFile.exists() && parentFile.isDirectory()) || parentFile.mkdirs()) {
                // Runs while recordingActive is still false, since stopInternal returns early once
                // that flag is set.
                this.stopInternal();
                boolean started;
                // With startPlay, the preview is set up without playing the camera alone, and then
                // the whole player is played.
                if(startPlay) {
                    // A failed preview returns false before any recorder exists.
                    if(!this.startCameraPreview(false)) {
                        return false;
                    }

                    if(recordingActive.get()) {
                        started = false;
                    } else {
                        startCameraPreview(false);
                        started = super.play();
                    }
                } else {
                    // Without startPlay, only the camera track is played.
                    started = this.startCameraPreview(true);
                }

                if(!started) {
                    return false;
                }

                // Raised before the recorder is configured, so stop, play and removal refuse from
                // here on. The catch lowers the flags again.
                this.recordingActive.getAndSet(true);
                this.cameraTrack.recording.getAndSet(true);
                this.cameraTrack.outputPath = outputPath;
                this.cameraTrack.recorder = new MediaRecorder();
                this.cameraTrack.recorder.reset();

                try {
                    // The camera is unlocked before MediaRecorder.setCamera, and locked again
                    // after stop or on failure.
                    this.cameraTrack.cameraContext.camera.unlock();
                    this.cameraTrack.recorder.setCamera(this.cameraTrack.cameraContext.camera);
                    this.cameraTrack.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    if (audioEnabled) {
                        this.cameraTrack.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }

                    if(!this.cameraTrack.frontCamera) {
                        this.cameraTrack.recorder.setOrientationHint(this.cameraTrack.cameraContext.displayRotation);
                    } else {
                        // The front camera's hint is mirrored. Example: displayRotation 90 gives
                        // (360 - 90) % 360 = 270, and 0 stays 0.
                        this.cameraTrack.recorder.setOrientationHint((360 - this.cameraTrack.cameraContext.displayRotation) % 360);
                    }

                    // Profile lookup uses id 1 for the front camera and 0 for the back.
                    int cameraId = this.cameraTrack.frontCamera?1:0;
                    int profileQuality = 5;
                    // Bit rate scales with the preview pixels. 640x480 gives 1,228,800 at normal
                    // quality, 614,400 at low and 2,457,600 at high.
                    int videoBitRate = this.cameraTrack.cameraContext.previewWidth * this.cameraTrack.cameraContext.previewHeight * 4;
                    if(this.cameraTrack.quality == ECameraRecordQuality.EQualityLow) {
                        videoBitRate = this.cameraTrack.cameraContext.previewWidth * this.cameraTrack.cameraContext.previewHeight * 2;
                        profileQuality = 4;
                    } else if(this.cameraTrack.quality == ECameraRecordQuality.EQualityHigh) {
                        profileQuality = 6;
                        videoBitRate = this.cameraTrack.cameraContext.previewWidth * this.cameraTrack.cameraContext.previewHeight * 8;
                    }

                    CamcorderProfile profile = CamcorderProfile.get(cameraId, profileQuality);
                    // Profile values are overridden so the output matches the preview size at 30
                    // fps. Audio fields are set only when audio is enabled.
                    profile.videoFrameRate = 30;
                    profile.videoBitRate = videoBitRate;
                    profile.videoFrameWidth = this.cameraTrack.cameraContext.previewWidth;
                    profile.videoFrameHeight = this.cameraTrack.cameraContext.previewHeight;
                    if (audioEnabled) {
                        profile.audioSampleRate = 44100;
                        profile.audioChannels = 1;
                        profile.audioBitRate = 96000;
                    }

                    this.cameraTrack.recorder.setProfile(profile);
                    this.cameraTrack.recorder.setVideoSize(this.cameraTrack.cameraContext.previewWidth, this.cameraTrack.cameraContext.previewHeight);
                    // The recorder previews into the player's own surface for this track, so the
                    // view keeps showing the camera while recording.
                    Surface previewSurface = this.getVideoTrackSurface(this.cameraTrack.engineTrackId);
                    this.cameraTrack.recorder.setPreviewDisplay(previewSurface);
                    this.cameraTrack.recorder.setOutputFile(outputPath);
                    this.cameraTrack.recorder.prepare();
                    this.cameraTrack.recorder.start();
                    this.cameraTrack.rendering.getAndSet(true);
                    // Background clearing goes off, render mode is set to 1 and the track switches
                    // to direct input. finishCameraRecord and the failure path set mode 0 and
                    // direct input off.
                    this.setShouldClearWithBackgroundColorInternal(false);
                    this.setRenderMode(1);
                    this.setVideoTrackDirectInput(this.cameraTrack.engineTrackId, true);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        try {
                            // MediaRecorder.stop throws when start never ran, so it is wrapped on
                            // its own and release is still reached.
                            this.cameraTrack.recorder.stop();
                        } catch (Exception stopError) {
                            stopError.printStackTrace();
                        }
                        this.cameraTrack.recorder.release();
                        this.cameraTrack.cameraContext.camera.lock();
                    } catch (Exception cleanupError) {
                        cleanupError.printStackTrace();
                    } finally {
                        this.cameraTrack.recorder = null;
                        this.cameraTrack.outputPath = null;
                        this.cameraTrack.recording.getAndSet(false);
                        this.recordingActive.getAndSet(false);
                        this.cameraTrack.rendering.getAndSet(false);
                        this.setShouldClearWithBackgroundColorInternal(true);
                        this.setRenderMode(0);
                        this.setVideoTrackDirectInput(this.cameraTrack.engineTrackId, false);
                    }

                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean startCameraRecord(String outputPath, boolean audioEnabled, boolean startPlay) {
        return startCameraRecordInternal(outputPath, audioEnabled, startPlay);
    }

    /**
     * The two-argument form never plays the whole player; only the camera track is played.
     */
    public boolean startCameraRecord(String outputPath, boolean audioEnabled) {
        return startCameraRecordInternal(outputPath, audioEnabled, false);
    }

    /**
     * Ends camera capture. For a live camera it raises stopRequested and queues an empty frame to
     * end a waiting composer read. For a file camera it stops and releases the recorder, locks the
     * camera again and restores the render state. Returns false when nothing is recording, when
     * there is no recorder, or when stopping throws; in that last case outputPath is also cleared.
     */
    public boolean finishCameraRecord() {
        if(this.cameraTrack != null && this.cameraTrack.recording.get()) {
            if(!this.cameraTrack.recordToFile) {
                this.cameraTrack.stopRequested.getAndSet(true);

                try {
                    // An empty frame wakes onDeliverRGBAFrame at once, without waiting out its 100
                    // ms step.
                    this.cameraTrack.frameQueue.put(new MediaComposer.VideoFrame());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // recordingActive is not touched here, since live capture never raises it.
                this.cameraTrack.recording.getAndSet(false);
                return true;
            } else if(this.cameraTrack.recorder == null) {
                return false;
            } else {
                try {
                    this.cameraTrack.recorder.stop();
                    this.cameraTrack.recorder.release();
                    this.cameraTrack.cameraContext.camera.lock();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.cameraTrack.outputPath = null;
                    return false;
                } finally {
                    // The finally runs on both outcomes, so a failed stop still lowers the
                    // recording flags and the render state.
                    this.cameraTrack.recorder = null;
                    this.cameraTrack.recording.getAndSet(false);
                    this.recordingActive.getAndSet(false);

                    this.setRenderMode(0);
                    this.setVideoTrackDirectInput(this.cameraTrack.engineTrackId, false);

                    this.cameraTrack.rendering.getAndSet(false);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets stopRequested first, so composer reads already under way give 0 bytes. AudioRecord is
     * then stopped and recording is cleared.
     */
    public boolean finishMicRecord() {
        MicTrack micTrack = this.mMicTrack;
        if(micTrack != null && micTrack.recording.get()) {
            this.mMicTrack.stopRequested.getAndSet(true);

            try {
                // If stop throws, recording stays true and false is returned.
                this.mMicTrack.audioRecord.stop();
                this.mMicTrack.recording.getAndSet(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Stores the insets on the camera record even before a preview exists, so startCameraPreview
     * and startProcess apply them later. The player call uses the current engineTrackId.
     */
    public boolean setCameraTrackOffset(float insetLeft, float insetTop, float insetRight, float insetBottom) {
        if(this.cameraTrack == null) {
            return false;
        } else {
            this.cameraTrack.insetLeft = insetLeft;
            this.cameraTrack.insetTop = insetTop;
            this.cameraTrack.insetRight = insetRight;
            this.cameraTrack.insetBottom = insetBottom;
            super.setVideoTrackOffset(this.cameraTrack.engineTrackId, insetLeft, insetTop, insetRight, insetBottom);
            return true;
        }
    }

    /**
     * Deletes the last recorded camera file and forgets its path. Returns true even when there was
     * no file, and false while recording or without a camera track.
     */
    public boolean deleteCameraRecordFile() {
        if(this.cameraTrack != null && !this.cameraTrack.recording.get()) {
            if(this.cameraTrack.outputPath != null) {
                File recordedFile = new File(this.cameraTrack.outputPath);
                recordedFile.delete();
                this.cameraTrack.outputPath = null;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Each setter below looks up the record by trackId, stores the value for startProcess to
     * replay, and forwards the value to the player under engineTrackId. An unknown id returns
     * false and leaves the player untouched.
     */
    @Override
    public boolean setMediaFileTrackSourceDuration(int trackId, long sourceStartTime, long sourceEndTime) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.sourceStartTime = sourceStartTime;
            track.sourceEndTime = sourceEndTime;
            return super.setMediaFileTrackSourceDuration(track.engineTrackId, sourceStartTime, sourceEndTime);
        }
    }

    @Override
    public boolean setTrackTargetDuration(int trackId, long targetStartTime, long targetEndTime) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.targetStartTime = targetStartTime;
            track.targetEndTime = targetEndTime;
            return super.setTrackTargetDuration(track.engineTrackId, targetStartTime, targetEndTime);
        }
    }

    @Override
    public boolean setTrackSpeed(int trackId, float trackSpeed) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.speed = trackSpeed;
            return super.setTrackSpeed(track.engineTrackId, trackSpeed);
        }
    }

    @Override
    public boolean setAudioTrackPitch(int trackId, float pitch) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.pitch = pitch;
            return super.setAudioTrackPitch(track.engineTrackId, pitch);
        }
    }

    @Override
    public boolean setAudioTrackVolume(int trackId, float volume) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.volume = volume;
            return super.setAudioTrackVolume(track.engineTrackId, volume);
        }
    }

    @Override
    public boolean setVideoTrackOffset(int trackId, float insetLeft, float insetTop, float insetRight, float insetBottom) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.insetLeft = insetLeft;
            track.insetTop = insetTop;
            track.insetRight = insetRight;
            track.insetBottom = insetBottom;
            return super.setVideoTrackOffset(track.engineTrackId, insetLeft, insetTop, insetRight, insetBottom);
        }
    }

    /**
     * Reads the insets back from the player, not from the stored values; returns null for an
     * unknown id.
     */
    @Override
    public RectF getVideoTrackOffset(int trackId) {
        MediaTrack track = this.findTrack(trackId);
        return track == null?null:super.getVideoTrackOffset(track.engineTrackId);
    }

    @Override
    public boolean setVideoTrackClip(int trackId, float clipLeft, float clipTop, float clipRight, float clipBottom) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            track.clipLeft = clipLeft;
            track.clipTop = clipTop;
            track.clipRight = clipRight;
            track.clipBottom = clipBottom;
            return super.setVideoTrackClip(track.engineTrackId, clipLeft, clipTop, clipRight, clipBottom);
        }
    }

    @Override
    public boolean setVideoTrackScaleType(int trackId, MISOMediaPlayer.EVideoScaleType scaleType) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            // Only EFillCrop reaches the composer; any other type is replayed there as null.
            track.fillCrop = scaleType == MISOMediaPlayer.EVideoScaleType.EFillCrop;
            return super.setVideoTrackScaleType(track.engineTrackId, scaleType);
        }
    }

    @Override
    public boolean setVideoTrackFilter(int trackId, RenderFilter filter, RenderFilter composerFilter) {
        MediaTrack track = this.findTrack(trackId);
        if(track == null) {
            return false;
        } else {
            // The composer filter is stored for startProcess, while the player receives the
            // preview filter and null for its composer argument.
            track.filter = composerFilter;
            return super.setVideoTrackFilter(track.engineTrackId, filter, (RenderFilter)null);
        }
    }

    /**
     * Moves the record within this list under the write lock and, only if it actually moved, asks
     * the player to move its track to newIndex. A negative index, an index above the size, or the
     * current index returns false.
     */
    @Override
    public boolean changeVideoTrackOrder(int trackId, int newIndex) {
        MediaTrack movedTrack = this.findTrack(trackId);
        if(movedTrack == null) {
            return false;
        } else {
            boolean reordered = false;
            if(newIndex >= 0) {
                this.trackLock.writeLock().lock();

                try {
                    if(newIndex <= this.tracks.size()) {
                        int currentIndex = -1;

                        // Searches from the top of the list down.
                        for(int index = this.tracks.size() - 1; index >= 0; --index) {
                            MediaTrack track = this.tracks.get(index);
                            if(track != null && track.trackId == trackId) {
                                currentIndex = index;
                                break;
                            }
                        }

                        if(currentIndex >= 0 && newIndex != currentIndex) {
                            MediaTrack removedTrack = this.tracks.remove(currentIndex);
                            int insertIndex = newIndex;
                            // Example: in a list of 3, moving index 0 to 3 leaves size 2 after
                            // removal, so the record is appended at 2, while the player is still
                            // passed 3.
                            if(newIndex > this.tracks.size()) {
                                insertIndex = this.tracks.size();
                            }

                            this.tracks.add(insertIndex, removedTrack);
                            reordered = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reordered = false;
                } finally {
                    this.trackLock.writeLock().unlock();
                }
            }

            return !reordered?false:super.changeVideoTrackOrder(movedTrack.engineTrackId, newIndex);
        }
    }

    /**
     * Opens the camera for the camera track and wires it to a new player surface track. It needs a
     * laid-out view, the camera permission and no recording, and any old camera is closed first.
     * Frames reach the player through the SurfaceTexture, while the preview callback wakes the
     * player's frame wait and, during a live composition, copies frames into frameQueue. With play
     * true the camera track is played alone; with false nothing plays and true is returned.
     */
    public final boolean startCameraPreview(boolean play) {
        if(this.cameraTrack != null && this.viewWidth > 0 && this.viewHeight > 0 && !this.cameraTrack.recording.get()) {
            if(this.mCamera != null) {
                this.closeCamera();
            }

            for(String permission : this.cameraPermissions) {
                // Any result other than granted (0) makes the method return false.
                if(ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                    return false;
                }
            }

            this.cameraTrack.cancelled.getAndSet(false);
            // Target picture width by quality is 320 for low, 640 for normal and 1280 for high.
            // openCamera picks the closest supported size.
            int targetWidth = 640;
            if(this.cameraTrack.quality == ECameraRecordQuality.EQualityLow) {
                targetWidth = 320;
            } else if(this.cameraTrack.quality == ECameraRecordQuality.EQualityHigh) {
                targetWidth = 1280;
            }

            CameraContext context = this.openCamera(targetWidth, this.cameraTrack.frontCamera);
            if(context == null) {
                return false;
            } else {
                this.cameraTrack.cameraContext = context;
                this.cameraTrack.surfaceListener = new MISOMediaPlayer.OnSurfaceInputTrackListener() {
                    @Override
                    public void onStart(int id) {
                    }

                    @Override
                    public MISOMediaPlayer.VideoFrame onFrameAvailable(int id) {
                        // Once real frames flow, this waits under frameLock until a preview
                        // callback marks a frame ready, the track is cancelled, or the recorder is
                        // rendering. The flag is then cleared, so the next call waits for the next
                        // frame.
                        if(VideoPuzzleView.this.cameraTrack.state.get() != CAMERA_STATE_NONE && VideoPuzzleView.this.cameraTrack.state.get() != CAMERA_STATE_PREVIEWING) {
                            synchronized(VideoPuzzleView.this.cameraTrack.frameLock) {
                                while(!VideoPuzzleView.this.cameraTrack.frameReady.get() && !VideoPuzzleView.this.cameraTrack.cancelled.get() && !VideoPuzzleView.this.cameraTrack.rendering.get()) {
                                    try {
                                        VideoPuzzleView.this.cameraTrack.frameLock.wait(100L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                VideoPuzzleView.this.cameraTrack.frameReady.getAndSet(false);
                            }

                            // The same frame object is reused; the only difference from the branch
                            // below is isPlaceHolder false.
                            if(VideoPuzzleView.this.cameraTrack.placeholderFrame == null) {
                                VideoPuzzleView.this.cameraTrack.placeholderFrame = new MISOMediaPlayer.VideoFrame();
                            }

                            VideoPuzzleView.this.cameraTrack.placeholderFrame.presentationTimeUS = System.currentTimeMillis();
                            VideoPuzzleView.this.cameraTrack.placeholderFrame.isPlaceHolder = false;
                            return VideoPuzzleView.this.cameraTrack.placeholderFrame;
                        } else {
                            // Before the first preview frame, this returns at once with
                            // isPlaceHolder true.
                            if(VideoPuzzleView.this.cameraTrack.placeholderFrame == null) {
                                VideoPuzzleView.this.cameraTrack.placeholderFrame = new MISOMediaPlayer.VideoFrame();
                            }

                            VideoPuzzleView.this.cameraTrack.placeholderFrame.presentationTimeUS = System.currentTimeMillis();
                            VideoPuzzleView.this.cameraTrack.placeholderFrame.isPlaceHolder = true;
                            return VideoPuzzleView.this.cameraTrack.placeholderFrame;
                        }
                    }

                    @Override
                    public void onInterrupt(int id) {
                    }

                    @Override
                    public void onFrameConsumed(int id) {
                    }

                    @Override
                    public void onStop(int id) {
                    }
                };
                this.cameraTrack.previewCallback = new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        // The first callback moves the state to FRAME_AVAILABLE, which ends the
                        // placeholder phase of onFrameAvailable.
                        VideoPuzzleView.this.cameraTrack.state.getAndSet(CAMERA_STATE_FRAME_AVAILABLE);
                        if(data != null && data.length > 0) {
                            // Frames are copied only while a live composition reads them, that is,
                            // after the composer's first read set recording, and while no stop is
                            // pending.
                            if(VideoPuzzleView.this.cameraTrack.recording.get() && !VideoPuzzleView.this.cameraTrack.stopRequested.get()) {
                                try {
                                    MediaComposer.VideoFrame frame = VideoPuzzleView.this.cameraTrack.freeFrameQueue.poll();
                                    if(frame == null) {
                                        frame = new MediaComposer.VideoFrame();
                                    }

                                    // A free frame is reused when its buffer matches the preview
                                    // data length; otherwise a new array is made.
                                    if(frame.yuvBytes == null || frame.yuvBytes.length != data.length) {
                                        frame.yuvBytes = new byte[data.length];
                                    }

                                    // Copied so that the queued frame does not share the camera's
                                    // array.
                                    System.arraycopy(data, 0, frame.yuvBytes, 0, data.length);

                                    try {
                                        VideoPuzzleView.this.cameraTrack.frameQueue.put(frame);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (OutOfMemoryError e) {
                                    // Out-of-memory on a copy drops only this frame.
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Every preview frame, queued or not, sets frameReady and wakes the
                            // waiters on frameLock.
                            synchronized(VideoPuzzleView.this.cameraTrack.frameLock) {
                                VideoPuzzleView.this.cameraTrack.frameReady.getAndSet(true);
                                VideoPuzzleView.this.cameraTrack.frameLock.notifyAll();
                            }

                        }
                    }
                };

                // Any earlier surface track is removed first, so repeated previews do not pile up
                // tracks in the player.
                super.removeTrack(this.cameraTrack.engineTrackId);
                // Track size, frame rate and rotation come from openCamera's choice. The stored
                // insets and scale type are applied again right after.
                this.cameraTrack.engineTrackId = super.addSurfaceInputTrack(this.cameraTrack.cameraContext.previewWidth, this.cameraTrack.cameraContext.previewHeight, this.cameraTrack.cameraContext.previewFrameRate, this.cameraTrack.encodedFrames, this.cameraTrack.sourceType, this.cameraTrack.cameraContext.displayRotation, this.cameraTrack.frontCamera, this.cameraTrack.surfaceListener);
                super.setVideoTrackOffset(this.cameraTrack.engineTrackId, this.cameraTrack.insetLeft, this.cameraTrack.insetTop, this.cameraTrack.insetRight, this.cameraTrack.insetBottom);
                MISOMediaPlayer.EVideoScaleType scaleType;
                if(this.cameraTrack.fillCrop) {
                    scaleType = MISOMediaPlayer.EVideoScaleType.EFillCrop;
                } else {
                    scaleType = null;
                }

                super.setVideoTrackScaleType(this.cameraTrack.engineTrackId, scaleType);
                // The camera renders into this texture, so the preview reaches the player without
                // passing through the callback.
                SurfaceTexture surfaceTexture = super.getVideoTrackSurfaceTexture(this.cameraTrack.engineTrackId);

                try {
                    this.cameraTrack.cameraContext.camera.setPreviewTexture(surfaceTexture);
                    this.cameraTrack.cameraContext.camera.setPreviewCallback(this.cameraTrack.previewCallback);

                    this.cameraTrack.cameraContext.camera.startPreview();
                    // The state stays PREVIEWING until the first preview callback arrives.
                    this.cameraTrack.state.getAndSet(CAMERA_STATE_PREVIEWING);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // With play true only the camera track is played; with false the preview is set up
                // and true is returned.
                return play ? super.play(this.cameraTrack.engineTrackId):true;
            }
        } else {
            return false;
        }
    }

    /**
     * Opens the first camera with the wanted facing and picks a picture size near targetWidth,
     * capped at the preferred video preview size. It then sets preview size, format, focus, frame
     * rate, display orientation and flash. Returns null when opening fails or no picture sizes are
     * listed; mCamera is set as soon as the camera opens.
     */
    public final CameraContext openCamera(int targetWidth, boolean frontCamera) {
        int displayDegrees = 0;
        Camera.Size pictureSize = null;
        Pair<Camera.CameraInfo, Integer> cameraInfo = null;
        Camera camera;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for(int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                Camera.getCameraInfo(cameraId, info);
                // Facing 1 is taken when a front camera is wanted and 0 otherwise, and the loop
                // stops at the first match.
                if(frontCamera && info.facing == 1) {
                    cameraInfo = new Pair<>(info, cameraId);
                    break;
                }

                if(!frontCamera && info.facing == 0) {
                    cameraInfo = new Pair<>(info, cameraId);
                    break;
                }
            }

            // If no camera has the wanted facing, cameraInfo is still null here and the catch
            // returns null.
            camera = Camera.open(cameraInfo.second);
            if(camera == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        this.mCamera = camera;
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        if(supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
            CameraContext context = new CameraContext();
            context.camera = camera;
            Camera.CameraInfo info = cameraInfo.first;
            // The view's context is cast to Activity to read the display rotation, which is mapped
            // to 0, 90, 180 or 270 degrees.
            int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
            if(rotation == 1) {
                displayDegrees = 90;
            } else if(rotation == 2) {
                displayDegrees = 180;
            } else if(rotation == 3) {
                displayDegrees = 270;
            }

            int facing = info.facing;
            int orientation = info.orientation;
            // Combines sensor orientation and display rotation. A back camera with orientation 90
            // gives 90 on display 0 and 0 on display 90; a front camera with orientation 270 on
            // display 0 gives (360 - 270) % 360 = 90.
            context.displayRotation = (facing == 1 ? 360 - (orientation + displayDegrees) % 360 : orientation - displayDegrees + 360) % 360;
            context.previewFrameRate = 30;
            // picture size whose width is closest to the target, preferring ones not wider than it
            int widthDiff = Integer.MAX_VALUE;
            // Example with target 640 and widths 1280, 640 and 320. 1280 is taken first because
            // nothing is chosen yet, then 640 wins with a difference of 0, and 320 is skipped as
            // farther away. At an equal distance the later size replaces the earlier one.
            for(Camera.Size candidate : supportedPictureSizes) {
                if(candidate.width > targetWidth && pictureSize != null) {
                    continue;
                }

                int diff = candidate.width - targetWidth;
                if(Math.abs(widthDiff) < Math.abs(diff)) {
                    continue;
                }

                pictureSize = candidate;
                widthDiff = diff;
            }

            Size previewSize = new Size(pictureSize.width, pictureSize.height);
            Camera.Size preferredPreviewSize = parameters.getPreferredPreviewSizeForVideo();
            // If the chosen size exceeds the preferred video preview size in either dimension, the
            // preferred size is used instead.
            if(preferredPreviewSize != null && (pictureSize.width > preferredPreviewSize.width || pictureSize.height > preferredPreviewSize.height)) {
                previewSize = new Size(preferredPreviewSize.width, preferredPreviewSize.height);
            }

            int width;
            int height;
            if(context.displayRotation != 90 && context.displayRotation != 270) {
                width = previewSize.getWidth();
                height = previewSize.getHeight();
            } else {
                height = previewSize.getHeight();
                width = previewSize.getWidth();
            }

            context.previewWidth = width;
            context.previewHeight = height;
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            List<Integer> supportedPictureFormats = parameters.getSupportedPictureFormats();
            // Preview format 17 is set only when the supported picture formats include it.
            if(supportedPictureFormats != null && supportedPictureFormats.contains(17)) {
                parameters.setPreviewFormat(17);
            }

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if(supportedFocusModes != null && supportedFocusModes.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
            }

            parameters.setPreviewFrameRate(context.previewFrameRate);
            camera.setDisplayOrientation(context.displayRotation);
            // Flash mode is applied as in setFlashLightMode; an unsupported mode leaves the
            // camera's own setting.
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if(supportedFlashModes != null && supportedFlashModes.size() > 0) {
                if(this.mFlashLightMode == ECameraFlashLightMode.EOff && supportedFlashModes.contains("off")) {
                    parameters.setFlashMode("off");
                } else if(this.mFlashLightMode == ECameraFlashLightMode.EOn && supportedFlashModes.contains("on")) {
                    parameters.setFlashMode("on");
                } else if(this.mFlashLightMode == ECameraFlashLightMode.ETorch && supportedFlashModes.contains("torch")) {
                    parameters.setFlashMode("torch");
                } else if(this.mFlashLightMode == ECameraFlashLightMode.EAuto && supportedFlashModes.contains("auto")) {
                    parameters.setFlashMode("auto");
                } else if(this.mFlashLightMode == ECameraFlashLightMode.ERedEye && supportedFlashModes.contains("red-eye")) {
                    parameters.setFlashMode("red-eye");
                }
            }

            camera.setParameters(parameters);
            return context;
        }

        return null;
    }

    /**
     * Must run before startProcess and the output setters, which return false while the handle is
     * null.
     */
    public boolean createComposer(MediaComposer.EComposeMode mode) {
        this.composerHandle = this.mMediaComposer.createComposer(mode);
        return this.composerHandle != null;
    }

    public String getComposerError() {
        return this.getComposerErrorInternal();
    }

    /**
     * Output frame size, bit rate and quality go straight to the composer.
     */
    public boolean setVideoOutputParams(int frameWidth, int frameHeight, int videoBitRate, MediaComposer.EComposeQualityType quality) {
        return this.composerHandle == null?false:this.mMediaComposer.setVideoOutputParams(this.composerHandle, frameWidth, frameHeight, videoBitRate, quality);
    }

    public boolean setAudioOutputParams(int channels, int sampleRate) {
        return this.composerHandle == null?false:this.mMediaComposer.setAudioOutputParams(this.composerHandle, channels, sampleRate);
    }

    /**
     * stop and pause both call stopInternal, so both reset the camera, stop the player, and do
     * nothing while recordingActive is set.
     */
    @Override
    public void stop() {
        this.stopInternal();
    }

    /**
     * With a camera track, pausing is reported as possible unless recording runs, since pause just
     * stops.
     */
    @Override
    public boolean canPause() {
        if(this.recordingActive.get()) {
            return false;
        } else {
            return this.cameraTrack == null?super.canPause():true;
        }
    }

    @Override
    public void pause() {
        this.stopInternal();
    }

    /**
     * With a camera track, resuming is always reported as possible, since resume rebuilds the
     * preview.
     */
    @Override
    public boolean canResume() {
            return this.cameraTrack == null ? super.canResume() : true;
    }

    @Override
    public void resume() {
            // Resumes the player and restarts the camera preview that pause tore down. Without a
            // camera track, startCameraPreview just returns false.
            if(!this.recordingActive.get()) {
                super.resume();
                this.startCameraPreview(true);
            }
    }

    /**
     * Prepares the camera preview without playing the camera alone, then plays the whole player.
     */
    @Override
    public boolean play() {
        if(!this.recordingActive.get()) {
            this.startCameraPreview(false);
            return super.play();
        } else {
            return false;
        }
    }

    /**
     * Plays one track. Share tracks are refused, and so are a recording camera or mic; a camera
     * track gets a fresh preview before play.
     */
    @Override
    public boolean play(int trackId) {
        if(!this.recordingActive.get()) {
            MediaTrack track = this.findTrack(trackId);
            if(track != null && !(track instanceof ShareSourceVideoTrack)) {
                if(track instanceof CameraTrack) {
                    if(((CameraTrack)track).recording.get()) {
                        return false;
                    }

                    this.startCameraPreview(true);
                }

                if(!(track instanceof MicTrack) || !((MicTrack)track).recording.get()) {
                    return super.play(track.engineTrackId);
                }
            }
        }

        return false;
    }

    /**
     * Kept for startProcess, which gives the composer the same colour.
     */
    @Override
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        this.backgroundRed = red;
        this.backgroundGreen = green;
        this.backgroundBlue = blue;
        this.backgroundAlpha = alpha;
        super.setBackgroundColor(red, green, blue, alpha);
    }

    /**
     * The add methods create the player track first and register a record only if the player
     * returned a non-zero id. The caller receives the record's trackId, or 0 on failure.
     */
    @Override
    public int addMediaFileTrack(String filePath, MISOMediaPlayer.EPlayMode playMode) {
        int engineTrackId = super.addMediaFileTrack(filePath, playMode);
        int result = 0;
        if(engineTrackId == 0) {
            result = 0;
        } else {
            MediaFileTrack track = new MediaFileTrack();
            track.trackId = track.hashCode();
            track.engineTrackId = engineTrackId;
            track.filePath = filePath;
            track.playMode = playMode;
            this.registerTrack(track);
            result = track.trackId;
        }
        return result;
    }

    @Override
    public int addColorsInputTrack(int red, int green, int blue, int alpha, int width, int height, int frameRate, int bitRate, boolean hasAlpha, MISOMediaPlayer.OnColorsInputTrackListener listener) {
        final ColorsInputTrack colorsTrack = new ColorsInputTrack();
        // The player listener is a bridge that reads colorsListener from the record, and that
        // field is set only after the add succeeds. Callbacks that arrive earlier see null and do
        // nothing.
        int engineTrackId = super.addColorsInputTrack(red, green, blue, alpha, width, height, frameRate, bitRate, hasAlpha, new MISOMediaPlayer.OnColorsInputTrackListener() {
            @Override
            public void onInterrupt() {
                if(colorsTrack.colorsListener != null) {
                    colorsTrack.colorsListener.onInterrupt();
                }
            }

            @Override
            public void onStop() {
                if(colorsTrack.colorsListener != null) {
                    colorsTrack.colorsListener.onStop();
                }
            }

            @Override
            public void onStart() {
                if(colorsTrack.colorsListener != null) {
                    colorsTrack.colorsListener.onStart();
                }
            }

            @Override
            public void onEnd() {
                if(colorsTrack.colorsListener != null) {
                    colorsTrack.colorsListener.onEnd();
                }
            }

            @Override
            public MISOMediaPlayer.VideoFrame onDeliverRGBAFrame() {
                if(colorsTrack.colorsListener != null) {
                    return colorsTrack.colorsListener.onDeliverRGBAFrame();
                }

                return null;
            }
        });
        int result = 0;
        if(engineTrackId == 0) {
            result = 0;
        } else {
            colorsTrack.trackId = colorsTrack.hashCode();
            colorsTrack.engineTrackId = engineTrackId;
            colorsTrack.red = red;
            colorsTrack.green = green;
            colorsTrack.blue = blue;
            colorsTrack.alpha = alpha;
            colorsTrack.width = width;
            colorsTrack.height = height;
            colorsTrack.frameRate = frameRate;
            colorsTrack.bitRate = bitRate;
            colorsTrack.hasAlpha = hasAlpha;
            colorsTrack.colorsListener = listener;
            this.registerTrack(colorsTrack);
            result = colorsTrack.trackId;
        }

        return result;
    }

    @Override
    public int addCanvasInputTrack(int width, int height, MISOMediaPlayer.OnCanvasInputTrackListener listener) {
        final CanvasInputTrack canvasTrack = new CanvasInputTrack();
        int engineTrackId = super.addCanvasInputTrack(width, height, new MISOMediaPlayer.OnCanvasInputTrackListener() {
            @Override
            public void onInterrupt() {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.onInterrupt();
                }
            }

            @Override
            public void onStop() {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.onStop();
                }
            }

            @Override
            public void onStart() {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.onStart();
                }
            }

            @Override
            public void onEnd() {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.onEnd();
                }
            }

            @Override
            public void createCanvasVideoFrame(MISOMediaPlayer.VideoFrame frame) {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.createCanvasVideoFrame(frame);
                }
            }

            @Override
            public void freeVideoFrame(MISOMediaPlayer.VideoFrame frame) {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.freeVideoFrame(frame);
                }
            }

            @Override
            public void onDrawCanvas(MISOMediaPlayer.VideoFrame frame, int canvasWidth, int canvasHeight, long timeUs) {
                if(canvasTrack.canvasListener != null) {
                    canvasTrack.canvasListener.onDrawCanvas(frame, canvasWidth, canvasHeight, timeUs);
                }
            }
        });
        int result = 0;
        if(engineTrackId == 0) {
            result = 0;
        } else {
            canvasTrack.trackId = canvasTrack.hashCode();
            canvasTrack.engineTrackId = engineTrackId;
            canvasTrack.width = width;
            canvasTrack.height = height;
            canvasTrack.canvasListener = listener;
            this.registerTrack(canvasTrack);
            result = canvasTrack.trackId;
        }
        return result;
    }

    @Override
    public int addSurfaceInputTrack(int width, int height, int frameRate, int rotation, int flags, int scaleMode, boolean mirrored, MISOMediaPlayer.OnSurfaceInputTrackListener listener) {
        final SurfaceInputTrack surfaceTrack = new SurfaceInputTrack();
        int engineTrackId = super.addSurfaceInputTrack(width, height, frameRate, rotation, flags, scaleMode, mirrored, new MISOMediaPlayer.OnSurfaceInputTrackListener() {
            @Override
            public void onStart(int id) {
                if(surfaceTrack.surfaceListener != null) {
                    surfaceTrack.surfaceListener.onStart(id);
                }
            }

            @Override
            public MISOMediaPlayer.VideoFrame onFrameAvailable(int id) {
                if(surfaceTrack.surfaceListener != null) {
                    return surfaceTrack.surfaceListener.onFrameAvailable(id);
                }

                return null;
            }

            @Override
            public void onInterrupt(int id) {
                if(surfaceTrack.surfaceListener != null) {
                    surfaceTrack.surfaceListener.onInterrupt(id);
                }
            }

            @Override
            public void onFrameConsumed(int id) {
                if(surfaceTrack.surfaceListener != null) {
                    surfaceTrack.surfaceListener.onFrameConsumed(id);
                }
            }

            @Override
            public void onStop(int id) {
                if(surfaceTrack.surfaceListener != null) {
                    surfaceTrack.surfaceListener.onStop(id);
                }
            }
        });
        int result = 0;
        if(engineTrackId == 0) {
            result = 0;
        } else {
            surfaceTrack.trackId = surfaceTrack.hashCode();
            surfaceTrack.engineTrackId = engineTrackId;
            surfaceTrack.width = width;
            surfaceTrack.height = height;
            surfaceTrack.frameRate = frameRate;
            surfaceTrack.rotation = rotation;
            surfaceTrack.flags = flags;
            surfaceTrack.scaleMode = scaleMode;
            surfaceTrack.mirrored = mirrored;
            surfaceTrack.surfaceListener = listener;
            this.registerTrack(surfaceTrack);
            result = surfaceTrack.trackId;
        }

        return result;
    }

    @Override
    public int addAudioInputTrack(int channels, int bitsPerSample, int sampleRate, int bitRate, MISOMediaPlayer.OnAudioInputTrackListener listener) {
        final AudioInputTrack audioTrack = new AudioInputTrack();
        int engineTrackId = super.addAudioInputTrack(channels, bitsPerSample, sampleRate, bitRate, new MISOMediaPlayer.OnAudioInputTrackListener() {
            @Override
            public void onInterrupt() {
                if(audioTrack.audioListener != null) {
                    audioTrack.audioListener.onInterrupt();
                }
            }

            @Override
            public void onStop() {
                if(audioTrack.audioListener != null) {
                    audioTrack.audioListener.onStop();
                }
            }

            @Override
            public void onStart() {
                if(audioTrack.audioListener != null) {
                    audioTrack.audioListener.onStart();
                }
            }

            @Override
            public void onEnd() {
                if(audioTrack.audioListener != null) {
                    audioTrack.audioListener.onEnd();
                }
            }

            @Override
            public void onDeliverAudio(MISOMediaPlayer.AudioFrame frame) {
                if(audioTrack.audioListener != null) {
                    audioTrack.audioListener.onDeliverAudio(frame);
                }
            }
        });
        int result = 0;
        if(engineTrackId == 0) {
            result = 0;
        } else {
            audioTrack.trackId = audioTrack.hashCode();
            audioTrack.engineTrackId = engineTrackId;
            audioTrack.channels = channels;
            audioTrack.bitsPerSample = bitsPerSample;
            audioTrack.sampleRate = sampleRate;
            audioTrack.bitRate = bitRate;
            audioTrack.audioListener = listener;
            this.registerTrack(audioTrack);
            result = audioTrack.trackId;
        }

        return result;
    }

    /**
     * An unknown source returns 0. The new record holds a reference to the source record, which
     * unregisterTrack clears when the source is removed.
     */
    @Override
    public int addShareSourceVideoTrack(int trackId) {
        MediaTrack sourceTrack = this.findTrack(trackId);
        if(sourceTrack == null) {
            return 0;
        } else {
            ShareSourceVideoTrack shareTrack = new ShareSourceVideoTrack();
            shareTrack.trackId = shareTrack.hashCode();
            shareTrack.sourceTrack = sourceTrack;
            shareTrack.engineTrackId = super.addShareSourceVideoTrack(sourceTrack.engineTrackId);
            if(shareTrack.engineTrackId == 0) {
                return 0;
            } else {
                this.registerTrack(shareTrack);
                return shareTrack.trackId;
            }
        }
    }

    /**
     * Creates the single mic track with an AudioRecord at 44100 Hz and 16-bit PCM using the
     * minimum buffer size; recording starts only when a composition begins. Throws
     * IllegalStateException without the record-audio permission, and returns 0 if a mic track
     * exists or creating the AudioRecord throws.
     */
    public int addMicTrack() {
        int result = 0;
        if(this.mMicTrack == null) {
            for(String permission : this.audioPermissions) {
                if(ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                    throw new IllegalStateException("MIC permission not granted!");
                }
            }

            AudioRecord audioRecord;
            try {
                int minBufferSize = AudioRecord.getMinBufferSize(44100, 1, android.media.AudioFormat.ENCODING_PCM_16BIT);
                // The AudioRecord is created here but not started.
                audioRecord = new AudioRecord(0, 44100, 1, android.media.AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            MicTrack micTrack = new MicTrack();
            this.mMicTrack = micTrack;
            micTrack.trackId = micTrack.hashCode();
            micTrack.audioRecord = audioRecord;
            micTrack.bitsPerSample = android.media.AudioFormat.ENCODING_PCM_16BIT;
            micTrack.sampleRate = 44100;
            micTrack.bitRate = 96000;
            micTrack.channels = 1;
            this.registerTrack(micTrack);
            result = this.mMicTrack.trackId;
        }

        return result;
    }

    /**
     * Starts a record track writing outputPath with its own MediaRecorder, using camera video, mic
     * audio or both. It needs at least one source, the matching permissions, a usable parent
     * directory, no recording in the view, and the id of a MediaRecordTrack. With the camera it
     * opens the camera, starts its preview, adds a player surface track for the recorder's
     * preview, and configures the recorder from a camcorder profile. Any failure rolls back the
     * flags, recorder and camera and returns false.
     */
    public boolean startMediaRecord(int trackId, String outputPath, boolean withCamera, boolean withAudio) {
        if(outputPath != null && (withCamera || withAudio) && !this.recordingActive.get()) {
            if(withAudio) {
                for(String permission : this.audioPermissions) {
                    if(ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                        return false;
                    }
                }
            }

            if(withCamera) {
                for(String permission : this.cameraPermissions) {
                    if(ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                        return false;
                    }
                }
            }

            File parentFile = new File(outputPath).getParentFile();
            if((parentFile.exists() && parentFile.isDirectory()) || parentFile.mkdirs()) {
                MediaTrack track = this.findTrack(trackId);
                if(track != null && track instanceof MediaRecordTrack) {
                    MediaRecordTrack recordTrack = (MediaRecordTrack)track;
                    if(recordTrack.recording.get()) {
                        return false;
                    } else {
                        // Runs before recordingActive is raised, so stopInternal closes the view's
                        // camera track before this record opens its own camera.
                        this.stopInternal();
                        this.recordingActive.getAndSet(true);
                        recordTrack.recording.getAndSet(true);
                        recordTrack.outputPath = outputPath;
                        recordTrack.recorder = new MediaRecorder();
                        recordTrack.recorder.reset();

                        try {
                            if(withCamera) {
                                // Target picture width follows the same quality rule as
                                // startCameraPreview: 320, 640 or 1280.
                                int targetWidth = 640;
                                if(recordTrack.quality == ECameraRecordQuality.EQualityLow) {
                                    targetWidth = 320;
                                } else if(recordTrack.quality == ECameraRecordQuality.EQualityHigh) {
                                    targetWidth = 1280;
                                }

                                CameraContext context = this.openCamera(targetWidth, recordTrack.frontCamera);
                                // The recorder was never started, so stop may throw; the finally
                                // clears the state in every case.
                                if(context == null) {
                                    try {
                                        recordTrack.recorder.stop();
                                        recordTrack.recorder.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        recordTrack.recorder = null;
                                        recordTrack.outputPath = null;
                                        recordTrack.recording.getAndSet(false);
                                        this.recordingActive.getAndSet(false);
                                    }

                                    return false;
                                }

                                recordTrack.cameraContext = context;

                                try {
                                    context.camera.startPreview();
                                } catch (Exception previewError) {
                                    previewError.printStackTrace();

                                    try {
                                        recordTrack.recorder.stop();
                                        recordTrack.recorder.release();
                                        this.closeCamera();
                                        recordTrack.cameraContext = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        recordTrack.recorder = null;
                                        recordTrack.outputPath = null;
                                        recordTrack.recording.getAndSet(false);
                                        this.recordingActive.getAndSet(false);
                                    }

                                    return false;
                                }

                                // This listener returns no frames, because the surface is filled
                                // by the recorder's preview display, which is set below.
                                recordTrack.engineTrackId = super.addSurfaceInputTrack(recordTrack.cameraContext.previewWidth, recordTrack.cameraContext.previewHeight, recordTrack.cameraContext.previewFrameRate, recordTrack.encodedFrames, recordTrack.sourceType, recordTrack.cameraContext.displayRotation, recordTrack.frontCamera, new MISOMediaPlayer.OnSurfaceInputTrackListener() {
                                    @Override
                                    public void onInterrupt(int id) {
                                    }

                                    @Override
                                    public void onStart(int id) {
                                    }

                                    @Override
                                    public MISOMediaPlayer.VideoFrame onFrameAvailable(int id) {
                                        return null;
                                    }

                                    @Override
                                    public void onFrameConsumed(int id) {
                                    }

                                    @Override
                                    public void onStop(int id) {
                                    }
                                });

                                super.setVideoTrackOffset(recordTrack.engineTrackId, recordTrack.insetLeft, recordTrack.insetTop, recordTrack.insetRight, recordTrack.insetBottom);
                                MISOMediaPlayer.EVideoScaleType scaleType;
                                if(recordTrack.fillCrop) {
                                    scaleType = MISOMediaPlayer.EVideoScaleType.EFillCrop;
                                } else {
                                    scaleType = null;
                                }

                                super.setVideoTrackScaleType(recordTrack.engineTrackId, scaleType);
                                // The camera is unlocked for MediaRecorder.setCamera and locked
                                // again before it closes on failure or finish.
                                recordTrack.cameraContext.camera.unlock();
                                recordTrack.recorder.setCamera(recordTrack.cameraContext.camera);
                                recordTrack.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                                if(withAudio) {
                                    recordTrack.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                }

                                if(!recordTrack.frontCamera) {
                                    recordTrack.recorder.setOrientationHint(recordTrack.cameraContext.displayRotation);
                                } else {
                                    recordTrack.recorder.setOrientationHint((360 - recordTrack.cameraContext.displayRotation) % 360);
                                }

                                int cameraId = recordTrack.frontCamera?1:0;
                                int profileQuality = 5;
                                // Same bit-rate rule as camera file recording: preview width times
                                // height times 2, 4 or 8.
                                int videoBitRate = recordTrack.cameraContext.previewWidth * recordTrack.cameraContext.previewHeight * 4;
                                if(recordTrack.quality == ECameraRecordQuality.EQualityLow) {
                                    videoBitRate = recordTrack.cameraContext.previewWidth * recordTrack.cameraContext.previewHeight * 2;
                                    profileQuality = 4;
                                } else if(recordTrack.quality == ECameraRecordQuality.EQualityHigh) {
                                    profileQuality = 6;
                                    videoBitRate = recordTrack.cameraContext.previewWidth * recordTrack.cameraContext.previewHeight * 8;
                                }

                                CamcorderProfile profile = CamcorderProfile.get(cameraId, profileQuality);
                                profile.videoFrameRate = 30;
                                profile.videoBitRate = videoBitRate;
                                profile.videoFrameWidth = recordTrack.cameraContext.previewWidth;
                                profile.videoFrameHeight = recordTrack.cameraContext.previewHeight;
                                if(withAudio) {
                                    profile.audioSampleRate = 44100;
                                    profile.audioChannels = 1;
                                    profile.audioBitRate = 96000;
                                }

                                recordTrack.recorder.setProfile(profile);
                                recordTrack.recorder.setVideoSize(recordTrack.cameraContext.previewWidth, recordTrack.cameraContext.previewHeight);
                                Surface previewSurface = this.getVideoTrackSurface(recordTrack.engineTrackId);
                                recordTrack.recorder.setPreviewDisplay(previewSurface);
                                this.setShouldClearWithBackgroundColorInternal(false);
                                this.setRenderMode(1);
                                this.setVideoTrackDirectInput(recordTrack.engineTrackId, true);
                            } else {
                                // The audio-only path sets the mic source, the default format and
                                // encoder, and 44100 Hz mono at 96000 bps by hand.
                                recordTrack.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                recordTrack.recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                                recordTrack.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                                recordTrack.recorder.setAudioSamplingRate(44100);
                                recordTrack.recorder.setAudioChannels(1);
                                recordTrack.recorder.setAudioEncodingBitRate(96000);
                            }

                            recordTrack.recorder.setOutputFile(outputPath);
                            recordTrack.recorder.prepare();
                            recordTrack.recorder.start();
                            recordTrack.recording.getAndSet(true);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                try {
                                    recordTrack.recorder.stop();
                                } catch (Exception stopError) {
                                    stopError.printStackTrace();
                                }
                                recordTrack.recorder.release();
                                // Camera cleanup runs only when a camera was opened; the camera is
                                // locked again before closing.
                                if(recordTrack.cameraContext != null) {
                                    recordTrack.cameraContext.camera.lock();
                                    this.closeCamera();
                                    recordTrack.cameraContext = null;
                                }
                            } catch (Exception cleanupError) {
                                cleanupError.printStackTrace();
                            } finally {
                                recordTrack.recorder = null;
                                recordTrack.outputPath = null;
                                recordTrack.recording.getAndSet(false);
                                this.recordingActive.getAndSet(false);
                                this.setRenderMode(0);
                                this.setVideoTrackDirectInput(recordTrack.engineTrackId, false);
                            }

                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stops and releases the recorder, closes its camera and restarts the view's own camera
     * preview. It then replaces the record's surface track in the player with a media file track
     * of the recorded output, so the same trackId now plays the file. If stopping throws,
     * outputPath is cleared before the file track is added. Returns true whenever the track was
     * recording.
     */
    public boolean finishMediaRecord(int trackId) {
        MediaTrack track = this.findTrack(trackId);
        if(track != null && track instanceof MediaRecordTrack) {
            MediaRecordTrack recordTrack = (MediaRecordTrack)track;
            if(!recordTrack.recording.get()) {
                return false;
            } else {
                try {
                    recordTrack.recorder.stop();
                    recordTrack.recorder.release();
                    if(recordTrack.cameraContext != null) {
                        recordTrack.cameraContext.camera.lock();
                        this.closeCamera();
                        recordTrack.cameraContext = null;
                        if (!recordingActive.get()) {
                            super.resume();

                            startCameraPreview(true);
                        }
                    }

                    super.removeTrack(recordTrack.engineTrackId);
                } catch (Exception e) {
                    e.printStackTrace();
                    recordTrack.outputPath = null;
                } finally {
                    recordTrack.recorder = null;
                    recordTrack.recording.getAndSet(false);
                    this.recordingActive.getAndSet(false);
                    super.removeTrack(recordTrack.engineTrackId);
                    // Play mode is passed as null, and the returned player id becomes the record's
                    // engineTrackId.
                    recordTrack.engineTrackId = super.addMediaFileTrack(recordTrack.outputPath, (MISOMediaPlayer.EPlayMode)null);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes the record with this trackId from the list only. The player track is not touched
     * here; removeTrack removes it separately. Share tracks that pointed at the removed record
     * lose their source, and startProcess then skips them.
     */
    public final void unregisterTrack(int trackId) {
        this.trackLock.writeLock().lock();

        try {
            MediaTrack removedTrack = null;
            for(int index = this.tracks.size() - 1; index >= 0; --index) {
                MediaTrack track = this.tracks.get(index);
                if(track != null && track.trackId == trackId) {
                    this.tracks.remove(index);
                    removedTrack = track;
                    break;
                }
            }

            if(removedTrack != null) {
                // detach share tracks that pointed at the removed track
                for(int index = this.tracks.size() - 1; index >= 0; --index) {
                    MediaTrack track = this.tracks.get(index);
                    if(track != null && track instanceof ShareSourceVideoTrack) {
                        ShareSourceVideoTrack shareTrack = (ShareSourceVideoTrack)track;
                        if(shareTrack.sourceTrack == removedTrack) {
                            shareTrack.sourceTrack = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.trackLock.writeLock().unlock();
        }
    }

    /**
     * Adds the single camera track. Returns 0 if one already exists, if recording runs, or if
     * permission is missing. No camera opens until startCameraPreview or play.
     */
    public int addCameraTrack(boolean frontCamera, boolean recordToFile, ECameraRecordQuality quality) {
        return this.addCameraTrackInternal(frontCamera, recordToFile, quality, false);
    }

    /**
     * replace lets switchCamera reuse the existing record after disposing its camera. The record,
     * its trackId and its place in the list stay the same.
     */
    public final int addCameraTrackInternal(boolean frontCamera, boolean recordToFile, ECameraRecordQuality quality, boolean replace) {
        if(this.cameraTrack != null && this.cameraTrack.recording.get()) {
            return 0;
        } else if(!replace && this.cameraTrack != null) {
            return 0;
        } else {
            for(String permission : this.cameraPermissions) {
                if(ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                    return 0;
                }
            }

            if(this.cameraTrack != null) {
                this.disposeCameraTrack();
            }

            // Created only when none exists, so insets and other stored settings survive a
            // replace.
            if(this.cameraTrack == null) {
                this.cameraTrack = new CameraTrack();
            }

            this.cameraTrack.frontCamera = frontCamera;
            this.cameraTrack.recordToFile = recordToFile;
            this.cameraTrack.quality = quality;
            this.cameraTrack.trackId = this.cameraTrack.hashCode();
            this.registerTrack(this.cameraTrack);
            return this.cameraTrack.trackId;
        }
    }

    public void removeMicTrack() {
        this.releaseMicTrack();
    }

    /**
     * Only registers a record; nothing is added to the player until startMediaRecord.
     */
    public int addMediaRecordTrack(boolean frontCamera, ECameraRecordQuality quality) {
        MediaRecordTrack recordTrack = new MediaRecordTrack();
        recordTrack.frontCamera = frontCamera;
        recordTrack.quality = quality;
        recordTrack.trackId = recordTrack.hashCode();
        this.registerTrack(recordTrack);
        return recordTrack.trackId;
    }

    /**
     * Only removes the record from this view's list.
     */
    public void removeMediaRecord(int trackId) {
        this.unregisterTrack(trackId);
    }

    /**
     * Linear search under the read lock. The do-while skips null entries and returns null at the
     * end of the list.
     */
    public final MediaTrack findTrack(int trackId) {
        this.trackLock.readLock().lock();

        MediaTrack track;
        try {
            Iterator<MediaTrack> iterator = this.tracks.iterator();

            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                track = iterator.next();
            } while(track == null || track.trackId != trackId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            this.trackLock.readLock().unlock();
        }

        return track;
    }

    /**
     * Appends under the write lock and ignores null and records already present, so registering
     * the reused camera record again keeps its position.
     */
    public final void registerTrack(MediaTrack track) {
        if(track == null) {
            return;
        }

        this.trackLock.writeLock().lock();

        try {
            if(!this.tracks.contains(track)) {
                this.tracks.add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.trackLock.writeLock().unlock();
        }
    }

}
