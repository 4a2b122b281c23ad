/*
 * A Robolectric test of the app lock. It starts from Splash and accepts the agreement dialog, then
 * the Files tab's lock switch leads to SecurityActivity, where a security answer and a matching
 * password are saved. A second Splash start must then go to LockScreenActivity. That screen
 * rejects a wrong password with a toast and stays open, and on the right password it opens Home
 * and finishes. The server is reset before the test.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.home;
import static com.ralvania.file.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralvania.file.LockActivity.LockScreenActivity;
import com.ralvania.file.LockActivity.SecurityActivity;
import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: the Files tab's app-lock switch sets a password and a security answer; the next start
 * asks for the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Before
    public void server() {
        AppServer.start().reset();
    }

    @Test
    public void lockSetOnTheFilesTabGuardsTheNextStart() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fresh start shows the agreement dialog, and agreeing lets Splash go on to Home.
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = home(next(splash));
        home.findViewById(R.id.mcb_files).performClick();
        // The Files tab's views appear after the tab switch, so the test waits until the lock icon
        // exists.
        StartTest.waitFor(() -> home.findViewById(R.id.iv_applock) != null);
        home.findViewById(R.id.iv_applock).performClick();

        Intent security = shadowOf(home).getNextStartedActivity();
        assertEquals(SecurityActivity.class.getName(), security.getComponent().getClassName());
        SecurityActivity set = Robolectric.buildActivity(SecurityActivity.class, security).setup().get();
        type(set, R.id.et_answer, "杭州");
        type(set, R.id.et_password, "2468");
        type(set, R.id.et_confirm, "2468");
        set.findViewById(R.id.btn_save).performClick();
        assertTrue(set.isFinishing());

        // A new Splash after saving leads to the lock screen instead of Home, which shows that the
        // password was kept.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent lockIntent = next(again);
        assertEquals(LockScreenActivity.class.getName(), lockIntent.getComponent().getClassName());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, lockIntent).setup().get();

        type(lock, R.id.et_password, "1357");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        // A wrong password starts nothing and keeps the lock screen open.
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        type(lock, R.id.et_password, "2468");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    /**
     * Sets the EditText's text directly, without key events, before the button is pressed.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
