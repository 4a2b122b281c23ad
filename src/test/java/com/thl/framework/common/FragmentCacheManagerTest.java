/*
 * Exercises FragmentCacheManager on a real activity. Tab keys are registered with fragment
 * classes, some with arguments, and switching tabs shows one fragment and hides the others,
 * reusing the cached instances. An unknown key fires the listener once and leaves the current tab
 * shown. Fragment transactions run later, so each switch is followed by idling the main looper
 * before the fragment manager is inspected.
 */
package com.thl.framework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentCacheManagerTest {
    /**
     * Set on the container view and passed to setUp, so the manager's fragments are placed in that
     * view.
     */
    private static final int CONTAINER = 0x7f0f0001;
    /**
     * Tab keys; 12345 later acts as a key that was never registered.
     */
    private static final int TAB_VIDEO = 1;
    private static final int TAB_FILES = 2;

    @Test
    public void tabsShowOneCachedFragmentAtATime() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        // A one-element array lets the setListener lambda increment a counter that lives in the
        // enclosing method.
        int[] notFound = new int[1];
        Bundle args = new Bundle();
        // The bundle should reach FilesTab unchanged, which getArguments checks below.
        args.putString("url", "http://127.0.0.1/");

        FragmentCacheManager manager = new FragmentCacheManager();
        manager.setUp(activity, CONTAINER);
        manager.addFragmentToCache(TAB_VIDEO, VideoTab.class);
        manager.addFragmentToCache(TAB_FILES, FilesTab.class, args);
        manager.setListener(() -> notFound[0]++);

        manager.setCurrentFragment(TAB_VIDEO);
        shadowOf(Looper.getMainLooper()).idle();
        // findFragmentById returns the fragment now in the container, which is the first tab
        // shown.
        Fragment video = activity.getSupportFragmentManager().findFragmentById(CONTAINER);
        assertTrue(video instanceof VideoTab);

        manager.setCurrentFragment(TAB_FILES);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment files = fragment(activity, FilesTab.class);
        assertTrue(video.isHidden());
        assertFalse(files.isHidden());
        assertEquals("http://127.0.0.1/", files.getArguments().getString("url"));

        // Two switches before one idle: back to TAB_VIDEO, then an unknown key that must not undo
        // that switch.
        manager.setCurrentFragment(TAB_VIDEO);
        manager.setCurrentFragment(12345);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(video, fragment(activity, VideoTab.class));
        assertFalse(video.isHidden());
        assertTrue(files.isHidden());
        // Still two fragments: returning to a tab reuses its cached instance instead of adding
        // another.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        // Only the unregistered key 12345 reached the listener.
        assertEquals(1, notFound[0]);
    }

    /**
     * Returns the first attached fragment of the given class, or null if none matches.
     */
    private Fragment fragment(FragmentActivity activity, Class<?> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Minimal fragments that return a bare view; public and static so the framework can create
     * them from their class.
     */
    public static class VideoTab extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    public static class FilesTab extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }
}
