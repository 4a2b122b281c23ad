/*
 * Runs the speed and clip editors and the result screen on videos the test registers with
 * Robolectric's media shadows. video() gives a path a 320x180 H.264 track, a player duration and
 * one encoder and one decoder; MediaHost records the encoder's configured format in encoded and
 * the decoder's surface texture in decodeTarget. CodecHost reads decodeTarget to raise frame
 * callbacks as soon as a rendered buffer is released. The export tests then read the duration or
 * size from encoded, along with the failure toast, while the result tests check the saved copy,
 * the media scan and the screen after a failed save.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.constant.ConstantsUtils;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.utils.DateUtil;
import com.ralvania.file.video.VideoClipActivity;
import com.ralvania.file.video.VideoResultActivity;
import com.ralvania.file.video.VideoSpeedActivity;
import com.selnelor.mediaedit.view.RangeSeekBar;
import com.vellatro.mediaeditbase.util.DisplayUtil;
import com.vellatro.mediaeditbase.view.SimpleCropImageView;
import com.vellatro.mediaeditbase.view.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/**
 * The two editors (jobs 16 and 17) on a video file the test makes. The device's media parts are
 * the host's: the test answers as the device's parser, H.264 codecs and player would (MediaHost,
 * CodecHost, PlayerHost below). GL does not draw here (the clip screen's frames come out blank)
 * and the encoder has no input surface, so each export stops where the changer binds that
 * surface, and the screen reports the failure as it does on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoEditTest.CodecHost.class, VideoEditTest.PlayerHost.class})
public class VideoEditTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The format the export configured the H.264 encoder with. */
    private static volatile MediaFormat encoded;
    /** The surface the decoder draws into. */
    private static volatile SurfaceTexture decodeTarget;

    @Before
    public void setUp() {
        // Shadows keep their registrations across the run, so these are cleared before each test.
        encoded = null;
        decodeTarget = null;
        MediaStoreHost.host();
    }

    @Test
    public void chosenSpeedReachesPreviewAndExport() throws IOException {
        // A 6 s source, so the expected export length at 1.5x is 6 / 1.5 = 4 s.
        File video = video("跑步.mp4", 6_000_000L);
        ActivityController<VideoSpeedActivity> controller = Robolectric.buildActivity(VideoSpeedActivity.class,
                new Intent(app, VideoSpeedActivity.class).putExtra(VideoSpeedActivity.KSourceFilePath, video.getPath())).setup();
        VideoSpeedActivity speed = controller.get();
        SeekBar bar = speed.findViewById(R.id.sb_speed);
        // Drags from the middle to 20 px past the right end, so the bar ends at its maximum, shown
        // as "1.5倍速".
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() + 20, bar.getHeight() / 2f);
        assertTrue(texts(speed.findViewById(android.R.id.content)).contains("1.5倍速"));

        VideoView preview = speed.findViewById(R.id.vv_preview_video);
        // The test hands the preview its surface, as the view system would on a device.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        View play = speed.findViewById(R.id.iv_preview_video_play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isPlaying());
        // The MediaPlayer sits in the player field of the VideoView's own player field; with
        // PlayerHost it keeps the speed set on it.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "player"), "player");
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0f);
        // Pausing and resuming the screen keeps the preview playing.
        controller.pause().resume();
        assertTrue(preview.isPlaying());

        speed.findViewById(R.id.tv_title_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the changer read the source and set the encoder to the re-timed length: 6 s at 1.5x
        assertEquals(4_000_000L, encoded.getLong(MediaFormat.KEY_DURATION));
        // The export fails where the encoder surface is bound, and the screen shows its failure
        // toast.
        assertEquals("制作失败！", ShadowToast.getTextOfLatestToast());
        // The temp output path lies in files/temp, and after the failure that folder is empty.
        String temp = ReflectionHelpers.getField(speed, "mTempFilePath");
        assertEquals(new File(app.getFilesDir(), "temp"), new File(temp).getParentFile());
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "temp").list());

        // After the failed export, a pause and resume leaves the preview stopped with its play
        // button showing.
        controller.pause().resume();
        assertFalse(preview.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void slowestSpeedIsStillExported() throws IOException {
        File video = video("慢放.mp4", 6_000_000L);
        VideoSpeedActivity speed = Robolectric.buildActivity(VideoSpeedActivity.class,
                new Intent(app, VideoSpeedActivity.class).putExtra(VideoSpeedActivity.KSourceFilePath, video.getPath())).setup().get();
        SeekBar bar = speed.findViewById(R.id.sb_speed);
        // Dragging to 20 px left of the bar stops at progress 1: the slowest step on the bar is 1,
        // not 0.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, -20, bar.getHeight() / 2f);
        assertEquals(1, bar.getProgress());

        speed.findViewById(R.id.tv_title_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 6 s at the slowest step, 0.015x, is re-timed to about 400 s
        assertEquals(400_000_000L, encoded.getLong(MediaFormat.KEY_DURATION), 1_000_000L);
    }

    /** The screen both exports open at their end, with a finished file. */
    @Test
    public void resultSavesCopyToVideoFolderAndScansIt() throws IOException {
        // A finished export as the editors leave it: a file under files/temp with known bytes to
        // compare after the save.
        File finished = new File(app.getFilesDir(), "temp/1700000000000.mp4");
        finished.getParentFile().mkdirs();
        Files.write(finished.toPath(), "finished video".getBytes());
        // The target path is given to the screen in the Intent; the save writes exactly there.
        String target = ConstantsUtils.video_path + "/变速_" + DateUtil.getNowTime() + ".mp4";
        // So a metadata read on the saved path answers with a 4000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        VideoResultActivity result = result(finished, target);

        // Saving copies the file to the target, has it scanned, toasts the path, starts Home and
        // finishes.
        result.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finished video", new String(Files.readAllBytes(new File(target).toPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(target));
        assertEquals("保存成功路径：" + target, ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void resultStaysUsableWhenTheSaveFails() {
        String target = ConstantsUtils.video_path + "/剪裁_" + DateUtil.getNowTime() + ".mp4";
        // The source file is never written, so the copy fails.
        VideoResultActivity result = result(new File(app.getFilesDir(), "temp/gone.mp4"), target);
        result.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No target is created, the screen stays open, and the play click below must not throw.
        assertFalse(new File(target).exists());
        assertFalse(result.isFinishing());
        // the save stopped the preview; tapping it again must not bring the app down
        result.findViewById(R.id.ll_play).performClick();
    }

    private VideoResultActivity result(File finished, String target) {
        // The extras "outputFilePath" and "targetFilePath" carry the finished file and the save
        // path.
        return Robolectric.buildActivity(VideoResultActivity.class, new Intent(app, VideoResultActivity.class)
                .putExtra("outputFilePath", finished.getPath()).putExtra("targetFilePath", target)).setup().get();
    }

    @Test
    public void rangeAndCropReachTheClipper() throws IOException {
        // 10 s long, so a quarter of the track is 2.5 s and three quarters 7.5 s.
        File video = video("海边.mp4", 10_000_000L);
        VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class,
                new Intent(app, VideoClipActivity.class).putExtra(VideoClipActivity.KSourceVideoPath, video.getPath())).setup().get();
        SimpleCropImageView crop = clip.findViewById(R.id.sciv_clip_preview);
        RecyclerView thumbs = clip.findViewById(R.id.rcv_clip_preview_thumb);
        // Thumbnails and the crop view's bounds appear after loading, so the test waits until both
        // are there.
        waitFor(() -> thumbs.getChildCount() > 0 && crop.getDisplayBounds().width() > 0);
        assertTrue(texts(clip.findViewById(android.R.id.content)).contains("00:00:10"));

        // the thumbs: low one from the start to a quarter, high one from the end to three quarters
        RangeSeekBar bar = clip.findViewById(R.id.rsb_seek);
        // The thumb is 10 dp wide; positions run from half a thumb inside the left padding over
        // the width less both paddings and one thumb, e.g. width 400, no padding and a 20 px thumb
        // give left 10 and track 380, and the quarter point is 105.
        int thumb = DisplayUtil.dp2px(clip, 10);
        float left = bar.getPaddingLeft() + thumb / 2;
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - thumb;
        touch(bar, left, 20, left + track / 4, 20);
        touch(bar, left + track, 20, left + track * 3 / 4, 20);
        Object range = ReflectionHelpers.getField(clip, "mVideoProcessData");
        // 10 s / 4 = 2.5 s and 10 s * 3 / 4 = 7.5 s, in microseconds.
        assertEquals(2_500_000L, (long) ReflectionHelpers.getField(range, "startPresentationTimeUS"));
        assertEquals(7_500_000L, (long) ReflectionHelpers.getField(range, "endPresentationTimeUS"));
        // The labels drop the fraction: 2.5 s shows as 00:00:02, 7.5 s as 00:00:07.
        assertTrue(texts(clip.findViewById(android.R.id.content)).containsAll(List.of("00:00:02", "00:00:07")));

        // the crop frame: left edge in by a tenth of the picture's width, top edge down by a tenth
        View frame = ((ViewGroup) crop).getChildAt(1);
        Rect shown = crop.getDisplayBounds();
        int y = shown.centerY();
        // The left edge moves in by a tenth of the shown width, then the top edge down by a tenth
        // of the shown height.
        touch(frame, shown.left, y, shown.left + shown.width() / 10f, y);
        touch(frame, shown.centerX(), shown.top, shown.centerX(), shown.top + shown.height() / 10f);
        clip.findViewById(R.id.tv_title_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 320x180 less a tenth on the left and at the top
        assertEquals(288, encoded.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(162, encoded.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals("剪裁失败！", ShadowToast.getTextOfLatestToast());
    }

    /** A 320x180 H.264 file the device's parser, codecs and player know. */
    private File video(String name, long durationUs) throws IOException {
        // Under Movies on external storage; the 4096 zero bytes only give the path a file, and the
        // registered track answers for it.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4096]);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 180);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[4096]);
        // The player takes the duration in ms, e.g. 6_000_000 µs becomes 6000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) (durationUs / 1000), 0));
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // One encoder and one decoder entry, both H.264 High profile Level 3.1 with surface input,
        // so the app's codec lookup finds a match either way.
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "host.avc.encoder" : "host.avc.decoder").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(avc).setIsEncoder(encoder)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                    .build());
        }
        // Decoder and encoder get 1024-byte buffers; the flag tells MediaHost which role it has.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, new MediaHost(false)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, new MediaHost(true)));
        return file;
    }

    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        // All four events share the same down time, 10 ms apart: down, the midpoint, the end, then
        // up at the end.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The device's H.264 codec: the decoder passes samples on, the encoder keeps its format. */
    private static class MediaHost implements ShadowMediaCodec.CodecConfig.Codec {
        private final boolean encoder;

        MediaHost(boolean encoder) {
            this.encoder = encoder;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // The encoder keeps its format for the export asserts; the decoder keeps the texture
            // behind its surface only when it was given one.
            if (encoder) {
                encoded = format;
            } else if (surface != null) {
                decodeTarget = shadowOf(surface).getSurfaceTexture();
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Copies each input sample to the output unchanged.
            out.put(in);
        }
    }

    /**
     * The host's part: a decoder's buffer released with render=true draws into its output surface,
     * whose SurfaceTexture then reports a new frame. Delivered at once here: Robolectric's main
     * looper may be busy loading classes for longer than the app waits for a frame.
     */
    @Implements(MediaCodec.class)
    public static class CodecHost extends ShadowMediaCodec {
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // super first, so the buffer is released as usual before any frame is reported.
            super.releaseOutputBuffer(index, render);
            SurfaceTexture target = decodeTarget;
            if (render && target != null) {
                // The SurfaceTexture's frame handler is read by reflection; dispatchMessage runs
                // the frame callback on this thread at once instead of queueing it.
                Handler frames = ReflectionHelpers.getField(target, "mOnFrameAvailableHandler");
                frames.dispatchMessage(Message.obtain(frames, 0));
            }
        }
    }

    /** The host's part: a device's player keeps its playback speed, Robolectric's has none. */
    @Implements(MediaPlayer.class)
    public static class PlayerHost extends ShadowMediaPlayer {
        /**
         * Starts at 1x; setPlaybackParams replaces it and getPlaybackParams returns it.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }
}
