/*
 * Re-encodes a time window of a media file at a new playback speed into an MP4 file, with H.264
 * video and AAC audio. startInternal checks the arguments, reads the source tracks, configures
 * decoders, encoders and the muxer, and then starts one extract-and-decode thread for each usable
 * track. Each of those threads starts its own encode-and-mux thread. Video frames go from the
 * decoder through a MISOSurface layer into the encoder's input surface. Decoded PCM goes through
 * an AudioTransformer when the speed is not 1, then through a bounded queue that an empty sentinel
 * frame closes. All threads of a job share one MediaInfo, and whichever side finishes last
 * releases everything and calls the listener once.
 */
package com.selnelor.mediaedit.tool;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.AudioTransformer;
import com.vellatro.mediaeditbase.MISOSurface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VideoSpeedChanger
{

    /**
     * Selects the largest output dimension (960, 1280 or 1920 pixels for low, normal and high) and
     * the bitrate divisor used in startInternal; a null quality becomes EQualityNormal.
     */
    public static enum EComposeQualityType
    {
        EQualityLow, EQualityNormal, EQualityHigh
    };

    /**
     * Callbacks run on the worker threads, not on the caller of start. onProgress is only called
     * with a value larger than any value reported before. onFinish receives the wall-clock
     * milliseconds since start, and onInterrupt is called instead whenever the cancelled flag is
     * set at the end, whether by the caller or by a failure.
     */
    public static interface OnComposerStateListener
    {

	void onProgress(String sourcePath, String targetPath, int progress);

	void onFinish(String sourcePath, String targetPath, long duration);

	void onInterrupt(String sourcePath, String targetPath);
    };

    /**
     * One chunk of PCM passed from the audio decode thread to the audio encode thread; an instance
     * whose bytes or bufferInfo is null is the end-of-stream sentinel.
     */
    public class AudioFrameData
    {

	public byte[] bytes;
	public MediaCodec.BufferInfo bufferInfo;
    };

    /**
     * Holds every setting, codec, flag and counter of one conversion job. Fields filled in
     * startInternal are only read after the threads start; state shared by threads at run time
     * goes through the atomics, latches, queue and muxLock.
     */
    public class MediaInfo
    {

	public OnComposerStateListener listener;
	/**
	 * Supplied by the caller and polled by every worker loop; it may be null, in which case
	 * failAudio or failVideo creates one set to true.
	 */
	public AtomicBoolean cancelled;

	public String errorMessage;

	public long startTimeMillis;

	public String sourcePath;
	public String targetPath;

	/**
	 * Both are normalised in startInternal: a negative start becomes 0 and a negative end becomes
	 * the longest track duration.
	 */
	public long startTimeUs = -1L;
	public long endTimeUs = -1L;
	public float speed = 1.0f;
	public EComposeQualityType quality;

	public MediaMuxer muxer;
	public boolean muxerStarted;

	/**
	 * Percent of audio written, raised only by the audio encode thread; it is averaged with
	 * audioPercent to form the reported progress.
	 */
	public AtomicInteger audioProgress = new AtomicInteger( 0 );
	/**
	 * Length of the requested window, end minus start, used when a track has no usable duration.
	 */
	public long selectedDurationUs;
	/**
	 * Audio length that falls inside the window, e.g. an 8 s audio track with a 2 s to 10 s window
	 * gives 6 s; it scales the audio progress.
	 */
	public long totalDurationUs;
	/**
	 * Longest duration among the tracks' format durations, 0 when none declares one.
	 */
	public long maxDurationUs;

	public int audioTrackIndex = -1;
	public MediaExtractor audioExtractor;
	public AudioExtractAndDecodeThread audioExtractThread;
	public AudioTransformer audioTransformer;
	public AudioEncodeAndMuxThread audioEncodeThread;
	public MediaCodec audioDecoder;
	public MediaCodec audioEncoder;
	public int audioMuxTrackIndex = -1;
	/**
	 * Capacity 64: put blocks the decode thread when the encoder falls behind, which bounds the
	 * PCM held in memory.
	 */
	public LinkedBlockingDeque<AudioFrameData> audioFrameQueue = new LinkedBlockingDeque<AudioFrameData>(
		64 );
	/**
	 * Released when the audio track is added to the muxer, or when the audio side fails or ends,
	 * so a video side waiting to start the muxer does not hang.
	 */
	public CountDownLatch audioTrackReady = new CountDownLatch( 1 );
	/**
	 * Set first thing in the audio decode thread; tryFinishVideo only waits for the audio side
	 * once this is true.
	 */
	public AtomicBoolean audioExtractStarted = new AtomicBoolean( false );
	public AtomicBoolean audioExtractDone = new AtomicBoolean( false );
	/**
	 * Holds the video percent, written by the video encode thread and only ever raised.
	 */
	public AtomicInteger audioPercent = new AtomicInteger( 0 );

	/**
	 * Running output timestamp for speed-changed audio, advanced by each chunk's duration as
	 * derived from audioBytesPerSecond.
	 */
	public long audioPresentationTimeUs;

	public long audioDurationUs;
	/**
	 * Source sample rate times bytes per sample times channels, e.g. 44100 * 2 * 2 = 176400 for
	 * 16-bit stereo.
	 */
	public long audioBytesPerSecond;

	/**
	 * Read from the source audio format; each stays 0 when the key is absent.
	 */
	public int pcmEncoding;
	public int channelCount;
	public int sampleRate;

	/**
	 * Holds a PCM encoding constant, not a channel layout; the speed transform runs only when it
	 * equals 16-bit PCM.
	 */
	public int audioChannelMode;
	public int audioChannels;
	public int audioSampleRate;
	public int audioBitrate;
	public int audioBitrateTarget;

	/**
	 * Source video properties from the track format; each stays 0 when its key is absent.
	 */
	public int sourceWidth;
	public int sourceHeight;
	public int sourceFrameRate;
	public int videoBitrate;
	public int rotationDegrees;
	public int sourceIFrameInterval;

	/**
	 * Encoder settings computed in startInternal from the source values, the quality and the
	 * encoder's capabilities.
	 */
	public int targetWidth;
	public int targetHeight;
	public int pixelCount;
	public int targetFrameRate;
	public int targetBitrate;
	public int iFrameInterval;

	public MediaFormat audioTrackFormat;
	public MediaFormat audioOutputFormat;

	public long videoDurationUs;
	/**
	 * Video length that falls inside the window, derived like totalDurationUs; it scales the video
	 * progress.
	 */
	public long videoTotalDurationUs;

	public MediaFormat videoTrackFormat;
	public MediaFormat videoOutputFormat;

	public MediaExtractor videoExtractor;
	public int videoTrackIndex = -1;
	public MISOSurface renderSurface;
	/**
	 * Layer created on renderSurface by the video decode thread; its input surface is the video
	 * decoder's output.
	 */
	public int surfaceLayerId;
	public MediaCodec videoDecoder;
	public VideoExtractAndDecodeThread videoExtractThread;
	public int videoMuxTrackIndex = -1;
	public MediaCodec videoEncoder;
	public VideoEncodeAndMuxThread videoEncodeThread;
	public CountDownLatch videoTrackReady = new CountDownLatch( 1 );
	/**
	 * Set when the video side ends or fails; tryFinishAudio waits for it when the source has a
	 * video track.
	 */
	public AtomicBoolean videoDone = new AtomicBoolean( false );

	/**
	 * Shared high-water mark of reported progress, so the two encode threads together never report
	 * a lower value after a higher one.
	 */
	public AtomicInteger lastReportedPercent = new AtomicInteger();

	/**
	 * Guards muxerStarted so only the first encode thread to reach it calls muxer.start.
	 */
	public ReentrantLock muxLock = new ReentrantLock();

	/**
	 * getAndSet lets exactly one finishing side release the job and notify the listener.
	 */
	public AtomicBoolean finishNotified = new AtomicBoolean( false );

	private MediaInfo()
	{
	}

    };

    /**
     * Jobs keyed by source path; a new job on the same source replaces the earlier entry, so
     * getError reports only the latest one.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos = new ConcurrentHashMap();

    /**
     * Reads video samples, decodes them onto the render layer, drops frames outside the window or
     * skipped for speed-up, and draws kept frames into the encoder with rescaled timestamps.
     */
    public class VideoExtractAndDecodeThread extends Thread
    {

	public MediaInfo mediaInfo;

	@Override
	public void run()
	{
	    try
	    {
		// The extractor is created on this thread and selects only the video track chosen in
		// startInternal.
		mediaInfo.videoExtractor = new MediaExtractor();
		mediaInfo.videoExtractor.setDataSource( mediaInfo.sourcePath );
		mediaInfo.videoExtractor.selectTrack( mediaInfo.videoTrackIndex );
		// Decoding has to begin at a sync frame, so the seek goes back to the one before the
		// start; frames before startTimeUs are decoded but dropped below.
		if ( mediaInfo.startTimeUs > 0 )
		{
		    mediaInfo.videoExtractor.seekTo( mediaInfo.startTimeUs,
			    MediaExtractor.SEEK_TO_PREVIOUS_SYNC );
		}

		// Layer setup and decoder configuration happen while the output surface is locked, so the
		// layer exists and is bound before any frame arrives.
		mediaInfo.renderSurface.lockOutputSurface();
		mediaInfo.renderSurface.initRender();

		mediaInfo.surfaceLayerId = mediaInfo.renderSurface
			.addSurfaceInputLayer( mediaInfo.sourceWidth,
				mediaInfo.sourceHeight, 0, 0, 0, 0, null,
				-mediaInfo.rotationDegrees, null );

		// Rotation is set to 0 on the decoder format, so it is applied only once, by the layer.
		mediaInfo.videoTrackFormat.setInteger( MediaFormat.KEY_ROTATION, 0 );
		// Passing the layer's input surface makes decoded frames go to the layer instead of to
		// byte buffers.
		mediaInfo.videoDecoder.configure(
			mediaInfo.videoTrackFormat,
			mediaInfo.renderSurface
				.getInputLayerSurface( mediaInfo.surfaceLayerId ),
			null, 0 );

		mediaInfo.renderSurface.unlockOutputSurface();

		mediaInfo.renderSurface
			.setLayerDrawState( mediaInfo.surfaceLayerId, 0x79 );

		// The encoder is started before the encode thread, which dequeues its output at once.
		mediaInfo.videoEncoder.start();

		mediaInfo.videoDecoder.start();

		mediaInfo.videoEncodeThread = new VideoEncodeAndMuxThread();
		mediaInfo.videoEncodeThread.mediaInfo = mediaInfo;
		mediaInfo.videoEncodeThread.start();

		// -1 means no frame has been kept yet, so the first frame in the window is always drawn.
		long lastRenderedTimeUs = -1;
		boolean videoExtractEOS = false;
		boolean videoInputEOS = false;

		MediaCodec.BufferInfo videoExtractBufferInfo = new MediaCodec.BufferInfo();
		while ( !videoExtractEOS
			&& ( ( mediaInfo.cancelled == null ) || ( !mediaInfo.cancelled
				.get() ) ) )
		{
		    // input end of stream
		    int inputSize = 0;

		    ByteBuffer buffer = null;
		    // Once end-of-stream has been queued no more input buffers are requested, and index -1
		    // also stops the extractor from advancing.
		    int index = videoInputEOS ? -1 : mediaInfo.videoDecoder
			    .dequeueInputBuffer( 500000 );// 500ms
		    if ( index >= 0 )
		    {
			buffer = mediaInfo.videoDecoder.getInputBuffer( index );
			inputSize = mediaInfo.videoExtractor.readSampleData(
				buffer, 0 );

			// A negative read size means the track has no more samples, so an empty end-of-stream
			// buffer is queued.
			if ( inputSize < 0 )
			{
			    mediaInfo.videoDecoder.queueInputBuffer( index, 0,
				    0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
			    videoInputEOS = true;
			}

			if ( !videoInputEOS )
			{
			    long presentationTimeUs = mediaInfo.videoExtractor
				    .getSampleTime();
			    mediaInfo.videoDecoder.queueInputBuffer( index, 0,
				    inputSize, presentationTimeUs,
				    mediaInfo.videoExtractor.getSampleFlags() );
			}
		    }
		    // Without a free input buffer the same sample is fed on a later pass, after the ready
		    // output has been drained below.

		    int outputIndex = mediaInfo.videoDecoder.dequeueOutputBuffer(
			    videoExtractBufferInfo, 0 );
		    switch ( outputIndex )
		    {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			case MediaCodec.INFO_TRY_AGAIN_LATER:
			    break;
			default:

			    // Decoding stops at the first frame past the window end. Frames before startTimeUs
			    // are released below without rendering.
			    if ( videoExtractBufferInfo.presentationTimeUs > mediaInfo.endTimeUs )
			    {
				mediaInfo.videoDecoder.releaseOutputBuffer(
					outputIndex, false );
				videoExtractEOS = true;
				break;
			    }

			    // Drains every output buffer that is ready, with a zero timeout, before going back
			    // to feed more input.
			    for ( ; outputIndex >= 0; outputIndex = mediaInfo.videoDecoder
				    .dequeueOutputBuffer( videoExtractBufferInfo,
					    0 ) )
			    {
				if ( ( videoExtractBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
				{
				    videoExtractEOS = true;
				}
				// Empty buffers, such as a bare end-of-stream marker, carry no frame and are
				// released without rendering, as are frames before the window start.
				if ( videoExtractBufferInfo.size <= 0
					|| videoExtractBufferInfo.presentationTimeUs < mediaInfo.startTimeUs )
				{
				    mediaInfo.videoDecoder.releaseOutputBuffer(
					    outputIndex, false );
				    continue;
				}

				// - skip frame for speed up
				if ( mediaInfo.speed > 1.0f
					&& mediaInfo.sourceFrameRate > 0 )
				{
				    // The integer frame interval is computed first and then scaled: at 30 fps and
				    // speed 2, 1000000 / 30 = 33333, times 2 gives 66666 µs, so a frame 33333 µs
				    // after the last kept one is dropped and about every other frame is kept.
				    long frameStep = ( long ) ( ( long ) ( 1000000 / mediaInfo.sourceFrameRate ) * mediaInfo.speed );
				    if ( lastRenderedTimeUs >= 0
					    && ( videoExtractBufferInfo.presentationTimeUs - lastRenderedTimeUs ) < frameStep )
				    {
					mediaInfo.videoDecoder
						.releaseOutputBuffer(
							outputIndex, false );
					continue;
				    }
				    lastRenderedTimeUs = videoExtractBufferInfo.presentationTimeUs;
				}

				// Rendering the buffer to the layer surface must come before drawFrame, which
				// composites the layer into the encoder's surface.
				mediaInfo.videoDecoder.releaseOutputBuffer(
					outputIndex, true );

				// draw to surface, and render to input surfaces
				// of encoder
				mediaInfo.renderSurface.lockOutputSurface();
				mediaInfo.renderSurface
					.drawFrame( videoExtractBufferInfo.presentationTimeUs );

				// presentation time in nanoseconds, relative to
				// the start time and scaled by speed
				long presentationTimeNs = ( long ) ( ( videoExtractBufferInfo.presentationTimeUs - mediaInfo.startTimeUs )
					/ mediaInfo.speed * 1000.0f );
				mediaInfo.renderSurface
					.setPresentationTime( presentationTimeNs );
				mediaInfo.renderSurface.flushAllInputToOutput();
				mediaInfo.renderSurface.unlockOutputSurface();
			    }
			    break;
		    }

		    // The extractor only advances when a sample was queued; without a free input buffer
		    // the same sample is read again on the next pass.
		    if ( !videoExtractEOS )
		    {
			if ( index >= 0 )
			{
			    mediaInfo.videoExtractor.advance();
			}
		    }
		    else
		    {
			// The loop exits right after this, so the encoder gets end-of-input once, which lets
			// the encode thread see its end-of-stream buffer.
			mediaInfo.videoEncoder.signalEndOfInputStream();
		    }

		}// end of while

	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		// failVideo sets the shared cancelled flag, which stops the audio threads as well.
		failVideo( VideoSpeedChanger.this, mediaInfo, e );

		try
		{
		    // Ends the encoder's input so the encode thread, if it runs, can drain and stop.
		    mediaInfo.videoEncoder.signalEndOfInputStream();

		}
		catch ( Exception e2 )
		{
		    e2.printStackTrace();
		}

		// Without a started encode thread nothing else ends the video side.
		if ( mediaInfo.videoEncodeThread == null )
		{
		    tryFinishVideo( VideoSpeedChanger.this, mediaInfo );
		}

	    }
	}

	private VideoExtractAndDecodeThread()
	{
	}
    };

    /**
     * Pulls encoded video from the encoder, adds the video track to the muxer, waits for the audio
     * track, starts the muxer once, writes samples and reports combined progress.
     */
    public class VideoEncodeAndMuxThread extends Thread
    {

	public MediaInfo mediaInfo;

	@Override
	public void run()
	{
	    try
	    {
		boolean videoEncodeEOS = false;
		MediaCodec.BufferInfo videoEncodeBufferInfo = new MediaCodec.BufferInfo();

		while ( !videoEncodeEOS
			&& ( ( mediaInfo.cancelled == null ) || ( !mediaInfo.cancelled
				.get() ) ) )
		{
		    // mux video frames

		    // check for end of stream
		    if ( ( videoEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
		    {
			// end of stream
			videoEncodeEOS = true;
			mediaInfo.videoEncoder.flush();
		    }

		    // A one-second timeout keeps the cancelled flag polled at least once a second while
		    // the encoder is idle.
		    int outputIndex = mediaInfo.videoEncoder
			    .dequeueOutputBuffer( videoEncodeBufferInfo,
				    1000000L );// 1000ms

		    switch ( outputIndex )
		    {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			    break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			    // The encoder's output format arrives before its first data buffer, so the track
			    // index is set before any writeSampleData.
			    mediaInfo.videoOutputFormat = mediaInfo.videoEncoder
				    .getOutputFormat();
			    if ( mediaInfo.videoOutputFormat != null )
			    {
				mediaInfo.videoMuxTrackIndex = mediaInfo.muxer
					.addTrack( mediaInfo.videoOutputFormat );

				// present video track added
				mediaInfo.videoTrackReady.countDown();
				// The audio latch is only awaited when an audio encoder exists; a failed or
				// finished audio side counts it down, so this wait always ends.
				if ( mediaInfo.audioEncoder != null )
				{
				    try
				    {
					mediaInfo.audioTrackReady.await();
				    }
				    catch ( Exception e )
				    {
					e.printStackTrace();
				    }
				}

				// Both encode threads reach this block, and the lock with the muxerStarted check
				// makes only the first one start the muxer.
				mediaInfo.muxLock.lock();
				try
				{
				    if ( !mediaInfo.muxerStarted )
				    {
					mediaInfo.muxerStarted = true;
					mediaInfo.muxer.start();
				    }
				}
				catch ( Exception e )
				{
				    e.printStackTrace();
				}
				finally
				{
				    mediaInfo.muxLock.unlock();
				}
			    }
			    else
			    {
				// Returning still runs the finally block, so tryFinishVideo ends the job with the
				// cancelled flag set.
				failVideo( VideoSpeedChanger.this, mediaInfo, new RuntimeException(
					"video output format exception" ) );
				return;
			    }
			    break;

			case MediaCodec.INFO_TRY_AGAIN_LATER:
			    break;
			default:
			    for ( ; outputIndex >= 0; outputIndex = mediaInfo.videoEncoder
				    .dequeueOutputBuffer( videoEncodeBufferInfo,
					    0 ) )
			    {
				ByteBuffer writeBuffer = mediaInfo.videoEncoder
					.getOutputBuffer( outputIndex );

				try
				{
				    // A failed write is only logged, and the loop goes on with the next buffer.
				    mediaInfo.muxer.writeSampleData(
					    mediaInfo.videoMuxTrackIndex,
					    writeBuffer, videoEncodeBufferInfo );
				}
				catch ( Exception e )
				{
				    e.printStackTrace();
				}
				// Kept before the buffer goes back to the encoder; the progress below uses it.
				final long muxedPtsUs = videoEncodeBufferInfo.presentationTimeUs;

				mediaInfo.videoEncoder.releaseOutputBuffer(
					outputIndex, false );

				if ( mediaInfo.listener != null )
				{
				    // Progress measures output time against the window length divided by speed: a
				    // 10000000 µs window at speed 2 gives 5000000 µs, so a muxed timestamp of
				    // 2500000 µs is 50 percent.
				    long totalPercentTimeUs = mediaInfo.videoTotalDurationUs;
				    if ( mediaInfo.speed != 1.0f )
				    {
					totalPercentTimeUs /= mediaInfo.speed;
				    }
				    int videoPercent = ( int ) ( muxedPtsUs * 100.0f / ( totalPercentTimeUs ) );
				    if ( mediaInfo.audioPercent.get() < videoPercent )
				    {
					mediaInfo.audioPercent
						.getAndSet( videoPercent );
				    }

				    int progress = mediaInfo.audioPercent.get();
				    // With an audio track both sides count equally, e.g. audio 40 and video 60
				    // report 50.
				    if ( mediaInfo.audioTrackIndex >= 0 )
				    {
					progress = ( mediaInfo.audioProgress.get() + mediaInfo.audioPercent
						.get() ) / 2;
				    }
				    // Only increases are reported; a callback exception is logged and does not
				    // stop muxing.
				    if ( progress > mediaInfo.lastReportedPercent
					    .get() )
				    {
					mediaInfo.lastReportedPercent
						.getAndSet( progress );

					try
					{
					    mediaInfo.listener
						    .onProgress( mediaInfo.sourcePath,
							    mediaInfo.targetPath,
							    progress );
					}
					catch ( Exception e )
					{
					    e.printStackTrace();
					}
				    }
				}

			    }

			    break;
		    }// end of switch

		}// end of while

	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		failVideo( VideoSpeedChanger.this, mediaInfo, e );
	    }
	    finally
	    {

		// Runs on every exit, including failure and early return, so the video side always reports
		// that it is done.
		tryFinishVideo( VideoSpeedChanger.this, mediaInfo );

	    }

	}
    };

    /**
     * Reads audio samples up to the window end, decodes them to PCM, changes their speed when
     * needed, and queues the PCM for the audio encode thread, closing the queue with a sentinel.
     */
    public class AudioExtractAndDecodeThread extends Thread
    {

	public MediaInfo mediaInfo;

	@Override
	public void run()
	{
	    try
	    {
		// Set before anything can fail, so tryFinishVideo waits for this side from now on.
		mediaInfo.audioExtractStarted.getAndSet( true );
		mediaInfo.audioExtractor = new MediaExtractor();
		mediaInfo.audioExtractor.setDataSource( mediaInfo.sourcePath );
		mediaInfo.audioExtractor.selectTrack( mediaInfo.audioTrackIndex );

		// Both codecs run before the encode thread starts taking frames from the queue.
		mediaInfo.audioEncoder.start();
		mediaInfo.audioDecoder.start();

		mediaInfo.audioEncodeThread = new AudioEncodeAndMuxThread();
		mediaInfo.audioEncodeThread.mediaInfo = mediaInfo;
		mediaInfo.audioEncodeThread.start();

		boolean audioExtractEOS = false;
		boolean audioInputEOS = false;

		byte[] speedByteBuffer = null;
		int readSize;

		MediaCodec.BufferInfo audioExtractBufferInfo = new MediaCodec.BufferInfo();

		// Decoded audio is not filtered against startTimeUs; the seek alone positions the start.
		if ( mediaInfo.startTimeUs > 0 )
		{
		    mediaInfo.audioExtractor.seekTo( mediaInfo.startTimeUs,
			    MediaExtractor.SEEK_TO_CLOSEST_SYNC );
		}

		while ( !audioExtractEOS
			&& ( ( mediaInfo.cancelled == null ) || ( !mediaInfo.cancelled
				.get() ) ) )
		{
		    // step 1.1: decode audio buffer

		    // input end of stream
		    int inputSize = 0;

		    ByteBuffer buffer = null;
		    int index = audioInputEOS ? -1 : mediaInfo.audioDecoder
			    .dequeueInputBuffer( 500000 );// 500ms
		    if ( index >= 0 )
		    {
			buffer = mediaInfo.audioDecoder.getInputBuffer( index );
			inputSize = mediaInfo.audioExtractor.readSampleData(
				buffer, 0 );

			// At the end of the track an empty end-of-stream buffer is queued, stamped with the
			// extractor's current sample time.
			if ( inputSize < 0 )
			{
			    mediaInfo.audioDecoder.queueInputBuffer( index, 0,
				    0, mediaInfo.audioExtractor.getSampleTime(),
				    MediaCodec.BUFFER_FLAG_END_OF_STREAM );
			    audioInputEOS = true;
			}

			if ( !audioInputEOS )
			{
			    long presentationTimeUs = mediaInfo.audioExtractor
				    .getSampleTime();
			    // cut audio at the end time
			    if ( presentationTimeUs > mediaInfo.endTimeUs )
			    {
				// The sample past the window end is not decoded; its input buffer carries only the
				// end-of-stream flag.
				mediaInfo.audioDecoder.queueInputBuffer( index, 0,
					0, presentationTimeUs,
					MediaCodec.BUFFER_FLAG_END_OF_STREAM );
				audioInputEOS = true;
			    }
			    else
			    {
				mediaInfo.audioDecoder.queueInputBuffer( index, 0,
					inputSize, presentationTimeUs,
					mediaInfo.audioExtractor
						.getSampleFlags() );
			    }
			}
		    }
		    // Without a free input buffer the same sample is fed on a later pass, after the ready
		    // output has been drained below.

		    int outputIndex = mediaInfo.audioDecoder.dequeueOutputBuffer(
			    audioExtractBufferInfo, 0 );
		    switch ( outputIndex )
		    {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			case MediaCodec.INFO_TRY_AGAIN_LATER:
			    break;
			default:
			    for ( ; outputIndex >= 0; outputIndex = mediaInfo.audioDecoder
				    .dequeueOutputBuffer( audioExtractBufferInfo,
					    0 ) )
			    {
				if ( ( audioExtractBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
				{
				    audioExtractEOS = true;
				}
				if ( audioExtractBufferInfo.size <= 0 )
				{
				    mediaInfo.audioDecoder.releaseOutputBuffer(
					    outputIndex, false );
				    continue;
				}

				buffer = mediaInfo.audioDecoder
					.getOutputBuffer( outputIndex );

				// The PCM is copied into its own array so the decoder buffer can be released at
				// once; the position is then reset to the buffer info's offset.
				buffer.position( audioExtractBufferInfo.offset );
				buffer.limit( audioExtractBufferInfo.offset
					+ audioExtractBufferInfo.size );
				byte[] decodeBytes = new byte[audioExtractBufferInfo.size];
				buffer.get( decodeBytes );
				buffer.position( audioExtractBufferInfo.offset );

				// transform to target speed
				if ( ( mediaInfo.speed != 1.0f )
					&& ( mediaInfo.audioChannelMode == AudioFormat.ENCODING_PCM_16BIT ) )
				{
				    // The transformer is created once, with the source sample rate and channel
				    // count, and gets the speed again with every buffer.
				    if ( mediaInfo.audioTransformer == null )
				    {
					mediaInfo.audioTransformer = new AudioTransformer(
						mediaInfo.sampleRate,
						mediaInfo.channelCount );
				    }
				    mediaInfo.audioTransformer
					    .setSpeed( mediaInfo.speed );
				    mediaInfo.audioTransformer.writeBytesToStream(
					    decodeBytes, decodeBytes.length );

				    // Reads from the transformer until it has nothing left. Each chunk is copied
				    // because speedByteBuffer is reused on the next read.
				    do
				    {
					if ( speedByteBuffer == null )
					{
					    speedByteBuffer = new byte[65536];
					}

					readSize = mediaInfo.audioTransformer
						.readBytesFromStream(
							speedByteBuffer,
							speedByteBuffer.length );
					if ( readSize > 0 )
					{
					    byte[] bytes = new byte[readSize];
					    System.arraycopy( speedByteBuffer, 0,
						    bytes, 0, readSize );

					    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					    bufferInfo.offset = 0;
					    bufferInfo.size = readSize;
					    bufferInfo.flags = audioExtractBufferInfo.flags;
					    // Timestamps come from the bytes produced so far: 4096 bytes at 176400
					    // bytes per second last 23219 µs, so the next chunk starts 23219 µs later.
					    bufferInfo.presentationTimeUs = mediaInfo.audioPresentationTimeUs;

					    long durationUs = ( long ) ( ( ( float ) readSize / mediaInfo.audioBytesPerSecond ) * 1000000.0f );
					    mediaInfo.audioPresentationTimeUs += durationUs;

					    AudioFrameData frameData = new AudioFrameData();
					    frameData.bytes = bytes;
					    frameData.bufferInfo = bufferInfo;

					    // Blocks while the queue holds 64 frames, pausing decoding until the
					    // encoder catches up.
					    mediaInfo.audioFrameQueue
						    .put( frameData );
					}
				    }
				    while ( readSize > 0 );
				    mediaInfo.audioDecoder.releaseOutputBuffer(
					    outputIndex, false );
				}
				else
				{
				    // copy to bufferInfo
				    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				    bufferInfo.offset = audioExtractBufferInfo.offset;
				    bufferInfo.size = audioExtractBufferInfo.size;
				    bufferInfo.flags = audioExtractBufferInfo.flags;
				    bufferInfo.presentationTimeUs = ( audioExtractBufferInfo.presentationTimeUs - mediaInfo.startTimeUs );

				    AudioFrameData frameData = new AudioFrameData();
				    frameData.bytes = decodeBytes;
				    frameData.bufferInfo = bufferInfo;
				    mediaInfo.audioFrameQueue.put( frameData );

				    mediaInfo.audioDecoder.releaseOutputBuffer(
					    outputIndex, false );
				}
			    }
			    break;
		    }

		    // As with video, the extractor advances only when a sample was taken this pass.
		    if ( !audioExtractEOS )
		    {
			if ( index >= 0 )
			{
			    mediaInfo.audioExtractor.advance();
			}
		    }
		    else if ( mediaInfo.audioTransformer != null
			    && ( ( mediaInfo.cancelled == null ) || ( !mediaInfo.cancelled
				    .get() ) ) )
		    {
			// At end of stream the transformer is flushed and drained, so samples it still buffers
			// reach the encoder before the sentinel.
			mediaInfo.audioTransformer.flushStream();

			do
			{
			    if ( speedByteBuffer == null )
			    {
				speedByteBuffer = new byte[65536];
			    }

			    readSize = mediaInfo.audioTransformer
				    .readBytesFromStream( speedByteBuffer,
					    speedByteBuffer.length );
			    if ( readSize > 0 )
			    {
				byte[] bytes = new byte[readSize];
				System.arraycopy( speedByteBuffer, 0, bytes, 0,
					readSize );

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				bufferInfo.offset = 0;
				bufferInfo.size = readSize;
				bufferInfo.flags = audioExtractBufferInfo.flags;
				bufferInfo.presentationTimeUs = mediaInfo.audioPresentationTimeUs;

				long durationUs = ( long ) ( ( ( float ) readSize / mediaInfo.audioBytesPerSecond ) * 1000000.0f );
				mediaInfo.audioPresentationTimeUs += durationUs;

				AudioFrameData frameData = new AudioFrameData();
				frameData.bytes = bytes;
				frameData.bufferInfo = bufferInfo;

				mediaInfo.audioFrameQueue.put( frameData );
			    }
			}
			while ( readSize > 0 );
		    }
		}// end of while

		// An empty frame tells the encode thread that no more PCM will come.
		mediaInfo.audioFrameQueue.put( new AudioFrameData() );

	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		// After a failure the sentinel is still queued so the encode thread can leave its blocking
		// take.
		failAudio( VideoSpeedChanger.this, mediaInfo, e );

		try
		{
		    mediaInfo.audioFrameQueue.put( new AudioFrameData() );
		}
		catch ( Exception e2 )
		{
		    e2.printStackTrace();
		}

		// Without a started encode thread nothing else ends the audio side.
		if ( mediaInfo.audioEncodeThread == null )
		{
		    tryFinishAudio( VideoSpeedChanger.this, mediaInfo );
		}
	    }
	}

	private AudioExtractAndDecodeThread()
	{
	}
    };

    /**
     * Feeds queued PCM into the AAC encoder, adds the audio track to the muxer, waits for the
     * video track, writes samples and reports combined progress until the encoder signals end of
     * stream.
     */
    public class AudioEncodeAndMuxThread extends Thread
    {

	public MediaInfo mediaInfo;

	public void run()
	{

	    try
	    {
		boolean audioEncodeEOS = false;
		boolean audioInputEOS = false;
		AudioFrameData audioFrameData = null;

		int inputIndex = 0;
		int inputSize = 0;
		ByteBuffer buffer = null;

		MediaCodec.BufferInfo audioEncodeBufferInfo = new MediaCodec.BufferInfo();

		while ( !audioEncodeEOS
			&& ( ( mediaInfo.cancelled == null ) || ( !mediaInfo.cancelled
				.get() ) ) )
		{
		    // Blocks until a frame or the sentinel arrives. release() also queues a sentinel, so
		    // this wait always ends. A frame that found no free input buffer is kept for the
		    // next pass.
		    if ( audioFrameData == null )
		    {
			audioFrameData = mediaInfo.audioFrameQueue.take();
		    }

		    // The sentinel is passed on as end-of-stream input, and the output is drained until
		    // the encoder reports end-of-stream.
		    if ( !audioInputEOS )
		    {
			inputIndex = mediaInfo.audioEncoder
				.dequeueInputBuffer( 500000 );// 500ms
			// The sentinel becomes an empty end-of-stream input; after that no more input is
			// queued and the loop only drains output.
			if ( inputIndex >= 0 && ( ( audioFrameData.bytes == null )
				|| ( audioFrameData.bufferInfo == null ) ) )
			{
			    mediaInfo.audioEncoder.queueInputBuffer( inputIndex,
				    0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
			    audioInputEOS = true;
			}
			else if ( inputIndex >= 0 )
			{
			    buffer = mediaInfo.audioEncoder
				    .getInputBuffer( inputIndex );
			    // The buffer is cleared and limited to the frame size before the copy; a frame
			    // larger than the buffer would overflow it.
			    buffer.clear();
			    inputSize = audioFrameData.bytes.length;
			    buffer.limit( inputSize );

			    buffer.put( audioFrameData.bytes );
			    // The end-of-stream bit is removed from data frames, so only the sentinel ends the
			    // encoder's input.
			    mediaInfo.audioEncoder.queueInputBuffer(
				    inputIndex, 0, inputSize,
				    audioFrameData.bufferInfo.presentationTimeUs,
				    audioFrameData.bufferInfo.flags
					    & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM );
			    // The frame is dropped only after it has been queued; without a free input buffer
			    // it is kept and retried on the next pass.
			    audioFrameData = null;
			}
		    }

		    int outputIndex = mediaInfo.audioEncoder
			    .dequeueOutputBuffer( audioEncodeBufferInfo, 0 );

		    switch ( outputIndex )
		    {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			    break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			    // As on the video side, the format arrives before any data, so the audio track is
			    // added first.
			    mediaInfo.audioOutputFormat = mediaInfo.audioEncoder
				    .getOutputFormat();

			    if ( mediaInfo.audioOutputFormat != null )
			    {
				mediaInfo.audioMuxTrackIndex = mediaInfo.muxer
					.addTrack( mediaInfo.audioOutputFormat );
				mediaInfo.audioTrackReady.countDown();
				// videoEncoder is null for a source without usable video, so the audio side then
				// starts the muxer alone.
				if ( mediaInfo.videoEncoder != null )
				{
				    try
				    {
					mediaInfo.videoTrackReady.await();
				    }
				    catch ( Exception e )
				    {
					e.printStackTrace();
				    }
				}

				mediaInfo.muxLock.lock();
				try
				{
				    if ( !mediaInfo.muxerStarted )
				    {
					mediaInfo.muxerStarted = true;
					mediaInfo.muxer.start();
				    }
				}
				catch ( Exception e )
				{
				    e.printStackTrace();
				}
				finally
				{
				    mediaInfo.muxLock.unlock();
				}
			    }
			    else
			    {
				failAudio( VideoSpeedChanger.this, mediaInfo, new RuntimeException(
					"audio output format exception" ) );
				return;
			    }
			    break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
			    break;
			default:
			    for ( ; outputIndex >= 0; outputIndex = mediaInfo.audioEncoder
				    .dequeueOutputBuffer( audioEncodeBufferInfo,
					    0 ) )
			    {
				ByteBuffer writeBuffer = mediaInfo.audioEncoder
					.getOutputBuffer( outputIndex );

				try
				{
				    mediaInfo.muxer.writeSampleData(
					    mediaInfo.audioMuxTrackIndex,
					    writeBuffer, audioEncodeBufferInfo );
				}
				catch ( Exception e )
				{
				    e.printStackTrace();
				}

				if ( mediaInfo.listener != null )
				{
				    // Audio progress uses the audio window divided by speed: 8000000 µs at speed
				    // 0.5 gives 16000000 µs, so a timestamp of 4000000 µs is 25 percent.
				    long totalAudioPercentTimeUs = mediaInfo.totalDurationUs;
				    if ( mediaInfo.speed != 1.0f )
				    {
					totalAudioPercentTimeUs /= mediaInfo.speed;
				    }
				    int audioPercentAsync = ( int ) ( ( audioEncodeBufferInfo.presentationTimeUs * 100.0f ) / ( totalAudioPercentTimeUs ) );
				    if ( mediaInfo.audioProgress.get() < audioPercentAsync )
				    {
					mediaInfo.audioProgress
						.getAndSet( audioPercentAsync );
				    }

				    int progress = mediaInfo.audioProgress.get();
				    // With a video track the two percents are averaged, as on the video side.
				    if ( mediaInfo.videoTrackIndex >= 0 )
				    {
					progress = ( mediaInfo.audioProgress.get() + mediaInfo.audioPercent
						.get() ) / 2;
				    }
				    if ( progress > mediaInfo.lastReportedPercent
					    .get() )
				    {
					mediaInfo.lastReportedPercent
						.getAndSet( progress );

					try
					{
					    mediaInfo.listener
						    .onProgress( mediaInfo.sourcePath,
							    mediaInfo.targetPath,
							    progress );
					}
					catch ( Exception e )
					{
					    e.printStackTrace();
					}
				    }
				}

				mediaInfo.audioEncoder.releaseOutputBuffer(
					outputIndex, false );
				// The end-of-stream buffer ends both the drain loop and the outer loop.
				if ( ( audioEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
				{
				    audioEncodeEOS = true;
				    break;
				}
			    }

			    break;
		    }// end of swith-case

		}// end of while

	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		failAudio( VideoSpeedChanger.this, mediaInfo, e );
	    }
	    finally
	    {

		// Runs on every exit, so the audio side always reports that it is done.
		tryFinishAudio( VideoSpeedChanger.this, mediaInfo );

	    }
	}
    };

    /**
     * Records the failure as one file, class, method and line entry per stack frame in
     * errorMessage, then marks the audio side done and sets the cancelled flag, which stops every
     * loop of the job.
     */
    public static void failAudio( VideoSpeedChanger changer, MediaInfo mediaInfo, Exception e )
    {
	if ( mediaInfo == null )
	    return;

	StackTraceElement[] steArray;
	if ( e != null )
	{
	    steArray = e.getStackTrace();
	    if ( steArray != null )
	    {
		if ( mediaInfo.errorMessage == null )
		{
		    mediaInfo.errorMessage = "";
		}
		for ( StackTraceElement ste : steArray )
		{
		    mediaInfo.errorMessage += ste.getFileName() + "\n";
		    mediaInfo.errorMessage += ste.getClassName() + "\n";
		    mediaInfo.errorMessage += ste.getMethodName() + "\n";
		    mediaInfo.errorMessage += ste.getLineNumber() + "\n";
		}
	    }
	}

	if ( e != null )
	{
	    steArray = e.getStackTrace();
	    if ( steArray != null )
	    {
		if ( mediaInfo.errorMessage == null )
		{
		    mediaInfo.errorMessage = "";
		}
		for ( StackTraceElement ste : steArray )
		{
		    mediaInfo.errorMessage += ste.getFileName() + "\n";
		    mediaInfo.errorMessage += ste.getClassName() + "\n";
		    mediaInfo.errorMessage += ste.getMethodName() + "\n";
		    mediaInfo.errorMessage += ste.getLineNumber() + "\n";
		}
	    }
	}

	// A null flag is replaced by a new one set to true, so the worker loops and the finish methods
	// see the job as cancelled.
	if ( mediaInfo.cancelled != null )
	{
	    mediaInfo.cancelled.getAndSet(true);	    
	}
	else
	{
	    mediaInfo.cancelled = new AtomicBoolean(true);
	}
	mediaInfo.audioExtractDone.getAndSet( true );
	// Releases a video encode thread that may be waiting for the audio track.
	mediaInfo.audioTrackReady.countDown();
    }

    /**
     * Same as failAudio for the video side: it records the stack frames, sets the cancelled flag,
     * marks video done and releases the latch the audio side may wait on.
     */
    public static void failVideo( VideoSpeedChanger changer, MediaInfo mediaInfo, Exception e )
    {
	if ( mediaInfo == null )
	    return;

	StackTraceElement[] steArray;
	if ( e != null )
	{
	    steArray = e.getStackTrace();
	    if ( steArray != null )
	    {
		if ( mediaInfo.errorMessage == null )
		{
		    mediaInfo.errorMessage = "";
		}
		for ( StackTraceElement ste : steArray )
		{
		    mediaInfo.errorMessage += ste.getFileName() + "\n";
		    mediaInfo.errorMessage += ste.getClassName() + "\n";
		    mediaInfo.errorMessage += ste.getMethodName() + "\n";
		    mediaInfo.errorMessage += ste.getLineNumber() + "\n";
		}
	    }
	}

	if ( mediaInfo.cancelled != null )
	{
	    mediaInfo.cancelled.getAndSet(true);	    
	}
	else
	{
	    mediaInfo.cancelled = new AtomicBoolean(true);
	}
	mediaInfo.videoDone.getAndSet( true );
	mediaInfo.videoTrackReady.countDown();
    }

    /**
     * Returns the last error of the latest job for this source, or null when there is none or when
     * startInternal got as far as starting the threads.
     */
    public String getError( String sourcePath )
    {
	if ( sourcePath == null )
	    return null;

	MediaInfo mediaInfo = mediaInfos.get( sourcePath );
	if ( mediaInfo == null )
	    return null;

	return mediaInfo.errorMessage;
    }

    /**
     * Called when the video side ends. The job is finished here only when the audio thread never
     * started or is already done; otherwise tryFinishAudio finishes it later.
     */
    public static void tryFinishVideo( VideoSpeedChanger changer, MediaInfo mediaInfo )
    {
	if ( mediaInfo == null )
	    return;

	mediaInfo.videoDone.getAndSet( true );
	// no video track will be added any more, so an audio side waiting for it can go on
	mediaInfo.videoTrackReady.countDown();
	if ( ( !mediaInfo.audioExtractStarted.get() || mediaInfo.audioExtractDone
		.get() )
		&& !mediaInfo.finishNotified.getAndSet( true ) )
	{
	    // Codecs and the muxer are released before the callbacks, so the output file is complete
	    // when onFinish is called.
	    changer.release( mediaInfo );

	    if ( mediaInfo.cancelled != null && mediaInfo.cancelled.get() )
	    {
		// A cancelled job, whether cancelled by the caller or by a failure, leaves no partial
		// output file.
		new File( mediaInfo.targetPath ).delete();
	    }

	    if ( mediaInfo.listener != null )
	    {
		if ( mediaInfo.cancelled != null && mediaInfo.cancelled.get() )
		{
		    mediaInfo.listener.onInterrupt( mediaInfo.sourcePath,
			    mediaInfo.targetPath );
		}
		else
		{
		    long totalTimeMillis = System.currentTimeMillis()
			    - mediaInfo.startTimeMillis;
		    mediaInfo.listener.onFinish( mediaInfo.sourcePath,
			    mediaInfo.targetPath, totalTimeMillis );
		}
	    }
	}
    }

    /**
     * Mirror of tryFinishVideo for the audio side: the job is finished here only when there is no
     * video track or the video side is already done.
     */
    public static void tryFinishAudio( VideoSpeedChanger changer, MediaInfo mediaInfo )
    {
	if ( mediaInfo == null )
	    return;

	mediaInfo.audioExtractDone.getAndSet( true );
	// no audio track will be added any more, so a video side waiting for it can go on
	mediaInfo.audioTrackReady.countDown();
	// a source without video track has no video thread to wait for
	if ( ( mediaInfo.videoTrackIndex < 0 || mediaInfo.videoDone.get() )
		&& !mediaInfo.finishNotified.getAndSet( true ) )
	{
	    changer.release( mediaInfo );

	    if ( mediaInfo.cancelled != null && mediaInfo.cancelled.get() )
	    {
		new File( mediaInfo.targetPath ).delete();
	    }

	    if ( mediaInfo.listener != null )
	    {
		if ( mediaInfo.cancelled != null && mediaInfo.cancelled.get() )
		{
		    mediaInfo.listener.onInterrupt( mediaInfo.sourcePath,
			    mediaInfo.targetPath );
		}
		else
		{
		    long totalTimeMillis = System.currentTimeMillis()
			    - mediaInfo.startTimeMillis;
		    mediaInfo.listener.onFinish( mediaInfo.sourcePath,
			    mediaInfo.targetPath, totalTimeMillis );
		}
	    }
	}
    }

    /**
     * Releases everything a job holds, each part in its own try block so one failure does not skip
     * the rest. The muxer is stopped last, after the codecs that feed it.
     */
    public final void release( MediaInfo mediaInfo )
    {
	if ( mediaInfo == null )
	    return;

	if ( mediaInfo.videoExtractor != null )
	{
	    try
	    {
		mediaInfo.videoExtractor.release();
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.videoDecoder != null )
	{
	    try
	    {
		mediaInfo.videoDecoder.stop();
		mediaInfo.videoDecoder.release();
		mediaInfo.videoDecoder = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.videoEncoder != null )
	{
	    try
	    {
		mediaInfo.videoEncoder.stop();
		mediaInfo.videoEncoder.release();
		mediaInfo.videoEncoder = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.renderSurface != null )
	{
	    try
	    {
		mediaInfo.renderSurface.release();
		mediaInfo.renderSurface = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.audioExtractor != null )
	{
	    try
	    {
		mediaInfo.audioExtractor.release();
		mediaInfo.audioExtractor = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	// Pending frames are dropped, and a sentinel wakes an audio encode thread blocked in take.
	if ( mediaInfo.audioFrameQueue != null )
	{
	    try
	    {
		mediaInfo.audioFrameQueue.clear();
		mediaInfo.audioFrameQueue.put( new AudioFrameData() );
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.audioDecoder != null )
	{
	    try
	    {
		mediaInfo.audioDecoder.stop();
		mediaInfo.audioDecoder.release();
		mediaInfo.audioDecoder = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.audioEncoder != null )
	{
	    try
	    {
		mediaInfo.audioEncoder.stop();
		mediaInfo.audioEncoder.release();
		mediaInfo.audioEncoder = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

	if ( mediaInfo.muxer != null )
	{
	    try
	    {
		mediaInfo.muxer.stop();
		mediaInfo.muxer.release();
		mediaInfo.muxer = null;
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();
	    }
	}

    }

    /**
     * Returns false at once for any invalid input or setup failure, with errorMessage set in most
     * cases. true means the worker threads are running and the result will arrive through the
     * listener.
     */
    public final boolean startInternal( String sourcePath, String targetPath,
	    long startTimeUs, long endTimeUs, float speed,
	    EComposeQualityType quality, AtomicBoolean cancelled,
	    OnComposerStateListener listener )
    {

	// The listener is required, the speed must be positive, and source and target must differ.
	if ( ( sourcePath == null ) || ( targetPath == null || speed <= 0
		|| listener == null ) )
	{
	    return false;
	}
	if ( sourcePath.equals( targetPath ) )
	{
	    return false;
	}

	if ( startTimeUs < 0 )
	{
	    startTimeUs = 0;
	}
	// a negative end time means up to the end of the source
	if ( ( endTimeUs >= 0 ) && ( endTimeUs < startTimeUs + 500000L ) )
	{
	    // A window shorter than 0.5 s is rejected before the file is opened, e.g. a start of 0
	    // with an end of 400000 µs.
	    return false;
	}

	File sourceFile = new File( sourcePath );
	if ( !sourceFile.exists() )
	    return false;
	if ( !sourceFile.isFile() )
	    return false;

	// The job is registered before probing, so getError can report probe failures.
	MediaInfo mediaInfo = new MediaInfo();
	mediaInfos.put( sourcePath, mediaInfo );
	mediaInfo.startTimeMillis = System.currentTimeMillis();
	mediaInfo.sourcePath = sourcePath;
	mediaInfo.targetPath = targetPath;
	mediaInfo.startTimeUs = startTimeUs;
	mediaInfo.endTimeUs = endTimeUs;
	mediaInfo.speed = speed;
	mediaInfo.quality = quality;
	mediaInfo.cancelled = cancelled;
	mediaInfo.listener = listener;

	if ( mediaInfo.quality == null )
	{
	    mediaInfo.quality = EComposeQualityType.EQualityNormal;
	}

	// step 0: parse audio track and video track of source file
	{
	    MediaExtractor parseExtractor = null;
	    try
	    {
		parseExtractor = new MediaExtractor();
		parseExtractor.setDataSource( mediaInfo.sourcePath );
		int trackCount = parseExtractor.getTrackCount();
		if ( trackCount <= 0 )
		{
		    mediaInfo.errorMessage = "Source file not has any valid audio/video track!";
		    return false;
		}

		// When there are several audio or video tracks, the last of each kind is used.
		for ( int index = 0; index < trackCount; index++ )
		{
		    MediaFormat trackFormat = parseExtractor
			    .getTrackFormat( index );
		    final String mime = trackFormat.getString( MediaFormat.KEY_MIME );

		    if ( mime.startsWith( "audio/" ) )
		    {
			mediaInfo.audioTrackIndex = index;
			mediaInfo.audioTrackFormat = trackFormat;

			if ( trackFormat
				.containsKey( MediaFormat.KEY_DURATION ) )
			{
			    mediaInfo.audioDurationUs = trackFormat
				    .getLong( MediaFormat.KEY_DURATION );

			    if ( mediaInfo.maxDurationUs < mediaInfo.audioDurationUs )
			    {

				mediaInfo.maxDurationUs = mediaInfo.audioDurationUs;
			    }
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_PCM_ENCODING ) )
			{
			    mediaInfo.pcmEncoding = trackFormat
				    .getInteger( MediaFormat.KEY_PCM_ENCODING );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_CHANNEL_COUNT ) )
			{
			    mediaInfo.channelCount = trackFormat
				    .getInteger( MediaFormat.KEY_CHANNEL_COUNT );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_SAMPLE_RATE ) )
			{
			    mediaInfo.sampleRate = trackFormat
				    .getInteger( MediaFormat.KEY_SAMPLE_RATE );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_BIT_RATE ) )
			{
			    mediaInfo.audioBitrate = trackFormat
				    .getInteger( MediaFormat.KEY_BIT_RATE );
			}
		    }
		    else if ( mime.startsWith( "video/" ) )
		    {
			mediaInfo.videoTrackIndex = index;
			mediaInfo.videoTrackFormat = trackFormat;

			if ( trackFormat
				.containsKey( MediaFormat.KEY_DURATION ) )
			{
			    mediaInfo.videoDurationUs = trackFormat
				    .getLong( MediaFormat.KEY_DURATION );
			    if ( mediaInfo.maxDurationUs < mediaInfo.videoDurationUs )
			    {
				mediaInfo.maxDurationUs = mediaInfo.videoDurationUs;
			    }
			}
			if ( trackFormat.containsKey( MediaFormat.KEY_WIDTH ) )
			{
			    mediaInfo.sourceWidth = trackFormat
				    .getInteger( MediaFormat.KEY_WIDTH );
			}
			if ( trackFormat.containsKey( MediaFormat.KEY_HEIGHT ) )
			{
			    mediaInfo.sourceHeight = trackFormat
				    .getInteger( MediaFormat.KEY_HEIGHT );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_ROTATION ) )
			{
			    mediaInfo.rotationDegrees = trackFormat
				    .getInteger( MediaFormat.KEY_ROTATION );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_FRAME_RATE ) )
			{
			    mediaInfo.sourceFrameRate = trackFormat
				    .getInteger( MediaFormat.KEY_FRAME_RATE );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_BIT_RATE ) )
			{
			    mediaInfo.videoBitrate = trackFormat
				    .getInteger( MediaFormat.KEY_BIT_RATE );
			}
			if ( trackFormat
				.containsKey( MediaFormat.KEY_I_FRAME_INTERVAL ) )
			{
			    mediaInfo.sourceIFrameInterval = trackFormat
				    .getInteger( MediaFormat.KEY_I_FRAME_INTERVAL );
			}
		    }
		}// end of for
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		String msg = e.getLocalizedMessage() + "\n";
		StackTraceElement[] steArray;
		steArray = e.getStackTrace();
		if ( steArray != null )
		{
		    for ( StackTraceElement ste : steArray )
		    {
			msg += ste.getFileName() + "\n";
			msg += ste.getClassName() + "\n";
			msg += ste.getMethodName() + "\n";
			msg += ste.getLineNumber() + "\n";
		    }
		}
		mediaInfo.errorMessage = msg;
		return false;
	    }
	    finally
	    {
		if ( parseExtractor != null )
		{
		    try
		    {
			parseExtractor.release();
		    }
		    catch ( Exception e )
		    {
			e.printStackTrace();
		    }
		}
	    }
	}

	if ( ( mediaInfo.audioTrackIndex < 0 )
		&& ( mediaInfo.videoTrackIndex < 0 ) )
	{
	    mediaInfo.errorMessage = "Source file not has any valid audio/video track!";
	    return false;
	}

	// step 1: check for parameters
	if ( mediaInfo.startTimeUs > mediaInfo.maxDurationUs )
	{
	    mediaInfo.errorMessage = "Source start time should not later than source total time!";
	    return false;
	}
	// check end time
	if ( mediaInfo.endTimeUs < 0 )
	{
	    mediaInfo.endTimeUs = mediaInfo.maxDurationUs;
	}
	else if ( mediaInfo.endTimeUs > mediaInfo.maxDurationUs )
	{
	    mediaInfo.endTimeUs = mediaInfo.maxDurationUs;
	}
	// Checked again after clamping: a start of 9.8 s on a 10 s source leaves 0.2 s and is
	// rejected.
	if ( mediaInfo.endTimeUs - mediaInfo.startTimeUs < 500000L )
	{
	    mediaInfo.errorMessage = "Source time range should not shorter than 0.5 second!";
	    return false;
	}

	// create target directory and muxer
	try
	{
	    File targetFile = new File( targetPath );
	    if ( !targetFile.getParentFile().exists()
		    || !targetFile.getParentFile()
			    .isDirectory() )
	    {
		if ( !targetFile.getParentFile().mkdirs() )
		{
		    mediaInfo.errorMessage = "Target directory create failed!\n"
			    + targetFile.getParentFile()
				    .getPath();
		    return false;
		}
	    }
	    mediaInfo.muxer = new MediaMuxer( mediaInfo.targetPath,
		    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );

	    // The hint is 0 because rotation is applied to the frames themselves and the target size
	    // is swapped for 90 and 270 degrees.
	    mediaInfo.muxer.setOrientationHint( 0 );

	}
	catch ( Exception e )
	{
	    e.printStackTrace();

	    String msg = e.getLocalizedMessage() + "\n";
	    StackTraceElement[] steArray;
	    steArray = e.getStackTrace();
	    if ( steArray != null )
	    {
		for ( StackTraceElement ste : steArray )
		{
		    msg += ste.getFileName() + "\n";
		    msg += ste.getClassName() + "\n";
		    msg += ste.getMethodName() + "\n";
		    msg += ste.getLineNumber() + "\n";
		}
	    }
	    mediaInfo.errorMessage = msg;

	}

	// A null muxer means creating the directory or the muxer failed; the catch above has stored
	// the reason.
	if ( mediaInfo.muxer == null )
	{
	    return false;
	}

	// tracks without duration take the longest track duration
	if ( mediaInfo.audioTrackIndex >= 0 )
	{
	    if ( mediaInfo.audioDurationUs <= 0 )
	    {
		mediaInfo.audioDurationUs = mediaInfo.maxDurationUs;
	    }
	}

	if ( mediaInfo.videoTrackIndex >= 0 )
	{
	    if ( mediaInfo.videoDurationUs <= 0 )
	    {
		mediaInfo.videoDurationUs = mediaInfo.maxDurationUs;
	    }
	}

	mediaInfo.selectedDurationUs = mediaInfo.endTimeUs
		- mediaInfo.startTimeUs;

	// An audio track that begins after the window start is dropped, otherwise its length is cut to
	// the window, e.g. an 8 s track with a 2 s to 10 s window keeps 6 s.
	mediaInfo.totalDurationUs = mediaInfo.audioDurationUs;
	if ( mediaInfo.totalDurationUs <= 0 )
	{
	    mediaInfo.totalDurationUs = mediaInfo.selectedDurationUs;
	}
	else
	{
	    if ( mediaInfo.startTimeUs >= mediaInfo.totalDurationUs )
	    {
		mediaInfo.audioTrackFormat = null;
		mediaInfo.audioTrackIndex = -1;
	    }
	    else
	    {
		long toAudioEndTimeUs = mediaInfo.endTimeUs;
		if ( toAudioEndTimeUs > mediaInfo.totalDurationUs )
		{
		    toAudioEndTimeUs = mediaInfo.totalDurationUs;
		}
		mediaInfo.totalDurationUs = toAudioEndTimeUs
			- mediaInfo.startTimeUs;
	    }
	}

	MediaCodecList mediaCodecList = new MediaCodecList(
		MediaCodecList.REGULAR_CODECS );
	if ( mediaInfo.audioTrackFormat != null )
	{
	    String codecNameAudioInput = mediaCodecList
		    .findDecoderForFormat( mediaInfo.audioTrackFormat );
	    if ( codecNameAudioInput != null )
	    {
		try
		{
		    mediaInfo.audioDecoder = MediaCodec
			    .createByCodecName( codecNameAudioInput );
		    mediaInfo.audioDecoder.configure(
			    mediaInfo.audioTrackFormat, null, null, 0 );

		    String audioMimeTypeOutput = MediaFormat.MIMETYPE_AUDIO_AAC;
		    mediaInfo.audioEncoder = MediaCodec
			    .createEncoderByType( audioMimeTypeOutput );

		    MediaCodecInfo codecInfo = mediaInfo.audioEncoder
			    .getCodecInfo();
		    if ( codecInfo != null )
		    {
			MediaCodecInfo.AudioCapabilities audioCapabilities = codecInfo
				.getCapabilitiesForType( audioMimeTypeOutput )
				.getAudioCapabilities();

			// pcmEncoding stays 0, the value of ENCODING_INVALID, when the source format has no
			// PCM encoding key, so 16-bit becomes the default.
			if ( mediaInfo.pcmEncoding != AudioFormat.ENCODING_INVALID )
			{
			    mediaInfo.audioChannelMode = mediaInfo.pcmEncoding;
			}
			else
			{
			    mediaInfo.audioChannelMode = AudioFormat.ENCODING_PCM_16BIT;
			}
			mediaInfo.audioChannels = mediaInfo.channelCount;
			if ( mediaInfo.audioChannels < 1 )
			{
			    mediaInfo.audioChannels = 1;
			}
			// The channel count is at least 1 and at most what the AAC encoder accepts.
			if ( mediaInfo.audioChannels > audioCapabilities
				.getMaxInputChannelCount() )
			{
			    mediaInfo.audioChannels = audioCapabilities
				    .getMaxInputChannelCount();
			}

			mediaInfo.audioSampleRate = mediaInfo.sampleRate;
			if ( mediaInfo.audioSampleRate <= 0 )
			{
			    mediaInfo.audioSampleRate = 44100;
			}
			// Only the span from the first range's lower bound to the last range's upper bound is
			// used; a missing rate defaults to 44100.
			final Range< Integer >[] supportedSampleRateRangeArray = audioCapabilities
				.getSupportedSampleRateRanges();
			if ( ( supportedSampleRateRangeArray != null )
				&& ( supportedSampleRateRangeArray.length > 0 ) )
			{
			    final int lowerSampleRate = supportedSampleRateRangeArray[0]
				    .getLower();
			    final int upperSampleRate = supportedSampleRateRangeArray[supportedSampleRateRangeArray.length - 1]
				    .getUpper();
			    if ( mediaInfo.audioSampleRate < lowerSampleRate )
			    {
				mediaInfo.audioSampleRate = lowerSampleRate;
			    }
			    else if ( mediaInfo.audioSampleRate > upperSampleRate )
			    {
				mediaInfo.audioSampleRate = upperSampleRate;
			    }
			}

			// The source bitrate is reused, defaulting to 96000, and clamped to the encoder's
			// range.
			mediaInfo.audioBitrateTarget = mediaInfo.audioBitrate;
			if ( mediaInfo.audioBitrateTarget <= 0 )
			{
			    mediaInfo.audioBitrateTarget = 96000;
			}
			final Range< Integer > supportedBitRateRange = audioCapabilities
				.getBitrateRange();
			if ( supportedBitRateRange != null )
			{
			    final int lowerBitRate = supportedBitRateRange
				    .getLower();
			    final int upperBitRate = supportedBitRateRange
				    .getUpper();
			    if ( mediaInfo.audioBitrateTarget < lowerBitRate )
			    {
				mediaInfo.audioBitrateTarget = lowerBitRate;
			    }
			    else if ( mediaInfo.audioBitrateTarget > upperBitRate )
			    {
				mediaInfo.audioBitrateTarget = upperBitRate;
			    }
			}

			MediaFormat audioEncodemediaFormat = MediaFormat
				.createAudioFormat( audioMimeTypeOutput,
					mediaInfo.audioSampleRate,
					mediaInfo.audioChannels );
			// The declared duration shrinks with speed but never drops below 0.5 s: 6 s at speed 2
			// gives 3 s, while 0.8 s at speed 4 gives 0.5 s instead of 0.2 s.
			long audioDurationUs = mediaInfo.totalDurationUs;
			if ( mediaInfo.speed != 1.0f )
			{
			    audioDurationUs /= mediaInfo.speed;
			    if ( audioDurationUs < 500000L )
			    {
				audioDurationUs = 500000L;
			    }
			}
			audioEncodemediaFormat.setLong(
				MediaFormat.KEY_DURATION, audioDurationUs );
			audioEncodemediaFormat.setInteger(
				MediaFormat.KEY_PCM_ENCODING,
				mediaInfo.audioChannelMode );

			audioEncodemediaFormat.setInteger(
				MediaFormat.KEY_BIT_RATE,
				mediaInfo.audioBitrateTarget );
			audioEncodemediaFormat.setInteger(
				MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC );
			// 65536 matches speedByteBuffer, so one transformed chunk always fits one encoder
			// input buffer.
			audioEncodemediaFormat.setInteger(
				MediaFormat.KEY_MAX_INPUT_SIZE, 65536 );

			mediaInfo.audioEncoder.configure(
				audioEncodemediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE );

			// Uses the source sample rate and channel count, not the clamped encoder values,
			// because it times the PCM the decoder produces.
			int bytesPerSecond = mediaInfo.sampleRate
				* ( ( mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_8BIT ) ? 1
					: 2 )
				* mediaInfo.channelCount;
			mediaInfo.audioBytesPerSecond = bytesPerSecond;
		    }
		}
		catch ( Exception e )
		{
		    e.printStackTrace();

		    // On any failure the audio track is dropped and the job can still go on with video
		    // only.
		    if ( mediaInfo.audioDecoder != null )
		    {
			mediaInfo.audioDecoder.release();
			mediaInfo.audioDecoder = null;
		    }
		    if ( mediaInfo.audioEncoder != null )
		    {
			mediaInfo.audioEncoder.release();
			mediaInfo.audioEncoder = null;
		    }
		    mediaInfo.audioTrackFormat = null;
		    mediaInfo.audioTrackIndex = -1;
		}

	    }
	    else
	    {
		// skip to read audio
		mediaInfo.audioTrackFormat = null;
		mediaInfo.audioTrackIndex = -1;

		// This message is cleared later if the job still starts with video only.
		mediaInfo.errorMessage = "No support audio decoder for source file!";
	    }

	}

	// Video window length, cut like the audio one; a video track that begins after the window
	// start is dropped.
	mediaInfo.videoTotalDurationUs = mediaInfo.videoDurationUs;
	if ( mediaInfo.videoTotalDurationUs <= 0 )
	{
	    mediaInfo.videoTotalDurationUs = mediaInfo.selectedDurationUs;
	}
	else
	{
	    if ( mediaInfo.startTimeUs >= mediaInfo.videoTotalDurationUs )
	    {
		mediaInfo.videoTrackFormat = null;
		mediaInfo.videoTrackIndex = -1;
	    }
	    else
	    {
		long toVideoEndTimeUs = mediaInfo.endTimeUs;
		if ( toVideoEndTimeUs > mediaInfo.videoTotalDurationUs )
		{
		    toVideoEndTimeUs = mediaInfo.videoTotalDurationUs;
		}
		mediaInfo.videoTotalDurationUs = ( toVideoEndTimeUs - mediaInfo.startTimeUs );
	    }
	}
	if ( mediaInfo.videoTrackFormat != null )
	{
	    try
	    {
		String codecNameVideoInput = mediaCodecList
			.findDecoderForFormat(
				mediaInfo.videoTrackFormat );
		if ( codecNameVideoInput != null )
		{
		    mediaInfo.videoDecoder = MediaCodec
			    .createByCodecName( codecNameVideoInput );
		    mediaInfo.videoEncoder = MediaCodec
			    .createEncoderByType(
				    MediaFormat.MIMETYPE_VIDEO_AVC );

		    MediaCodecInfo codecInfo = mediaInfo.videoEncoder
			    .getCodecInfo();
		    if ( codecInfo != null )
		    {
			MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo
				.getCapabilitiesForType(
					MediaFormat.MIMETYPE_VIDEO_AVC )
				.getVideoCapabilities();

			// The frame is fitted inside a square of the quality's size while keeping its aspect
			// ratio: 1920x1080 at normal becomes 1280x720, and 1080x1920 becomes 720x1280.
			mediaInfo.targetWidth = mediaInfo.sourceWidth;
			mediaInfo.targetHeight = mediaInfo.sourceHeight;

			int maxWidth = 1280;
			int maxHeight = 1280;
			if ( mediaInfo.quality == EComposeQualityType.EQualityLow )
			{
			    maxWidth = 960;
			    maxHeight = 960;
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityNormal )
			{
			    maxWidth = 1280;
			    maxHeight = 1280;
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityHigh )
			{
			    maxWidth = 1920;
			    maxHeight = 1920;
			}

			if ( mediaInfo.targetWidth > maxWidth )
			{
			    float rateWidth2Height = mediaInfo.sourceWidth
				    / ( float ) mediaInfo.sourceHeight;
			    mediaInfo.targetWidth = maxWidth;
			    float rateHeight2Width = mediaInfo.sourceHeight
				    / ( float ) mediaInfo.sourceWidth;
			    mediaInfo.targetHeight = ( int ) ( maxWidth * rateHeight2Width );
			    if ( mediaInfo.targetHeight > maxHeight )
			    {
				mediaInfo.targetHeight = maxHeight;
				mediaInfo.targetWidth = ( int ) ( maxHeight * rateWidth2Height );
			    }
			}
			else if ( mediaInfo.targetHeight > maxHeight )
			{
			    float rateWidth2Height = mediaInfo.sourceWidth
				    / ( float ) mediaInfo.sourceHeight;
			    float rateHeight2Width = mediaInfo.sourceHeight
				    / ( float ) mediaInfo.sourceWidth;
			    mediaInfo.targetWidth = ( int ) ( maxHeight * rateWidth2Height );
			    if ( mediaInfo.targetWidth > maxWidth )
			    {
				mediaInfo.targetWidth = maxWidth;
				mediaInfo.targetHeight = ( int ) ( maxWidth * rateHeight2Width );
			    }
			    else
			    {
				mediaInfo.targetHeight = maxHeight;
			    }
			}

			// The size is clamped to the encoder's supported widths and then heights, with the
			// other side recomputed from the aspect ratio after each clamp.
			float rateTargetWidth2Height = mediaInfo.targetWidth
				/ ( float ) mediaInfo.targetHeight;
			float rateTargetHeight2Width = mediaInfo.targetHeight
				/ ( float ) mediaInfo.targetWidth;
			Range< Integer > widthsSupported = videoCapabilities
				.getSupportedWidths();
			Range< Integer > heightsSupported = videoCapabilities
				.getSupportedHeights();
			if ( widthsSupported != null )
			{
			    if ( mediaInfo.targetWidth < widthsSupported
				    .getLower() )
			    {
				mediaInfo.targetWidth = widthsSupported
					.getLower();
			    }
			    else if ( mediaInfo.targetWidth > widthsSupported
				    .getUpper() )
			    {
				mediaInfo.targetWidth = widthsSupported
					.getUpper();
			    }
			    mediaInfo.targetHeight = ( int ) ( mediaInfo.targetWidth
				    * rateTargetHeight2Width );
			}
			if ( heightsSupported != null )
			{
			    if ( mediaInfo.targetHeight < heightsSupported
				    .getLower() )
			    {
				mediaInfo.targetHeight = heightsSupported
					.getLower();
			    }
			    else if ( mediaInfo.targetHeight > heightsSupported
				    .getUpper() )
			    {
				mediaInfo.targetHeight = heightsSupported
					.getUpper();
			    }
			    mediaInfo.targetWidth = ( int ) ( mediaInfo.targetHeight
				    * rateTargetWidth2Height );
			}

			// for 420p stream
			if ( mediaInfo.targetWidth % 2 != 0 )
			{
			    mediaInfo.targetWidth -= 1;
			}
			if ( mediaInfo.targetHeight % 2 != 0 )
			{
			    mediaInfo.targetHeight -= 1;
			}

			// After rounding down to even values the size is clamped again, this time without
			// keeping the aspect ratio.
			if ( widthsSupported != null )
			{
			    if ( mediaInfo.targetWidth < widthsSupported
				    .getLower() )
			    {
				mediaInfo.targetWidth = widthsSupported
					.getLower();
			    }
			    else if ( mediaInfo.targetWidth > widthsSupported
				    .getUpper() )
			    {
				mediaInfo.targetWidth = widthsSupported
					.getUpper();
			    }
			}
			if ( heightsSupported != null )
			{
			    if ( mediaInfo.targetHeight < heightsSupported
				    .getLower() )
			    {
				mediaInfo.targetHeight = heightsSupported
					.getLower();
			    }
			    else if ( mediaInfo.targetHeight > heightsSupported
				    .getUpper() )
			    {
				mediaInfo.targetHeight = heightsSupported
					.getUpper();
			    }
			}

			// for rotation video with rotation angle is 90 or 270
			if ( ( mediaInfo.rotationDegrees == 90 )
				|| ( mediaInfo.rotationDegrees == 270 ) )
			{
			    int rotatedWidth = mediaInfo.targetHeight;
			    mediaInfo.targetHeight = mediaInfo.targetWidth;
			    mediaInfo.targetWidth = rotatedWidth;
			}

			mediaInfo.pixelCount = mediaInfo.targetWidth
				* mediaInfo.targetHeight;
			// Frame rate is capped at 30 and defaults to 30 when the source gives none.
			mediaInfo.targetFrameRate = mediaInfo.sourceFrameRate;
			if ( mediaInfo.targetFrameRate <= 0
				|| mediaInfo.targetFrameRate > 30 )
			{
			    mediaInfo.targetFrameRate = 30;
			}

			// The product is reduced to pixels per frame times a factor: half for low, one for
			// normal, eight for high, e.g. 1280x720 gives 460800, 921600 or 7372800 bit/s. long
			// keeps the first product from overflowing int for large frames.
			long targetBitrate = (long) mediaInfo.pixelCount
				* mediaInfo.targetFrameRate
				* VIDEO_COMPRESS_FACTOR;
			if ( mediaInfo.quality == EComposeQualityType.EQualityLow )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR * 2 );
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityNormal )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR );
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityHigh )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR / 8 );
			}
			else
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR );
			}
			mediaInfo.targetBitrate = (int) targetBitrate;

			Range< Integer > bitrateRange = videoCapabilities
				.getBitrateRange();
			if ( mediaInfo.targetBitrate < bitrateRange.getLower() )
			{
			    mediaInfo.targetBitrate = bitrateRange.getLower();
			}
			if ( mediaInfo.targetBitrate > bitrateRange.getUpper() )
			{
			    mediaInfo.targetBitrate = bitrateRange.getUpper();
			}
		    }

		    // fallback when no bitrate was computed
		    if ( mediaInfo.targetBitrate <= 0 )
		    {
			// Same formula as above, used when the encoder reported no capabilities.
			long targetBitrate = (long) mediaInfo.pixelCount
				* mediaInfo.targetFrameRate
				* VIDEO_COMPRESS_FACTOR;
			if ( mediaInfo.quality == EComposeQualityType.EQualityLow )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR * 2 );
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityNormal )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR );
			}
			else if ( mediaInfo.quality == EComposeQualityType.EQualityHigh )
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR / 8 );
			}
			else
			{
			    targetBitrate /= ( mediaInfo.targetFrameRate
				    * VIDEO_COMPRESS_FACTOR );
			}
			mediaInfo.targetBitrate = (int) targetBitrate;
		    }

		    // One sync frame per second of output.
		    mediaInfo.iFrameInterval = VIDEO_I_FRAME_INTERVAL;
		    MediaFormat videoEncodeMediaFormat = MediaFormat
			    .createVideoFormat(
				    MediaFormat.MIMETYPE_VIDEO_AVC,
				    mediaInfo.targetWidth,
				    mediaInfo.targetHeight );
		    // Declared duration shrinks with speed with a 0.5 s floor, as for audio.
		    long videoDurationUs = mediaInfo.videoTotalDurationUs;
		    if ( mediaInfo.speed != 1.0f )
		    {
			videoDurationUs /= mediaInfo.speed;
			if ( videoDurationUs < 500000L )
			{
			    videoDurationUs = 500000L;
			}
		    }
		    videoEncodeMediaFormat.setLong( MediaFormat.KEY_DURATION,
			    videoDurationUs );
		    videoEncodeMediaFormat.setInteger(
			    MediaFormat.KEY_BITRATE_MODE,
			    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR );
		    videoEncodeMediaFormat.setInteger(
			    MediaFormat.KEY_FRAME_RATE,
			    mediaInfo.targetFrameRate );
		    videoEncodeMediaFormat.setInteger(
			    MediaFormat.KEY_BIT_RATE,
			    mediaInfo.targetBitrate );
		    // Surface input is needed for createInputSurface below, which must come after
		    // configure and before the encoder starts.
		    videoEncodeMediaFormat.setInteger(
			    MediaFormat.KEY_COLOR_FORMAT,
			    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface );
		    videoEncodeMediaFormat.setInteger(
			    MediaFormat.KEY_I_FRAME_INTERVAL,
			    mediaInfo.iFrameInterval );
		    mediaInfo.videoEncoder.configure( videoEncodeMediaFormat,
			    null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );

		    // The render surface works at the target size and draws into the encoder's input
		    // surface.
		    mediaInfo.renderSurface = new MISOSurface(
			    mediaInfo.targetWidth, mediaInfo.targetHeight );
		    mediaInfo.renderSurface.bindOutputSurface( mediaInfo.videoEncoder
			    .createInputSurface() );

		}
		else
		{
		    // skip to read video
		    mediaInfo.videoTrackFormat = null;
		    mediaInfo.videoTrackIndex = -1;

		    mediaInfo.errorMessage = "No support video decoder for source file!";
		}
	    }
	    catch ( Exception e )
	    {
		e.printStackTrace();

		// On failure the video track is dropped and the job can still go on with audio only.
		if ( mediaInfo.videoEncoder != null )
		{
		    mediaInfo.videoEncoder.release();
		    mediaInfo.videoEncoder = null;
		}

		if ( mediaInfo.renderSurface != null )
		{
		    mediaInfo.renderSurface.release();
		    mediaInfo.renderSurface = null;
		}

		mediaInfo.videoTrackFormat = null;
		mediaInfo.videoTrackIndex = -1;

		String msg = e.getLocalizedMessage() + "\n";
		StackTraceElement[] steArray;
		steArray = e.getStackTrace();
		if ( steArray != null )
		{
		    for ( StackTraceElement ste : steArray )
		    {
			msg += ste.getFileName() + "\n";
			msg += ste.getClassName() + "\n";
			msg += ste.getMethodName() + "\n";
			msg += ste.getLineNumber() + "\n";
		    }
		}
		mediaInfo.errorMessage = msg;
	    }
	}/* end of for video_encode */

	// When neither track can be processed, the muxer is released and the empty target file
	// removed.
	if ( ( mediaInfo.audioTrackIndex < 0 )
		&& ( mediaInfo.videoTrackIndex < 0 ) )
	{
	    mediaInfo.muxer.release();
	    new File( mediaInfo.targetPath ).delete();
	    return false;
	}

	// Cleared so that getError returns null for a job whose threads started.
	mediaInfo.errorMessage = null;

	// Each extract thread starts its own encode thread, so up to four threads run per job.
	if ( mediaInfo.audioTrackIndex >= 0 )
	{
	    mediaInfo.audioExtractThread = new AudioExtractAndDecodeThread();
	    mediaInfo.audioExtractThread.mediaInfo = mediaInfo;
	    mediaInfo.audioExtractThread.start();
	}
	if ( mediaInfo.videoTrackIndex >= 0 )
	{
	    mediaInfo.videoExtractThread = new VideoExtractAndDecodeThread();
	    mediaInfo.videoExtractThread.mediaInfo = mediaInfo;
	    mediaInfo.videoExtractThread.start();
	}

	return true;

    }

    /**
     * Sync-frame interval in seconds passed to the video encoder.
     */
    private static final int VIDEO_I_FRAME_INTERVAL = 1;

    /**
     * Used in the bitrate formula; it cancels out of the result and only sets the size of the
     * intermediate product.
     */
    private static final int VIDEO_COMPRESS_FACTOR = 32;

    /**
     * Public entry point, same contract as startInternal.
     */
    public boolean start( String sourcePath, String targetPath,
	    long startTimeUs, long endTimeUs, float speed,
	    EComposeQualityType quality, AtomicBoolean cancelled,
	    OnComposerStateListener listener )
    {
	return startInternal( sourcePath, targetPath, startTimeUs, endTimeUs,
		speed, quality, cancelled, listener );
    }

}
