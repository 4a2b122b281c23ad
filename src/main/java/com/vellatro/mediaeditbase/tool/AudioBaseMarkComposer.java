/*
 * Builds an MP4 whose video is drawn frame by frame onto a canvas by the listener and encoded as
 * H.264, and whose audio is the source file's audio re-encoded to AAC. prepareAndStart checks the
 * input, creates the muxer, picks the audio track and configures the audio decoder and both
 * encoders, then starts two producer threads. Each producer starts its own consumer. Decoded PCM
 * passes through a bounded deque to the audio encoder, and drawn frames go through the encoder's
 * input surface. All threads share one MediaInfo per task; the muxer starts only after both tracks
 * are added. Whichever side finishes last releases every codec and reports finish or interrupt.
 */
package com.vellatro.mediaeditbase.tool;

import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.MISOSurface;
import com.vellatro.mediaeditbase.TextureRender;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频和视频质量基准
 */
public class AudioBaseMarkComposer {

	//编码质量类型
	public static enum EComposeQualityType{
		/**
		 * Picks the resolution cap applied to both sides (960, 1280 and 1920 for low, normal and
		 * high) and the bitrate divisor used in prepareAndStart.
		 */
		EQualityLow,//低质量
		EQualityNormal,//普通质量
		EQualityHigh,//高质量
	}

	//待合成信息
	public static class ComposeConfigure{
		/**
		 * prepareAndStart rejects zero or negative sizes; the encoded frame may still be scaled
		 * down, rounded to even and clamped to what the encoder supports.
		 */
		public int outputVideoWidth;//输出视频宽，输出视频文件的宽
		public int outputVideoHeight;//输出视频高，输出视频文件的高
		/**
		 * prepareAndStart replaces any value outside 1 to 30 with 30.
		 */
		public int outputVideoFrameRate;//输出视频帧率
		/**
		 * Copied into the output configuration, but the encoder bitrate is derived from the pixel
		 * count and quality type instead.
		 */
		public int outputVideoBitRate;//输出视频比特率
		public int outputVideoIFrameInterval = 1;//输出视频关键帧间隔，单位是s,默认一秒
		public EComposeQualityType qualityType = EComposeQualityType.EQualityNormal;//输出视频调节视频码率的时候的基准类型
		/**
		 * Must be at least 2,000,000 µs for prepareAndStart to accept it. Audio samples later than
		 * this end the decoder input, and video frames are drawn from 0 up to this time.
		 */
		public long duration;//持续时间，单位是微妙，也就是说输出的视频文件的持续时间
	}

	//监听器
	public static interface OnComposerStateListener{
		/**
		 * percent is the mean of the audio and video progress values.
		 */
		void onProgress(String inputPath ,String outputPath, int percent);
		/**
		 * Called once, when both sides end without interruption; costTime counts milliseconds from
		 * the start of prepareAndStart.
		 */
		void onFinish(String inputPath ,String outputPath, long costTime/*ms*/);
		/**
		 * Called once instead of onFinish when the run was interrupted or failed, after the
		 * partial output file has been deleted.
		 */
		void onInterrupt(String inputPath ,String outputPath);
		/**
		 * Called for each drawn video frame with the canvas to paint on and the frame time. Its
		 * result becomes onDraw's return value, and an exception here is treated as false.
		 */
		boolean onFrameBitmapProcess(String inputPath, String outputPath, Canvas canvas, long time, Object obj);
	}

	/**
	 * Per-task state shared by prepareAndStart and the four worker threads. Plain fields are
	 * written during preparation and then read by the threads, while the atomics, latches and lock
	 * coordinate the threads with each other.
	 */
	public class MediaInfo{
		public ComposeConfigure inputConfig;//输入合成配置
		public ComposeConfigure outputConfig;//输出合成配置
		public String errorMessage;//错误信息
		public String sourcePath;//原始视频路径
		public MediaExtractor audioExtractor;//音频提取器，从原始文件把音频轨道提取出来
		/**
		 * -1 means no usable audio track; prepareAndStart then fails and deletes the output file.
		 */
		public int audioTrackIndex = -1;//音频轨道索引，也就是对应到原始视频文件里面的轨道
		public int audioMuxTrackIndex = -1;//音频混合轨道索引，也就对应到合并输出的文件的轨道索引
		public String outputPath;//目标视频路径
		public int videoWidth;//输出视频的分辨率宽
		public int videoHeight;//输出视频的分辨率高
		/**
		 * Width times height; it is the base of the video bitrate formula.
		 */
		public int pixelCount;//像素的总数
		public int frameRate;//帧率
		public int videoBitrate;//比特率
		public int iFrameInterval;//关键帧间隔
		public MediaCodec videoEncoder;//视频编码器
		public MediaFormat videoOutputFormat;//视频编码器处理格式
		public MediaCodec audioDecoder;//音频解码器
		public MediaFormat audioSourceFormat;//从音频提取器获取的格式
		public MediaFormat audioOutputFormat;
		public MediaCodec audioEncoder;
		public MediaMuxer muxer;
		/**
		 * Wall-clock start in milliseconds; onFinish receives the time elapsed since then.
		 */
		public long startTimeMs;
		/**
		 * Duration read from the source audio track's format; if it is zero or absent, the start
		 * fails.
		 */
		public long durationUs;
		public MISOSurface surface;
		public AudioExtractAndDecodeThread audioExtractThread;
		public VideoFrameInputThread videoInputThread;
		public int canvasLayerId;// 图层id,在videoInputThread里初始化
		public OnComposerStateListener listener;
		/**
		 * The caller's flag, checked by every worker loop. failAudio and failVideo set it,
		 * creating it if it is null, so a failure on one side stops the other.
		 */
		public AtomicBoolean interrupted;

