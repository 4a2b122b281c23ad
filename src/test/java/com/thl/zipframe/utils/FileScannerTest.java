/*
 * Robolectric tests of FileScanner: how newFileBean types a path by its suffix, its document
 * mime-type table, and an asynchronous audio scan of a temporary tree. The scan test writes files
 * of chosen sizes under a TemporaryFolder and starts the scanner with an activity and a listener.
 * It then polls for up to five seconds, idling the main looper so that posted callbacks can run.
 * Finally it compares the sorted result with the expected paths.
 */
package com.thl.zipframe.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreTypedBySuffix() throws Exception {
        // Upper-case JPG still gives 0, so suffix matching ignores case.
        assertEquals(0, type(file("photo.JPG", 10)));
        assertEquals(2, type(file("clip.mp4", 10)));
        assertEquals(3, type(file("voice.wav", 10)));
        assertEquals(4, type(file("pack.rar", 10)));
        assertEquals(1, type(file("sheet.xls", 10)));
        // An unknown suffix gives 1, the same type as xls.
        assertEquals(1, type(file("notes.unknown", 10)));
        // A directory gives 7 even though its name ends in .zip, so directories are typed before
        // suffixes are looked at.
        assertEquals(7, type(folder.newFolder("dir.zip")));
    }

    @Test
    public void documentMimeTypesMatchMediaStore() {
        // DocChildFragment asks MediaStore for these exact mime types (index 0: all, 2: sheets)
        assertEquals("application/vnd.ms-excel", FileScanner.docMimeType.get(0).get("xls"));
        assertEquals("application/vnd.ms-excel", FileScanner.docMimeType.get(2).get("xls"));
    }

    @Test
    public void audioScanFindsLargeEnoughAudioFilesOnly() throws Exception {
        File wav = file("a/song.wav", 2048);
        // This file is one level deeper and has an upper-case suffix, so the scan must recurse and
        // ignore case to find it.
        File mp3 = file("a/b/track.MP3", 2048);
        // A 1024-byte wav must be left out while 2048-byte ones are found, so the scanner's size
        // cut lies above 1024 bytes and at most at 2048.
        file("a/tiny.wav", 1024);
        file("a/readme.txt", 2048);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>();
        List<List<String>> result = new ArrayList<>();
        FileScanner scanner = new FileScanner(activity);
        scanner.setListener(new FileScanner.OnFileScannerListener() {
            @Override
            public void onSuccess(List<String> fileList) {
                result.add(fileList);
            }

            @Override
            public void onItemSuccess(String filePath) {
                items.add(filePath);
            }
        });

        // The scan answers asynchronously, so nothing can be checked right after this call; the
        // loop below waits for onSuccess.
        scanner.scanner(new File(folder.getRoot(), "a"), 3);
        long end = System.currentTimeMillis() + 5000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Robolectric holds work posted to the main looper until it is idled, so without this
            // the listener's callbacks could not run and the loop would time out.
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> expected = new ArrayList<>();
        expected.add(mp3.getAbsolutePath());
        expected.add(wav.getAbsolutePath());
        List<String> found = new ArrayList<>(result.get(0));
        // The scan order is not fixed, so both lists are sorted before they are compared.
        found.sort(null);
        expected.sort(null);
        assertEquals(expected, found);
        // onItemSuccess must fire once for each of the two files found.
        assertEquals(2, items.size());
    }

    private int type(File file) {
        return FileScanner.newFileBean(file.getAbsolutePath()).getFileType();
    }

    private File file(String name, int size) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
