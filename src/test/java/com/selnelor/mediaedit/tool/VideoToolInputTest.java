/*
 * Checks that the clipper and the speed changer turn down an unusable source synchronously. For
 * such a source, start returns false and neither listener is called, even after the main looper
 * drains. getError stays null for a path with no file, but holds a track message, worded
 * differently by each tool, for a file that exists and is empty.
 */
package com.selnelor.mediaedit.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The export tools refuse an input they cannot use before any work starts. */
@RunWith(RobolectricTestRunner.class)
public class VideoToolInputTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards, so the missing
     * path and the empty notes.mp4 never meet across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both listener factories write here, and each callback of any kind appends one entry, so the
     * list size counts every notification from either tool.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Test
    public void missingInputIsRefusedWithoutCallbacks() throws Exception {
        String missing = new File(folder.getRoot(), "missing.mp4").getPath();
        String target = new File(folder.getRoot(), "out/clip.mp4").getPath();
        VideoClipper clipper = new VideoClipper();
        VideoSpeedChanger speedChanger = new VideoSpeedChanger();

        // The refusal must come back as a false result from start itself; nothing is thrown.
        assertFalse(clipper.start(missing, target, 0.1f, 0, 0, 0, 0, 2000000, VideoClipper.EComposeQualityType.EQualityNormal, null, clipListener()));
        assertFalse(speedChanger.start(missing, target, -1, -1, 2f, VideoSpeedChanger.EComposeQualityType.EQualityNormal, new AtomicBoolean(), speedListener()));
        // Draining the main looper runs anything posted there, so the empty callbacks check below
        // also covers notifications a tool might post instead of calling directly.
        shadowOf(Looper.getMainLooper()).idle();

        // A source that does not exist records no error text at all, unlike the empty file in the
        // next test.
        assertNull(clipper.getError(missing));
        assertNull(speedChanger.getError(missing));
        assertEquals(0, callbacks.size());
    }

    @Test
    public void fileWithoutTracksReportsTheTrackError() throws Exception {
        // newFile creates a zero-length file, so the path exists but holds no media tracks.
        File notVideo = folder.newFile("notes.mp4");
        String target = new File(folder.getRoot(), "out/clip.mp4").getPath();
        VideoClipper clipper = new VideoClipper();
        VideoSpeedChanger speedChanger = new VideoSpeedChanger();

        assertFalse(clipper.start(notVideo.getPath(), target, 0.1f, 0, 0, 0, 0, 2000000, VideoClipper.EComposeQualityType.EQualityNormal, null, clipListener()));
        assertFalse(speedChanger.start(notVideo.getPath(), target, -1, -1, 2f, VideoSpeedChanger.EComposeQualityType.EQualityNormal, new AtomicBoolean(), speedListener()));

        // The two tools word the failure differently: the clipper names only the video track, the
        // speed changer audio or video; the strings must match exactly.
        assertEquals("Source file not exists valid video track!", clipper.getError(notVideo.getPath()));
        assertEquals("Source file not has any valid audio/video track!", speedChanger.getError(notVideo.getPath()));
        assertEquals(0, callbacks.size());
    }

    /**
     * Each method only records its kind, so any finish, interrupt or progress call from the
     * clipper shows up in callbacks.
     */
    private VideoClipper.OnComposerStateListener clipListener() {
        return new VideoClipper.OnComposerStateListener() {
            @Override
            public void onFinish(String sourcePath, String outPath, long timeUsed) {
                callbacks.add("finish");
            }

            @Override
            public void onInterrupt(String sourcePath, String outPath) {
                callbacks.add("interrupt");
            }

            @Override
            public void onProgress(String sourcePath, String outPath, int progress) {
                callbacks.add("progress");
            }
        };
    }

    /**
     * Same as clipListener but for the speed changer's own listener interface, writing into the
     * same list.
     */
    private VideoSpeedChanger.OnComposerStateListener speedListener() {
        return new VideoSpeedChanger.OnComposerStateListener() {
            @Override
            public void onFinish(String sourcePath, String targetPath, long timeUsed) {
                callbacks.add("finish");
            }

            @Override
            public void onInterrupt(String sourcePath, String targetPath) {
                callbacks.add("interrupt");
            }

            @Override
            public void onProgress(String sourcePath, String targetPath, int progress) {
                callbacks.add("progress");
            }
        };
    }
}