		//音频轨道
		public int inputPcmEncoding;
		public int inputChannelCount;
		public int inputSampleRate;
		public int inputBitrate;
		public int outputPcmEncoding;
		public int outputChannelCount;
		public int outputSampleRate;
		public int outputBitrate;
		public AtomicInteger audioProgress = new AtomicInteger(0);
		/**
		 * Capped at 16 frames, so the decode thread blocks in put when the encoder falls behind.
		 * An entry with null data marks the end of the stream.
		 */
		public LinkedBlockingDeque<AudioFrameData> audioFrames = new LinkedBlockingDeque<>(16);
		public AudioEncodeAndMuxThread audioEncodeThread;
		/**
		 * Counted down when the audio track is added, and also on audio failure or finish. Because
		 * of this, a video thread waiting on it is always released.
		 */
		public CountDownLatch audioTrackReady = new CountDownLatch(1);
		public AtomicBoolean extractStarted = new AtomicBoolean(false);
		public AtomicBoolean audioDone = new AtomicBoolean(false);

		//视频轨道
		public AtomicInteger videoProgress = new AtomicInteger(0);
		/**
		 * Track index in the muxer output; it is set when the video encoder first reports its
		 * output format.
		 */
		public int videoMuxTrackIndex = -1;
		public VideoEncodeAndMuxThread videoMuxThread;
		/**
		 * Counted down when the video track is added, and also on video failure or finish, so a
		 * waiting audio thread is released.
		 */
		public CountDownLatch videoTrackReady = new CountDownLatch(1);
		public AtomicBoolean videoDone = new AtomicBoolean(false);

		/**
		 * Highest combined percent recorded by the audio thread; onProgress fires from there only
		 * when the value rises.
		 */
		public AtomicInteger lastProgress = new AtomicInteger();
		/**
		 * Guards muxerStarted, so only the first encode thread to reach the start block calls
		 * muxer.start.
		 */
		public ReentrantLock muxerLock = new ReentrantLock();
		public boolean muxerStarted;
		/**
		 * Set by whichever finish check sees both sides done first, so release and the final
		 * callback happen once.
		 */
		public AtomicBoolean finalized = new AtomicBoolean(false);

		private MediaInfo(){}
	}

	/**
	 * Copy of one decoded PCM buffer with its own BufferInfo, so the decoder's buffer can be
	 * returned before the encoder reads the data.
	 */
	public class AudioFrameData{
		public byte[] data;//音频帧数据
		public MediaCodec.BufferInfo bufferInfo;//缓存对象
	}

	/**
	 * Reads compressed samples from the chosen audio track, decodes them to PCM and hands copies
	 * to AudioEncodeAndMuxThread through audioFrames. It also starts both audio codecs and the
	 * encode thread.
	 */
	public class AudioExtractAndDecodeThread extends Thread{
		public MediaInfo info;

		private AudioExtractAndDecodeThread(){}

