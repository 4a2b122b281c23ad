/*
 * Covers the Video tab, the player and the favourites screen using files the test writes under
 * external storage and registers through MediaStoreHost. The app's media queries therefore find
 * them. Each file gets a date-added value, and the expected list orders follow from those values.
 * Screens are reached either through the splash and agreement path into Home's Video tab or by
 * building an activity directly with an Intent. Results are checked through views, Robolectric
 * shadows (started intents, dialogs, toasts, VideoView) and the LitePal VideoLoveModel and
 * InfoBean rows.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.home;
import static com.ralvania.file.StartTest.next;
import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvania.file.ui.CollectActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.PersonActivity;
import com.ralvania.file.ui.SplashActivity;
import com.ralvania.file.video.PlayActivity;
import com.ralvania.file.video.VideoClipActivity;
import com.ralvania.file.video.VideoSpeedActivity;
import com.ralvania.file.video.bean.MediaFile;
import com.ralvania.file.video.util.MediaUtils;
import com.ralvania.file.video.util.PlayView;
import com.thl.zipframe.bean.InfoBean;
import com.thl.zipframe.bean.VideoLoveModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Video tab (job 14), the player (job 15) and the favourites screen (job 18), on video files
 * the test makes and registers in the host's MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * Context used for media queries and for building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handle from MediaStoreHost.install(); video() registers every file it writes through it.
     */
    private MediaStoreHost media;

    @Before
    public void setUp() {
        // host() is called before install() for each test; install() returns the handle whose
        // add() registers files.
        MediaStoreHost.host();
        media = MediaStoreHost.install();
    }

    @Test
    public void videoTabListsPlaysDeletesSharesAndFavourites() throws IOException {
        // The dates make 生日.mp4 the newer file, and the grid must list it first.
        File older = video("海边.mp4", 1_600_000_000L);
        File newer = video("生日.mp4", 1_700_000_000L);
        HomeActivity home = openVideoTab();
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("生日.mp4", "海边.mp4"), names(grid));

        // A row click must start PlayActivity carrying the row's MediaFile as the "bean"
        // parcelable.
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newer.getPath(), ((MediaFile) play.getParcelableExtra("bean")).getPath());

        // The share button on the second row (the older file) starts a chooser wrapping
        // ACTION_SEND, and the stream Uri's last segment is the file name.
        grid.getChildAt(1).findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("海边.mp4", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // The favourite write finishes after the click, so the test waits until the grid has two
        // rows again with the second marked. loved() decides the mark by the drawable's resource
        // id.
        grid.getChildAt(1).findViewById(R.id.iv_love).performClick();
        waitFor(() -> grid.getChildCount() == 2 && loved(grid.getChildAt(1)));
        assertFalse(loved(grid.getChildAt(0)));
        // Only the older file has a VideoLoveModel row, keyed by its path, and no other row
        // exists.
        assertEquals(1, LitePal.where("url = ?", older.getPath()).find(VideoLoveModel.class).size());
        assertEquals(1, LitePal.findAll(VideoLoveModel.class).size());

        // Deleting the first row (the newer file) needs the confirm dialog. The file must then be
        // gone from disk and from the grid.
        grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitFor(() -> grid.getChildCount() == 1);
        assertFalse(newer.exists());
        assertEquals(List.of("海边.mp4"), names(grid));

        // personal_me opens PersonActivity.
        home.findViewById(R.id.personal_me).performClick();
        assertEquals(PersonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysPausesSeeksAndOpensTheEditors() throws IOException {
        File video = video("旅行.mp4", 1_700_000_000L);
        // the bean the video grid hands over
        MediaFile bean = MediaUtils.getLocalMedia(app, MediaUtils.EMediaType.EVideo).get(0);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, new Intent(app, PlayActivity.class).putExtra("bean", bean)).setup().get();
        assertTrue(texts(play.findViewById(android.R.id.content)).contains("旅行.mp4"));
        PlayView view = play.findViewById(R.id.videoview);
        // The shadow records the URI the app set, which must be the file's path.
        ShadowVideoView shown = shadowOf(view);
        assertEquals(video.getPath(), shown.getVideoURIString());
        // the host's player has prepared the file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // Calls the prepared listener the app set on the view, as the platform would; the app must
        // then start playback.
        shown.getOnPreparedListener().onPrepared(player);
        assertTrue(view.isPlaying());

        // ll_play pauses and play_btn resumes.
        play.findViewById(R.id.ll_play).performClick();
        assertFalse(view.isPlaying());
        play.findViewById(R.id.play_btn).performClick();
        assertTrue(view.isPlaying());

        // Each fast click moves 2000 ms forward and each slow click 2000 ms back. Two forward and
        // one back give at + 4000, then at + 2000, and the latest toast names the last step.
        int at = view.getCurrentPosition();
        play.findViewById(R.id.speed_fast).performClick();
        play.findViewById(R.id.speed_fast).performClick();
        assertEquals(at + 4000, view.getCurrentPosition());
        assertEquals("快进2s", ShadowToast.getTextOfLatestToast());
        play.findViewById(R.id.speed_low).performClick();
        assertEquals(at + 2000, view.getCurrentPosition());
        assertEquals("后退2s", ShadowToast.getTextOfLatestToast());

        // Both editor buttons pass the video's path under each activity's own extra key.
        play.findViewById(R.id.tv_speed).performClick();
        Intent speed = shadowOf(play).getNextStartedActivity();
        assertEquals(VideoSpeedActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals(video.getPath(), speed.getStringExtra(VideoSpeedActivity.KSourceFilePath));
        play.findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(play).getNextStartedActivity();
        assertEquals(VideoClipActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getStringExtra(VideoClipActivity.KSourceVideoPath));
    }

    @Test
    public void favouritesListVideosAndSavedTitles() throws IOException {
        // 鸟.mp4 is not a favourite, so only the other two appear, newest first: 狗 (1_700_000_000)
        // before 猫 (1_600_000_000).
        File cat = video("猫.mp4", 1_600_000_000L);
        File dog = video("狗.mp4", 1_700_000_000L);
        video("鸟.mp4", 1_650_000_000L);
        // as the Video tab's favourite button and the title page's collect button store them
        new VideoLoveModel(cat.getPath()).save();
        new VideoLoveModel(dog.getPath()).save();
        // One saved title, expected on the second page of the favourites screen.
        new InfoBean("春天的第三封信", "", "2021", "导演", "编剧", "演员", 8.6, "简介").save();

        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, new Intent(app, CollectActivity.class)).setup().get();
        ViewPager pages = collect.findViewById(R.id.date_viewPager);
        // The video favourites grid sits in the pager's first child view.
        RecyclerView grid = pages.getChildAt(0).findViewById(R.id.recyclerview);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("狗.mp4", "猫.mp4"), names(grid));

        // On this screen the love button removes the favourite: the row disappears, and so does
        // its database row.
        grid.getChildAt(0).findViewById(R.id.iv_love).performClick();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(List.of("猫.mp4"), names(grid));
        assertEquals(0, LitePal.where("url = ?", dog.getPath()).find(VideoLoveModel.class).size());
        // the last favourite removed: the empty view shows
        View empty = pages.getChildAt(0).findViewById(R.id.ll_empty);
        grid.getChildAt(0).findViewById(R.id.iv_love).performClick();
        // The empty view is polled for because the list refresh comes after the click.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getChildCount());

        // Switching to page 1 and idling lays out the saved-titles page, which must list the saved
        // InfoBean.
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(pages.getChildAt(1)).contains("春天的第三封信"));
    }

    @Test
    public void leavingRightAfterADeleteIsQuiet() throws IOException {
        // A single favourite video, so the grid holds one row.
        new VideoLoveModel(video("猫.mp4", 1_600_000_000L).getPath()).save();
        ActivityController<CollectActivity> collect = Robolectric.buildActivity(CollectActivity.class, new Intent(app, CollectActivity.class)).setup();
        RecyclerView grid = ((ViewPager) collect.get().findViewById(R.id.date_viewPager)).getChildAt(0).findViewById(R.id.recyclerview);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // the scan's message arrives once the screen is gone
        collect.pause().stop().destroy();
        // Runs the messages still queued after destroy; the test passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity openVideoTab() {
        // The same path a user takes: splash, agree, Home, then the Video tab.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = home(next(splash));
        home.findViewById(R.id.mcb_video).performClick();
        // The tab's list is created only after the tab switch, so the test waits for it to exist.
        waitFor(() -> home.findViewById(R.id.recyclerview) != null);
        return home;
    }

    /** A small file with a video name, registered in the host's MediaStore. */
    private File video(String name, long dateAdded) throws IOException {
        // Writes 2048 zero bytes under Movies/ and registers the file as video/mp4 with the given
        // date added, so its content is not a playable video.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        media.add(file, "video/mp4", dateAdded, 65_000);
        return file;
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // Reads tv_name from each attached row in child order, so only rows currently laid out are
        // counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static boolean loved(View row) {
        ImageView love = row.findViewById(R.id.iv_love);
        // A row counts as a favourite when its love icon was created from icon_collection_status.
        return shadowOf(love.getDrawable()).getCreatedFromResId() == R.mipmap.icon_collection_status;
    }
}
