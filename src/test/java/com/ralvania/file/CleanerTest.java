/*
 * Drives the cleaner from launch to the empty state after cleaning. It passes the splash consent
 * dialog, opens Home's Files tab and taps the clean button. It then follows the confirm button
 * into the detail screen and advances the main looper's fake clock so the timed rows, removals and
 * completion popup run. The four part sizes are read off the scan screen rather than fixed, so
 * every later check is derived from their sum, whatever sizes the app produces.
 */
package com.ralvania.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.CleanActivity;
import com.ralvania.file.ui.CleanDetailActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 13: the cleaner. Its sizes are the code's own simulation, so the test checks what the
 * screens draw from them: the scan's total and parts, the "cleaning" rows, the popup at the end,
 * and the empty state afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanerTest {

    @Before
    public void server() {
        // Starts the app's server and resets it, so each test begins from the same server state.
        AppServer.start().reset();
    }

    @Test
    public void scanShowsTheSizeAndCleaningDrawsItAway() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = StartTest.home(StartTest.next(splash));
        home.findViewById(R.id.mcb_files).performClick();
        // findViewById returns null for btn_clean until the Files tab's content has been laid out,
        // so the test waits for it before tapping.
        StartTest.waitFor(() -> home.findViewById(R.id.btn_clean) != null);

        CleanActivity scan = clean(home);
        // Each part is parsed from text such as "12MB". With parts 12, 30, 5 and 3, the total is
        // 50, and the size view must show the bare "50".
        int[] parts = {mb(scan, R.id.tv_clean_trash), mb(scan, R.id.tv_clean_file),
                mb(scan, R.id.tv_clean_resource), mb(scan, R.id.tv_clean_clear)};
        int total = parts[0] + parts[1] + parts[2] + parts[3];
        assertEquals(String.valueOf(total), text(scan, R.id.tv_clean_size));
        Button confirm = scan.findViewById(R.id.btn_clean_confirm);
        // With something to clean, confirm is enabled and labelled 智能清理; the closing loop checks
        // the opposite.
        assertTrue(confirm.isEnabled());
        assertEquals("智能清理", confirm.getText().toString());

        confirm.performClick();
        // The click only records the start request, so the detail screen is built from that
        // intent, and its size must equal the scan's total.
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(CleanDetailActivity.class.getName(), intent.getComponent().getClassName());
        CleanDetailActivity detail = Robolectric.buildActivity(CleanDetailActivity.class, intent).setup().get();
        assertEquals(String.valueOf(total), text(detail, R.id.tv_clean_size));
        // Back stays hidden while cleaning runs; it is checked again once the popup shows.
        assertFalse(detail.findViewById(R.id.iv_back).isShown());

        // One row a second for each part, then one removed a second, then the popup.
        idleFor(4500);
        // At 4.5 s of fake time all four rows are attached in the scan's order, trash first, each
        // with its MB size.
        List<String> sizes = new ArrayList<>();
        RecyclerView rows = detail.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            sizes.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_clean_size)).getText().toString());
        }
        assertEquals(List.of(parts[0] + "MB", parts[1] + "MB", parts[2] + "MB", parts[3] + "MB"), sizes);

        // Another 4 s, 8.5 s in all, is enough for every row to be gone and the popup to be up.
        idleFor(4000);
        assertEquals(0, rows.getAdapter().getItemCount());
        // The popup is fetched from the application's shadow as the latest PopupWindow shown,
        // since it is not one of the activity's dialogs.
        PopupWindow done = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(done.isShowing());
        assertEquals(total + "MB", ((TextView) done.getContentView().findViewById(R.id.tv_clean_pop_over_size)).getText().toString());
        assertEquals(total + " MB的垃圾文件已清除", text(detail, R.id.tv_clean_remind));
        // The big size drops to 0 while the remind line keeps the amount that was cleared.
        assertEquals("0", text(detail, R.id.tv_clean_size));
        assertTrue(detail.findViewById(R.id.iv_back).isShown());
        done.getContentView().findViewById(R.id.btn_clean_pop_over).performClick();
        assertFalse(done.isShowing());

        // Back on the scan screen, and on a visit soon after: nothing left to clean.
        for (CleanActivity after : new CleanActivity[]{scan, clean(home)}) {
            assertEquals("0", text(after, R.id.tv_clean_size));
            assertEquals("0MB", text(after, R.id.tv_clean_trash));
            assertFalse(after.findViewById(R.id.btn_clean_confirm).isEnabled());
            // With nothing left, confirm is disabled and relabelled 暂无清理项.
            assertEquals("暂无清理项", text(after, R.id.btn_clean_confirm));
        }
    }

    /**
     * Taps Home's clean button and builds the activity it started after checking the target class;
     * getNextStartedActivity takes the recorded intent off the queue, so each call needs its own
     * tap.
     */
    private static CleanActivity clean(HomeActivity home) {
        home.findViewById(R.id.btn_clean).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CleanActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CleanActivity.class, intent).setup().get();
    }

    private static void idleFor(long ms) {
        // Runs every main-looper task due within ms of fake time, advancing the clock as it goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Drops the two-letter suffix and parses the rest, so "12MB" gives 12; a text without MB fails
     * with that text as the message.
     */
    private static int mb(android.app.Activity screen, int id) {
        String shown = text(screen, id);
        assertTrue(shown, shown.endsWith("MB"));
        return Integer.parseInt(shown.substring(0, shown.length() - 2));
    }
}