		@Override
		public void run() {
			try {
				info.extractStarted.getAndSet(true);

				info.audioExtractor = new MediaExtractor();
				info.audioExtractor.setDataSource(info.sourcePath);
				info.audioExtractor.selectTrack(info.audioTrackIndex);
				// The encoder is started before its consumer thread exists, because that thread
				// begins queueing input as soon as it runs.
				info.audioEncoder.start();
				info.audioDecoder.start();
				info.audioEncodeThread = new AudioEncodeAndMuxThread();
				info.audioEncodeThread.info = info;
				info.audioEncodeThread.start();

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int inputBufferIndex;
				int outputBufferIndex;
				boolean inputEOS = false;
				boolean outputEOS = false;
				// Runs until the decoder emits its end-of-stream buffer or the shared interrupt
				// flag is set.
				while(!outputEOS && (info.interrupted == null || !info.interrupted.get())){
					if(!inputEOS){
						//读取一个全新的空的Buffer
						inputBufferIndex = info.audioDecoder.dequeueInputBuffer(500000);
						if(inputBufferIndex < 0){
							info.audioDecoder.flush();
							continue;
						}

						//从提供器取出对应轨道的帧数据
						ByteBuffer inputBuffer = info.audioDecoder.getInputBuffer(inputBufferIndex);
						int size = info.audioExtractor.readSampleData(inputBuffer, 0);
						// A negative size means the extractor has no more samples, so an empty
						// end-of-stream buffer is queued.
						if(size < 0){
							//解码器需要标记文件读取结束
							info.audioDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputEOS = true;
						}

						if(!inputEOS){
							long sampleTime = info.audioExtractor.getSampleTime();//获取当前帧的时间戳，也及时读取当前Buffer储存的数据是对应视频中的哪个时间的数据
							// Samples past the output duration end input early, which trims the
							// audio to the video length. For example, with a duration of 5,000,000
							// µs, a sample at 5,023,000 µs queues EOS instead of data.
							if(sampleTime > info.outputConfig.duration){
								info.audioDecoder.queueInputBuffer(inputBufferIndex, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								inputEOS = true;
							}else{
								info.audioDecoder.queueInputBuffer(inputBufferIndex, 0, size, sampleTime, info.audioExtractor.getSampleFlags());
							}
						}
					}

					//将解码后的数据再次交给后面的编码器去了
					outputBufferIndex = info.audioDecoder.dequeueOutputBuffer(bufferInfo, 0);
					switch (outputBufferIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						default:
							//解码成功的消息
							while (outputBufferIndex >= 0){
								// The EOS flag is read before the size check, because the last
								// buffer can be empty.
								if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
									outputEOS = true;

								// Empty buffers carry no PCM, so they are returned without being
								// forwarded.
								if(bufferInfo.size <= 0){
									info.audioDecoder.releaseOutputBuffer(outputBufferIndex, false);
									outputBufferIndex = info.audioDecoder.dequeueOutputBuffer(bufferInfo, 0);
									continue;
								}

								//和音频帧对应的真正帧数据
								ByteBuffer buffer = info.audioDecoder.getOutputBuffer(outputBufferIndex);
								// Position and limit are narrowed to the valid region before
								// copying. The copy lets the buffer go back to the decoder at
								// once.
								buffer.position(bufferInfo.offset);
								buffer.limit(bufferInfo.offset + bufferInfo.size);
								byte[] frame = new byte[bufferInfo.size];
								buffer.get(frame);
								buffer.position(bufferInfo.offset);

								MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
								bi.offset = bufferInfo.offset;
								bi.size = bufferInfo.size;
								// EOS is removed from forwarded frames; end of stream reaches the
								// encoder only through the null-data marker.
								bi.flags = bufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
								bi.presentationTimeUs = bufferInfo.presentationTimeUs;

								AudioFrameData audioFrameData = new AudioFrameData();
								audioFrameData.data = frame;
								audioFrameData.bufferInfo = bi;

								// Blocks while 16 frames are waiting, which holds decoding back to
								// the encoder's pace.
								info.audioFrames.put(audioFrameData);

								info.audioDecoder.releaseOutputBuffer(outputBufferIndex, false);
								outputBufferIndex = info.audioDecoder.dequeueOutputBuffer(bufferInfo, 0);
							}
							break;
					}

					// Moves the extractor to the next sample once per pass, after that pass's
					// sample was queued.
					if(!inputEOS)
						info.audioExtractor.advance();
				}

				// An AudioFrameData with null data is the end marker. The encode thread signals end
				// of stream to the encoder when it takes one.
				info.audioFrames.put(new AudioFrameData());//告诉编码线程此刻没有数据了
			}catch(Exception e){
				e.printStackTrace();
				// Raises the interrupt flag and marks audio done. The end marker is still sent, so
				// an encode thread blocked in take can leave.
				failAudio(AudioBaseMarkComposer.this, info, e);

				try{
					info.audioFrames.put(new AudioFrameData());//为了告诉编码线程终结
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes PCM frames from audioFrames, encodes them to AAC and writes the output to the muxer.
	 * It adds the audio track and starts the muxer when the encoder reports its format, reports
	 * combined progress, and runs the audio finish check on exit.
	 */
	public class AudioEncodeAndMuxThread extends Thread{
		public MediaInfo info;

		@Override
		public void run() {
			try {
				long duration = info.outputConfig.duration;
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int inputBufferIndex;
				int outputBufferIndex;
				boolean encodeEOS = false;
				boolean eosQueued = false;
				boolean outputEOS = false;
				while(!outputEOS && (info.interrupted == null || !info.interrupted.get())){
					// After the end marker has been seen, no more frames are taken, so the loop
					// only queues EOS and drains the encoder.
					AudioFrameData frameData = encodeEOS ? null : info.audioFrames.take();
					// A frame with null data or null BufferInfo is the end marker, sent by the
					// decode thread or by releaseCodecs.
					if(frameData == null || frameData.bufferInfo == null || frameData.data == null){
						encodeEOS = true;
					}

					if(!encodeEOS){
						// Waits up to 0.5 s; on timeout the encoder is flushed and the frame just
						// taken is not queued.
						inputBufferIndex = info.audioEncoder.dequeueInputBuffer(500000);

						if(inputBufferIndex >= 0){
							ByteBuffer inputData = info.audioEncoder.getInputBuffer(inputBufferIndex);
							inputData.clear();
							inputData.limit(frameData.data.length);
							inputData.put(frameData.data);

							info.audioEncoder.queueInputBuffer(inputBufferIndex, 0
									, frameData.data.length, frameData.bufferInfo.presentationTimeUs, frameData.bufferInfo.flags);
						}else{
							info.audioEncoder.flush();
							continue;
						}
					}else if(!eosQueued){//已经没有任何音频帧了,需要进行最后一次数据冲刷
						inputBufferIndex = info.audioEncoder.dequeueInputBuffer(500000);
						if(inputBufferIndex >= 0){
							info.audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							eosQueued = true;
						}
					}

					//从编码器结果倒文件
					outputBufferIndex = info.audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
					switch (outputBufferIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							// The muxer needs the encoder's actual output format to add the track,
							// and that format is only known at this point.
							info.audioOutputFormat = info.audioEncoder.getOutputFormat();
							if(info.audioOutputFormat == null){
								failAudio(AudioBaseMarkComposer.this, info, new RuntimeException("audio output format exception"));
								return;
							}

							info.audioMuxTrackIndex = info.muxer.addTrack(info.audioOutputFormat);
							info.audioTrackReady.countDown();
							// With a video encoder present, waits until the video track is added
							// or video has failed, because every track must be added before the
							// muxer starts.
							if(info.videoEncoder != null){//需要等待另一条轨道准备就绪
								try{
									info.videoTrackReady.await();
								}catch(Exception e){
									e.printStackTrace();
								}
							}

							//启动封装
							info.muxerLock.lock();
							try{
								if(!info.muxerStarted){
									info.muxerStarted = true;
									info.muxer.start();
								}
							}catch(Exception e){
								e.printStackTrace();
								failAudio(AudioBaseMarkComposer.this, info, new RuntimeException(e.getLocalizedMessage()));
							}finally{
								info.muxerLock.unlock();
							}
							break;
						default:
							// Drains every output buffer ready now. Write failures are printed and
							// skipped, so encoding goes on.
							while(outputBufferIndex >= 0){
								if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
									outputEOS = true;

								ByteBuffer outputData = info.audioEncoder.getOutputBuffer(outputBufferIndex);
								try{
									info.muxer.writeSampleData(info.audioMuxTrackIndex, outputData, bufferInfo);
								}catch(Exception e){
									e.printStackTrace();
								}

								if(info.listener != null){
									// Percent of the target duration reached by this buffer's
									// timestamp; for example, 2,500,000 µs of 5,000,000 µs gives
									// 50.
									int progress = (int) (bufferInfo.presentationTimeUs * 100F / duration);
									if(info.audioProgress.get() < progress)
										info.audioProgress.getAndSet(progress);

									// Overall progress is the mean of the two sides, so audio at
									// 50 and video at 30 reports 40.
									progress = (info.videoProgress.get() + info.audioProgress.get()) / 2;
									if(progress > info.lastProgress.get()){
										info.lastProgress.getAndSet(progress);
										try{
											info.listener.onProgress(info.sourcePath, info.outputPath, progress);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}

								info.audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
								outputBufferIndex = info.audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
							}
							break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				failAudio(AudioBaseMarkComposer.this, info, e);
			}finally{
				// Runs on every exit, including failure and interrupt, so the shared finish logic
				// sees the audio side as done.
				checkAudioFinished(AudioBaseMarkComposer.this, info);
			}
		}
	}

	/**
	 * Appends the exception's stack frames to errorMessage and raises the interrupt flag so all
	 * loops stop. It also marks audio done and opens its track latch, so a video thread waiting on
	 * it goes on.
	 */
	public static void failAudio(AudioBaseMarkComposer obj, MediaInfo info, Exception e){
		if(obj == null)
			throw new NullPointerException();

		// A null composer throws, while a null info is ignored.
		if(info == null)
			return;

		if(e != null){
			StackTraceElement[] es = e.getStackTrace();
			if(es != null){
				if(info.errorMessage == null)
					info.errorMessage = "";

				// Each stack frame adds four lines: file, class, method and line number.
				for(StackTraceElement s : es){
					info.errorMessage += s.getFileName() + "\n";
					info.errorMessage += s.getClassName() + "\n";
					info.errorMessage += s.getMethodName() + "\n";
					info.errorMessage += s.getLineNumber() + "\n";
				}
			}
		}

		// Creates a flag when the caller passed none, so later loop checks see the interrupt.
		if(info.interrupted != null){
			info.interrupted.getAndSet(true);
		}else{
			info.interrupted = new AtomicBoolean(true);
		}

		info.audioDone.getAndSet(true);
		info.audioTrackReady.countDown();
	}

	/**
	 * Marks audio done. If video is also done, the first caller to set finalized releases all
	 * resources, deletes the output when interrupted and reports onInterrupt or onFinish.
	 * checkVideoFinished mirrors this, so whichever side ends last does the finishing work.
	 */
	public static void checkAudioFinished(AudioBaseMarkComposer obj, MediaInfo info){
		if(obj == null)
			throw new NullPointerException();

		if(info == null)
			return;

		info.audioDone.getAndSet(true);
		info.audioTrackReady.countDown();
		// getAndSet makes the finishing step run once, even when both sides reach it at the same
		// time.
		if(info.videoDone.get() && !info.finalized.getAndSet(true)){
			obj.releaseCodecs(info);

			// An interrupted run leaves a partial MP4, so the file is removed.
			if(info.interrupted != null && info.interrupted.get()){//删除未合成完的文件
				File outputFile = new File(info.outputPath);
				outputFile.delete();
			}

			if(info.listener != null){
				if(info.interrupted != null && info.interrupted.get()){
					info.listener.onInterrupt(info.sourcePath, info.outputPath);
				}else{
					info.listener.onFinish(info.sourcePath, info.outputPath, System.currentTimeMillis() - info.startTimeMs);
				}
			}
		}
	}

	/**
	 * Video counterpart of failAudio: records the trace, raises the interrupt flag, marks video
	 * done and opens videoTrackReady.
	 */
	public static void failVideo(AudioBaseMarkComposer obj, MediaInfo info, Exception e){
		if(obj == null)
			throw new NullPointerException();

		if(info == null)
			return;

		if(e != null){
			StackTraceElement[] es = e.getStackTrace();
			if(es != null){
				if(info.errorMessage == null)
					info.errorMessage = "";

				for(StackTraceElement s : es){
					info.errorMessage += s.getFileName() + "\n";
					info.errorMessage += s.getClassName() + "\n";
					info.errorMessage += s.getMethodName() + "\n";
					info.errorMessage += s.getLineNumber() + "\n";
				}
			}
		}

		if(info.interrupted != null){
			info.interrupted.getAndSet(true);
		}else{
			info.interrupted = new AtomicBoolean(true);
		}

		info.videoDone.getAndSet(true);
		info.videoTrackReady.countDown();
	}

	/**
	 * Video counterpart of checkAudioFinished, called from the video encode thread's finally
	 * block.
	 */
	public static void checkVideoFinished(AudioBaseMarkComposer obj, MediaInfo info){
		if(obj == null)
			throw new NullPointerException();

		if(info == null)
			return;

		info.videoDone.getAndSet(true);
		info.videoTrackReady.countDown();
		if(info.audioDone.get() && !info.finalized.getAndSet(true)){
			obj.releaseCodecs(info);

			if(info.interrupted != null && info.interrupted.get()){//删除未合成完的文件
				File outputFile = new File(info.outputPath);
				outputFile.delete();
			}

			if(info.listener != null){
				if(info.interrupted != null && info.interrupted.get()){
					info.listener.onInterrupt(info.sourcePath, info.outputPath);
				}else{
					info.listener.onFinish(info.sourcePath, info.outputPath, System.currentTimeMillis() - info.startTimeMs);
				}
			}
		}
	}

	/**
	 * Starts the video encoder and its drain thread, then adds a canvas layer whose drawing is
	 * handed to the listener. It renders one frame per frame interval into the encoder's input
	 * surface up to the target duration, then signals end of input.
	 */
	public class VideoFrameInputThread extends Thread{
		public MediaInfo info;

		private VideoFrameInputThread(){}

		@Override
		public void run() {
			try {
				info.videoEncoder.start();
				info.videoMuxThread = new AudioBaseMarkComposer.VideoEncodeAndMuxThread();
				info.videoMuxThread.info = info;
				info.videoMuxThread.start();

				// Layer setup is wrapped in lockOutputSurface and unlockOutputSurface, the same
				// pairing used for each frame.
				info.surface.lockOutputSurface();
				info.surface.initRender();
				info.canvasLayerId = info.surface.addCanvasInputLayer(info.videoWidth, info.videoHeight
						, 0, 0, 0, 0
						, null, 0
						, new TextureRender.OnCanvasDrawListener() {
							@Override
							public boolean onDraw(Canvas canvas, long time) {
								// Returns the listener's result; if there is no listener or it
								// throws, false is returned.
								if(info.listener != null){
									try{
										return info.listener.onFrameBitmapProcess(info.sourcePath, info.outputPath, canvas, time, info);
									}catch(Exception e){
										e.printStackTrace();
									}
								}

								return false;
							}
						}
						, null);
				info.surface.unlockOutputSurface();
				info.surface.setLayerDrawState(info.canvasLayerId, 121);

				long duration = info.outputConfig.duration;
				// Microseconds per frame; for example, 30 fps gives 33,333 µs.
				long frameTime = 1000000 / info.outputConfig.outputVideoFrameRate;
				long drawTime = 0;
				// Frames are drawn at 0, frameTime, 2·frameTime and so on, up to duration. For
				// example, 5 s at 30 fps gives 151 frames, the last at 4,999,950 µs.
				while(drawTime <= duration && (info.interrupted == null || !info.interrupted.get())){
					info.surface.lockOutputSurface();
					info.surface.drawFrame(drawTime);
					// The microsecond frame time is multiplied by 1000 before being passed as the
					// presentation time.
					info.surface.setPresentationTime(drawTime * 1000);
					info.surface.flushAllInputToOutput();
					info.surface.unlockOutputSurface();

					drawTime += frameTime;
					if(drawTime > duration)
						break;
				}

				// Surface input is ended with signalEndOfInputStream, which makes the encoder emit
				// the EOS buffer that stops the drain thread.
				info.videoEncoder.signalEndOfInputStream();
			}catch(Exception e){
				e.printStackTrace();
				failVideo(AudioBaseMarkComposer.this, info, e);

				try{
					// Sent on failure as well, so the drain thread can still see EOS.
					info.videoEncoder.signalEndOfInputStream();
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drains encoded H.264 buffers from the video encoder into the muxer, adding the video track
	 * when the output format appears. It runs the video finish check on exit.
	 */
	public class VideoEncodeAndMuxThread extends Thread{
		public MediaInfo info;

		@Override
		public void run() {
			try {
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				boolean encodeEOS = false;
				while(!encodeEOS && (info.interrupted == null || !info.interrupted.get())){
					// Checks the BufferInfo filled by the previous dequeue. Once it carries EOS,
					// the encoder is flushed and this is the last pass.
					if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){//发现编码结束
						info.videoEncoder.flush();
						encodeEOS = true;
					}

					// Waits up to 1 s per poll.
					int index = info.videoEncoder.dequeueOutputBuffer(bufferInfo, 1000000);//1秒超时,最耗时的操作
					switch (index){
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							//视频轨道 往 封装器
							info.videoOutputFormat = info.videoEncoder.getOutputFormat();
							if(info.videoOutputFormat == null){
								failVideo(AudioBaseMarkComposer.this, info, new RuntimeException("video output format exception"));
								return;
							}

							info.videoMuxTrackIndex = info.muxer.addTrack(info.videoOutputFormat);
							info.videoTrackReady.countDown();
							// Waits for the audio track to be added, or for audio to fail, before
							// starting the muxer, as all tracks must be added first.
							if(info.audioEncoder != null){//需要等待另一条轨道准备就绪
								try{
									info.audioTrackReady.await();
								}catch(Exception e){
									e.printStackTrace();
								}
							}

							//启动封装
							info.muxerLock.lock();
							try{
								if(!info.muxerStarted){
									info.muxerStarted = true;
									info.muxer.start();
								}
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								info.muxerLock.unlock();
							}
							break;
						default:
							ByteBuffer buffer;
							// Drains all ready buffers. pts is saved before release, because the
							// next dequeue overwrites bufferInfo.
							while(index >= 0){
								buffer = info.videoEncoder.getOutputBuffer(index);

								try{
									info.muxer.writeSampleData(info.videoMuxTrackIndex, buffer, bufferInfo);
								}catch(Exception e){
									e.printStackTrace();
								}

								long pts = bufferInfo.presentationTimeUs;
								info.videoEncoder.releaseOutputBuffer(index, false);
								index = info.videoEncoder.dequeueOutputBuffer(bufferInfo, 0);

								if(info.listener != null){
									// Same percent scheme as the audio side; the reported value is
									// the mean of both sides.
									int progress = (int) (pts * 100F / info.outputConfig.duration);
									if(info.videoProgress.get() < progress)
										info.videoProgress.getAndSet(progress);

									progress = (info.videoProgress.get() + info.audioProgress.get()) / 2;
									if(progress > info.lastProgress.get()){
										try{
											info.listener.onProgress(info.sourcePath, info.outputPath, progress);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}
							}
							break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				failVideo(AudioBaseMarkComposer.this, info, e);
			}finally {
				// Runs on every exit, so the finish logic sees video as done.
				checkVideoFinished(AudioBaseMarkComposer.this, info);
			}
		}
	}

	/**
	 * 释放编码器的内存
	 */
	public final void releaseCodecs(MediaInfo info){
		// Each resource is stopped and released in its own try block, so one failing release does
		// not skip the others.
		if(info == null)
			return;

		if(info.videoEncoder != null){
			try {
				info.videoEncoder.stop();
				info.videoEncoder.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(info.surface != null){
			try {
				info.surface.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(info.audioExtractor != null){
			try {
				info.audioExtractor.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(info.audioDecoder != null){
			try {
				info.audioDecoder.stop();
				info.audioDecoder.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(info.audioFrames != null){
			try {
				info.audioFrames.clear();
				// After clearing, an end marker is put so an encode thread blocked in take wakes
				// up and stops.
				info.audioFrames.put(new AudioFrameData());//为了能让线程正常停止,所以需要这么一处代码
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(info.audioEncoder != null) {
			try {
				info.audioEncoder.stop();
				info.audioEncoder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The muxer is stopped after both encoders.
		if(info.muxer != null){
			try{
				info.muxer.stop();
				info.muxer.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始合成或者转码
	 * @param inputPath 输入的待音频或者视频合成或者转码的路径
	 * @param outputPath 输出路径
	 * @param config 音频或者视频合成转码的配置
	 * @param interrupted 外部中断其操作
	 * @param listener 合成进度监听器
	 * @return 是否成功启动合成
	 */
	public final boolean prepareAndStart(String inputPath, String outputPath, ComposeConfigure config, AtomicBoolean interrupted, OnComposerStateListener listener){
		// Rejects nulls, non-positive sizes, durations under 2 s, and an output path equal to the
		// input path.
		if(inputPath == null || outputPath == null || config == null || listener == null
				|| config.outputVideoWidth <= 0 || config.outputVideoHeight <= 0 || config.duration < 2 * 1000 * 1000
				|| inputPath.equals(outputPath))
			return false;

		File file = new File(inputPath);
		if(!file.exists() || !file.isFile())//原始视频文件不存在
			return false;

		MediaInfo info = new MediaInfo();
		// Registered before the checks below, so getError can return the reason a failed start
		// gives; an older task with the same input path is replaced.
		this.composeTasks.put(inputPath, info);

		info.startTimeMs = System.currentTimeMillis();
		info.sourcePath = inputPath;
		info.outputPath = outputPath;
		info.inputConfig = config;

		//尽可能优化视频输出大小
		info.outputConfig = new ComposeConfigure();
		// The output configuration is a separate object, so later changes such as the frame rate
		// limit leave the caller's object untouched.
		info.outputConfig.outputVideoWidth = config.outputVideoWidth;
		info.outputConfig.outputVideoHeight = config.outputVideoHeight;
		info.outputConfig.outputVideoFrameRate = config.outputVideoFrameRate;
		info.outputConfig.outputVideoBitRate = config.outputVideoBitRate;
		info.outputConfig.outputVideoIFrameInterval = config.outputVideoIFrameInterval;
		info.outputConfig.qualityType = config.qualityType;
		info.outputConfig.duration = config.duration;

		//基础数据
		info.interrupted = interrupted;
		info.listener = listener;

		//准备宿主
		try{
			File outputFile = new File(outputPath);
			// Creates the output's parent directory if it is missing, and fails with a message if
			// it cannot.
			if(!outputFile.getParentFile().exists() || !outputFile.getParentFile().isDirectory()){
				if(!outputFile.getParentFile().mkdirs()){
					info.errorMessage = "Target directory create failed!\n" + outputFile.getParentFile().getPath();
					return false;
				}
			}

			//准备封装器
			info.muxer = new MediaMuxer(info.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			info.muxer.setOrientationHint(0);
		}catch(Exception e){
			e.printStackTrace();

			String errorText = e.getLocalizedMessage() + "\n";
			StackTraceElement[] es = e.getStackTrace();
			if(es != null){
				for(StackTraceElement s : es){
					errorText += s.getFileName() + "\n";
					errorText += s.getClassName() + "\n";
					errorText += s.getMethodName() + "\n";
					errorText += s.getLineNumber() + "\n";
				}
			}
			info.errorMessage = errorText;
		}

		// A failure while creating the muxer is caught above, leaving muxer null and errorMessage
		// set.
		if(info.muxer == null)
			return false;

		//预处理各个Track的信息
		MediaExtractor extractor = null;
		try{
			extractor = new MediaExtractor();
			extractor.setDataSource(info.sourcePath);
			int count = extractor.getTrackCount();
			if(count <= 0){
				info.muxer.release();
				File outputFile = new File(info.outputPath);
				outputFile.delete();

				info.errorMessage = "Source file not exist valid audio track!";
				return false;
			}

			// Each audio track overwrites the one before, so the last audio track in the file is
			// the one used.
			for(int i = 0; i < count; ++i){
				//逐个获取轨道格式信息
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if(mime.startsWith("audio/")){//音频轨道
					info.audioTrackIndex = i;
					info.audioSourceFormat = format;

					if(format.containsKey(MediaFormat.KEY_DURATION))
						info.durationUs = format.getLong(MediaFormat.KEY_DURATION);

					if(format.containsKey(MediaFormat.KEY_PCM_ENCODING))
						info.inputPcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);

					if(format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
						info.inputChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

					if(format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
						info.inputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

					if(format.containsKey(MediaFormat.KEY_BIT_RATE))
						info.inputBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			info.muxer.release();
			File outputFile = new File(info.outputPath);
			outputFile.delete();

			String errorText = e.getLocalizedMessage() + "\n";
			StackTraceElement[] es = e.getStackTrace();
			if(es != null){
				for(StackTraceElement s : es){
					errorText += s.getFileName() + "\n";
					errorText += s.getClassName() + "\n";
					errorText += s.getMethodName() + "\n";
					errorText += s.getLineNumber() + "\n";
				}
			}
			info.errorMessage = errorText;

			return false;
		}finally{
			if(extractor != null){
				try{
					extractor.release();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		// Fails when there is no audio track or no positive audio duration, deleting the file the
		// muxer created.
		if(info.audioTrackIndex < 0 || info.durationUs <= 0){
			info.muxer.release();
			File outputFile = new File(info.outputPath);
			outputFile.delete();

			info.errorMessage = "Source file not exists valid audio track!";
			return false;
		}

		//初始化或者创建这些类型的编解码器
		MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		if(info.audioSourceFormat != null){
			// The decoder is found from the platform codec list by the source format. Without one,
			// the audio track is dropped, and the start then fails.
			String audioCodecName = codecs.findDecoderForFormat(info.audioSourceFormat);
			if(audioCodecName != null){
				try{
					//初始化解码器，依据源文件的音频编码格式
					info.audioDecoder = MediaCodec.createByCodecName(audioCodecName);
					info.audioDecoder.configure(info.audioSourceFormat, null, null, 0);

					//初始化编码器
					info.audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
					MediaCodecInfo audioCodecInfo = info.audioEncoder.getCodecInfo();
					if(audioCodecInfo != null){
						MediaCodecInfo.AudioCapabilities audioCapabilities = audioCodecInfo
								.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC)
								.getAudioCapabilities();

						//音频采样位数
						if(info.inputPcmEncoding != 0){
							info.outputPcmEncoding = info.inputPcmEncoding;
						}else{
							info.outputPcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
						}

						//声道通道数目
						info.outputChannelCount = info.inputChannelCount;
						if(info.outputChannelCount < 1){
							//先设定为单声道
							info.outputChannelCount = 1;
						}

						if(info.outputChannelCount > audioCapabilities.getMaxInputChannelCount()){
							info.outputChannelCount = audioCapabilities.getMaxInputChannelCount();
						}

						//音频采样率
						info.outputSampleRate = info.inputSampleRate;
						// Sample rate defaults to 44,100 Hz. It is clamped between the first
						// range's lower bound and the last range's upper bound.
						if(info.outputSampleRate <= 0){
							info.outputSampleRate = 44100;
						}

						Range<Integer>[] sampleRangesRange = audioCapabilities.getSupportedSampleRateRanges();
						if(sampleRangesRange != null && sampleRangesRange.length > 0){
							int min = sampleRangesRange[0].getLower();
							int max =  sampleRangesRange[sampleRangesRange.length - 1].getUpper();
							if(info.outputSampleRate < min){
								info.outputSampleRate = min;
							}else if(info.outputSampleRate > max){
								info.outputSampleRate = max;
							}
						}

						//音频码率
						info.outputBitrate = info.inputBitrate;
						// Bitrate defaults to 96,000 b/s and is clamped to the encoder's bitrate
						// range.
						if(info.outputBitrate <= 0){
							info.outputBitrate = 96000;
						}

						Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
						if(bitrateRange != null){
							int min = bitrateRange.getLower();
							int max = bitrateRange.getUpper();
							if(info.outputBitrate < min){
								info.outputBitrate = min;
							}else if(info.outputBitrate > max){
								info.outputBitrate = max;
							}
						}

						//准备输出的格式信息
						MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC
								, info.outputSampleRate, info.outputChannelCount);
						outputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, info.outputPcmEncoding);
						outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, info.outputBitrate);
						outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
						// Largest PCM input buffer the encoder is configured for: 64 KiB.
						outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
						info.audioEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					}
				}catch(Exception e){
					e.printStackTrace();

					if(info.audioDecoder != null){
						info.audioDecoder.release();
						info.audioDecoder = null;
					}

					if(info.audioEncoder != null){
						info.audioEncoder.release();
						info.audioEncoder = null;
					}

					info.audioSourceFormat = null;
					info.audioTrackIndex = -1;

					String errorText = e.getLocalizedMessage() + "\n";
					StackTraceElement[] es = e.getStackTrace();
					if(es != null){
						for(StackTraceElement s : es){
							errorText += s.getFileName() + "\n";
							errorText += s.getClassName() + "\n";
							errorText += s.getMethodName() + "\n";
							errorText += s.getLineNumber() + "\n";
						}
					}
					info.errorMessage = errorText;
				}
			}else{
				//没有合适的解码器，为了能成功实现转码，就不得不丢掉这个音频轨道
				info.audioSourceFormat = null;
				info.audioTrackIndex = -1;
				info.errorMessage = "No support audio decoder for source file!";
			}
		}

		// Reached when the audio codecs failed to configure or no decoder was found.
		if(info.audioTrackIndex < 0){
			info.muxer.release();
			File outputFile = new File(info.outputPath);
			outputFile.delete();
			return false;
		}

		if(info.outputConfig.duration <= 0)
			info.outputConfig.duration = info.durationUs;

		//初始化视频编码器
		try{
			info.videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaCodecInfo videoCodecInfo = info.videoEncoder.getCodecInfo();
			if(videoCodecInfo != null){
				MediaCodecInfo.VideoCapabilities videoCapabilities = videoCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
						.getVideoCapabilities();
				//分辨率，根据基准质量调节分辨率
				int fullWidth = info.outputConfig.outputVideoWidth;
				int fullHeight = info.outputConfig.outputVideoHeight;
				// Normal quality caps both sides at 1280, low at 960 and high at 1920.
				int baseWidth = 1280;
				int baseHeight = 1280;

				if(info.outputConfig.qualityType == EComposeQualityType.EQualityLow){
					baseWidth = 960;
					baseHeight = 960;
				}else if(info.outputConfig.qualityType == EComposeQualityType.EQualityHigh){
					baseWidth = 1920;
					baseHeight = 1920;
				}

				// Scales down and keeps the aspect ratio; for example, normal quality with
				// 1920×1080 gives width 1280 and height (int)(1280×0.5625)=720.
				if(fullWidth > baseWidth){
					float wr = info.outputConfig.outputVideoWidth * 1.f / info.outputConfig.outputVideoHeight;
					float hr = info.outputConfig.outputVideoHeight * 1.f / info.outputConfig.outputVideoWidth;
					fullWidth = baseWidth;
					fullHeight = (int) (fullWidth * hr);
					if(fullHeight > baseHeight){
						fullHeight = baseHeight;
						fullWidth = (int) (fullHeight * wr);
					}
				}else if(fullHeight > baseHeight){
					float wr = info.outputConfig.outputVideoWidth * 1.f / info.outputConfig.outputVideoHeight;
					float hr = info.outputConfig.outputVideoHeight * 1.f / info.outputConfig.outputVideoWidth;
					fullHeight = baseHeight;
					fullWidth = (int) (fullHeight * wr);
					if(fullWidth > baseWidth){
						fullWidth = baseWidth;
						fullHeight = (int) (fullWidth * hr);
					}
				}

				// Ratios of the capped size, used to keep the aspect ratio when clamping to the
				// encoder's supported widths and heights.
				float wr = fullWidth * 1.f / fullHeight;
				float hr = fullHeight * 1.f / fullWidth;

				Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
				Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
				if(widthRange != null){
					if(fullWidth < widthRange.getLower())
						fullWidth = widthRange.getLower();
					else if(fullWidth > widthRange.getUpper())
						fullWidth = widthRange.getUpper();

					fullHeight = (int) (fullWidth * hr);
				}

				if(heightRange != null){
					if(fullHeight < heightRange.getLower())
						fullHeight = heightRange.getLower();
					else if(fullHeight > heightRange.getUpper())
						fullHeight = heightRange.getUpper();

					fullWidth = (int) (fullHeight * wr);
				}

				// Odd sizes are rounded down to even, e.g. 721 becomes 720. Then both sides are
				// clamped to the encoder's ranges once more.
				if(fullWidth % 2 != 0)
					fullWidth -= 1;

				if(fullHeight % 2 != 0)
					fullHeight -= 1;

				if(widthRange != null){
					if(fullWidth < widthRange.getLower())
						fullWidth = widthRange.getLower();
					else if(fullWidth > widthRange.getUpper())
						fullWidth = widthRange.getUpper();
				}

				if(heightRange != null){
					if(fullHeight < heightRange.getLower())
						fullHeight = heightRange.getLower();
					else if(fullHeight > heightRange.getUpper())
						fullHeight = heightRange.getUpper();
				}

				info.videoWidth = fullWidth;
				info.videoHeight = fullHeight;
				info.pixelCount = info.videoWidth * info.videoHeight;
				info.frameRate = info.outputConfig.outputVideoFrameRate;
				// The frame rate is limited to 30; zero or negative also becomes 30.
				if(info.frameRate <= 0 || info.frameRate > 30)//最大30帧每秒
					info.frameRate = 30;
				info.outputConfig.outputVideoFrameRate = info.frameRate;

				//比特率
				long videoBitrate = (long)info.pixelCount * info.frameRate * 32;
				if(info.inputConfig.qualityType == EComposeQualityType.EQualityLow)
					info.videoBitrate = (int)(videoBitrate / (64 * info.frameRate));//低质量
				else if(info.inputConfig.qualityType == EComposeQualityType.EQualityHigh)//高质量
					info.videoBitrate = (int)(videoBitrate / (4 * info.frameRate));
				else//普通质量
					info.videoBitrate = (int)(videoBitrate / (32 * info.frameRate));

				// The computed bitrate is then clamped to the encoder's supported range.
				Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
				if(info.videoBitrate < bitrateRange.getLower())
					info.videoBitrate = bitrateRange.getLower();
				else if(info.videoBitrate > bitrateRange.getUpper())
					info.videoBitrate = bitrateRange.getUpper();
			}

			// Applies the same formula when no bitrate was set above.
			if(info.videoBitrate <= 0){
				long videoBitrate = (long)info.pixelCount * info.frameRate * 32;
				if(info.inputConfig.qualityType == EComposeQualityType.EQualityLow)
					info.videoBitrate = (int)(videoBitrate / (64 * info.frameRate));//低质量
				else if(info.inputConfig.qualityType == EComposeQualityType.EQualityHigh)//高质量
					info.videoBitrate = (int)(videoBitrate / (4 * info.frameRate));
				else//普通质量
					info.videoBitrate = (int)(videoBitrate / (32 * info.frameRate));
			}

			//关键帧
			info.iFrameInterval = 1;

			MediaFormat outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, info.videoWidth, info.videoHeight);
			outputFormat.setLong(MediaFormat.KEY_DURATION, info.outputConfig.duration);
			outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
			outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, info.frameRate);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, info.videoBitrate);
			// Surface color format makes the encoder take frames from the input surface created
			// below, not from byte buffers.
			outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.iFrameInterval);
			info.videoEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// The render surface is created at the final encoder size and bound to the encoder's
			// input surface.
			info.surface = new MISOSurface(info.videoWidth, info.videoHeight);
			info.surface.bindOutputSurface(info.videoEncoder.createInputSurface());
		}catch(Exception e){
			e.printStackTrace();
			if(info.videoEncoder != null){
				info.videoEncoder.release();
				info.videoEncoder = null;
			}

			if(info.surface != null){
				info.surface.release();
				info.surface = null;
			}

			String errorText = e.getLocalizedMessage() + "\n";
			StackTraceElement[] es = e.getStackTrace();
			if(es != null){
				for(StackTraceElement s : es){
					errorText += s.getFileName() + "\n";
					errorText += s.getClassName() + "\n";
					errorText += s.getMethodName() + "\n";
					errorText += s.getLineNumber() + "\n";
				}
			}
			info.errorMessage = errorText;
		}

		// Audio and video must both be ready. Otherwise the muxer is released and the file
		// deleted.
		if(info.audioTrackIndex < 0 || info.videoEncoder == null){
			info.muxer.release();
			info.errorMessage = "Start video composer fail!";
			File outputFile = new File(info.outputPath);
			outputFile.delete();
			return false;
		}else
			info.errorMessage = null;

		// Both producer threads start here, and each starts its own consumer thread.
		info.audioExtractThread = new AudioExtractAndDecodeThread();
		info.audioExtractThread.info = info;
		info.audioExtractThread.start();

		info.videoInputThread = new VideoFrameInputThread();
		info.videoInputThread.info = info;
		info.videoInputThread.start();

		// true only means the threads started; completion and failure are reported through the
		// listener.
		return true;
	}

	/**
	 * Returns the error text of the most recent task registered under this input path, or null.
	 */
	public String getError(String inputPath){
		if(inputPath != null){
			MediaInfo info = this.composeTasks.get(inputPath);

			if(info != null){
				return info.errorMessage;
			}
		}

		return null;
	}

	/**
	 * Same as prepareAndStart.
	 */
	public boolean start(String inputPath, String outputPath, ComposeConfigure config, AtomicBoolean interrupted, OnComposerStateListener listener){
		return this.prepareAndStart(inputPath, outputPath, config, interrupted, listener);
	}

	/**
	 * Keyed by input path; a new task with the same input replaces the older entry, and entries
	 * stay after a task ends.
	 */
	public ConcurrentHashMap<String, MediaInfo> composeTasks = new ConcurrentHashMap<>();// 合成视频字典
}
