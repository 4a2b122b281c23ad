/*
 * Tests the app's start (application class, splash agreement dialogs and Home's tabs and back
 * dialog) and holds the static helpers the other test classes import. A test builds
 * SplashActivity, acts on the dialog from ShadowDialog.getLatestDialog, and follows the Intent the
 * splash starts into HomeActivity through next and home. waitFor is the polling loop every
 * asynchronous step relies on: between checks it runs the main looper's due work and briefly
 * sleeps so background threads can progress. next also advances the looper's clock so that delayed
 * messages fire. texts flattens a view tree into its visible strings for assertions.
 */
package com.ralvania.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: ZipApplication from the manifest, the launcher SplashActivity, the first-run
 * agreement, HomeActivity with its four tabs. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        // Resets the shared server so categories and failing mode set by other tests do not leak
        // in.
        AppServer.start().reset();
    }

    @Test
    public void agreeingOpensHomeWithFourTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZipApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        System.out.println("Agreement dialog: " + texts(agreement.getWindow().getDecorView()));
        // Uptime is taken before agreeing so the splash's delay can be measured on the looper
        // clock that next() advances.
        long agreed = SystemClock.uptimeMillis();
        agreement.findViewById(R.id.fhad_tv_agree).performClick();

        HomeActivity home = home(next(splash));
        // the splash waits its 3.6 s on the main looper's clock, without blocking that thread
        assertTrue(SystemClock.uptimeMillis() - agreed >= 3600);
        // Tab labels come from mrg_main in layout order; the first tab's content then waits for a
        // title from the server.
        List<String> tabs = texts(home.findViewById(R.id.mrg_main));
        System.out.println("Home tabs: " + tabs);
        assertEquals(List.of("视频", "影视", "文件", "我的"), tabs);
        View first = home.findViewById(R.id.fl_content);
        waitFor(() -> texts(first).contains("春天的第三封信"));
        System.out.println("First tab (影视): " + texts(first));
    }

    @Test
    public void decliningAsksAgainGoesBackOrExits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // Declining opens a second dialog. tv_back must bring back a showing agreement dialog, and
        // a second decline followed by tv_exit must finish the splash without starting any screen.
        agreement.findViewById(R.id.fhad_tv_dis_agree).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        System.out.println("Declined: " + texts(again.getWindow().getDecorView()));
        again.findViewById(R.id.tv_back).performClick();
        Dialog agreementAgain = ShadowDialog.getLatestDialog();
        assertTrue(agreementAgain.isShowing());
        assertTrue(texts(agreementAgain.getWindow().getDecorView()).contains("同意"));

        agreementAgain.findViewById(R.id.fhad_tv_dis_agree).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        assertTrue(splash.isFinishing());
        // A null Intent means the splash started nothing.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = home(next(splash));
        // Home makes its closing dialog once the advert list has answered
        waitFor(() -> ReflectionHelpers.getField(home, "closedAdvertDialog") != null);
        // Back must show the closing dialog and leave Home running until tv_exit is tapped.
        home.onBackPressed();
        Dialog closing = ShadowDialog.getLatestDialog();
        assertTrue(closing.isShowing());
        assertFalse(home.isFinishing());
        System.out.println("Back on Home: " + texts(closing.getWindow().getDecorView()));
        closing.findViewById(R.id.tv_exit).performClick();
        assertTrue(home.isFinishing());
    }

    /**
     * Runs the main looper (the splash's delayed steps, network callbacks), moving its clock on,
     * until the screen starts the next one.
     */
    static Intent next(Activity from) {
        // peekNextStartedActivity leaves the Intent queued, so the getNextStartedActivity call
        // after the loop can still take it.
        waitFor(() -> {
            if (shadowOf(from).peekNextStartedActivity() != null) {
                return true;
            }
            // Each pass moves the looper clock on 100 ms and runs what falls due. A 3.6 s splash
            // delay therefore needs about 36 passes, well inside waitFor's 15 s wall-clock limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
        return shadowOf(from).getNextStartedActivity();
    }

    static HomeActivity home(Intent intent) {
        // Fails on the class name if the Intent is for another screen.
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static void waitFor(BooleanSupplier done) {
        // The deadline is wall time, not looper time. The condition is checked first, so a
        // condition that already holds returns without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only work that is already due and does not move the clock; delayed
            // messages need next().
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads, such as network calls, time to post their
                // results. An interrupt becomes a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a screen shows, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE contributes nothing, and its children are skipped with it.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are dropped. A parent's own text comes before its children's, depth first;
        // for example, a group holding TextViews "a" and a hidden "b" yields ["a"].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
