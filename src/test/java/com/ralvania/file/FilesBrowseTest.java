/*
 * Exercises the Files tab's browsing screens on a tall screen, so every RecyclerView row is
 * attached and can be read by child index. Each test gets fresh storage from MediaStoreHost.host
 * and makes 2 KB files under the external storage directory. For the MediaStore-backed categories
 * it also registers the files with an installed MediaStoreHost, using date_added values that fix
 * the expected newest-first order. Screens are reached as a user would: filesTab passes the splash
 * consent and opens the tab, taps start activities, and open builds each one from its intent after
 * checking the target class. The static helpers are package-visible so FolderBrowserTest reuses
 * them.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvania.file.ui.AppListActivity;
import com.ralvania.file.ui.DocListActivity;
import com.ralvania.file.ui.FilesSearchActivity;
import com.ralvania.file.ui.FilesSingleActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.SplashActivity;
import com.ralvania.file.ui.TencentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Files tab's jobs 3 to 8: storage use, category lists, documents, apps, QQ/WeChat files,
 * search; each from the Files tab, on files the test makes under the external storage dir. The
 * screen is tall enough for every row to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class FilesBrowseTest {
    /**
     * Storage root from host(); the storage test registers StatFs figures for this path.
     */
    private File root;

    @Before
    public void setUp() {
        root = MediaStoreHost.host();
    }

    @Test
    public void storageUseShowsUsedAndTotal() {
        // the host's volume: 1000 blocks of 4 KB, 250 available
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        // The expected texts follow from 4,096,000 bytes total and 750 used blocks, which is
        // 3,072,000 bytes, shown in units of 1,000,000 bytes: 4.10 MB, 3.07 MB and 750 of 1000 =
        // 75%.
        HomeActivity home = filesTab();
        assertEquals("3.07 MB", text(home, R.id.tv_storage_info));
        assertEquals("/4.10 MB", text(home, R.id.tv_total_size));
        assertEquals("75%", text(home, R.id.tv_progress));
    }

    @Test
    public void imagesNewestFirstOpenShareAndDeleteSeveral() throws IOException {
        MediaStoreHost media = MediaStoreHost.install();
        // date_added 100, 300 and 200 give the newest-first order b.png, c.jpg, a.jpg, across both
        // folders.
        File a = add(media, "DCIM/a.jpg", 100);
        File b = add(media, "Pictures/b.png", 300);
        File c = add(media, "DCIM/c.jpg", 200);
        HomeActivity home = filesTab();
        tapRow(home.findViewById(R.id.recycler_view), "图片");
        FilesSingleActivity images = open(FilesSingleActivity.class, next(home));
        RecyclerView rv = images.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test waits for rows before reading names.
        waitFor(() -> rv.getChildCount() > 0);
        assertEquals(List.of("b.png", "c.jpg", "a.jpg"), names(rv));

        tapRow(rv, "c.jpg");
        Intent view = next(images);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening goes through the app's FileProvider, whose content URI puts the external root
        // under the external segment; the MIME type follows the .jpg extension.
        assertEquals("content://com.ralvania.file.downloadProvider/external/DCIM/c.jpg", view.getDataString());
        assertEquals("image/jpeg", view.getType());

        // The title menu switches the list into selection mode; the wait is for the first row's
        // check box to show.
        images.findViewById(R.id.pub_title_menu).performClick();
        waitFor(() -> rv.getChildAt(0).findViewById(R.id.iv_select_status).isShown());
        select(rv, "b.png");
        images.findViewById(R.id.ll_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share).performClick();
        // Share goes through a chooser, so the real SEND intent is the chooser's EXTRA_INTENT.
        Intent send = next(images).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.ralvania.file.downloadProvider/external/Pictures/b.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        select(rv, "a.jpg"); // b.png is still selected
        // The delete confirm acts on both selected images; the list must end with only c.jpg, and
        // the files must be gone from disk.
        images.findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> rv.getChildCount() == 1);
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertEquals(List.of("c.jpg"), names(rv));
    }

    @Test
    public void videoAudioAndArchivesListTheirOwnFiles() throws IOException {
        MediaStoreHost media = MediaStoreHost.install();
        // Each category lists only its own kind, newest first: trip.mp4 at 200 before old.avi at
        // 150, voice.wav at 350 before song.mp3 at 300. paper.pdf appears in none of the three.
        add(media, "Movies/trip.mp4", 200);
        add(media, "Movies/old.avi", 150);
        add(media, "Music/song.mp3", 300);
        add(media, "Music/voice.wav", 350);
        add(media, "Download/pack.zip", 500);
        add(media, "Download/set.rar", 600);
        add(media, "Download/paper.pdf", 700);
        HomeActivity home = filesTab();
        assertEquals(List.of("trip.mp4", "old.avi"), category(home, "视频"));
        assertEquals(List.of("voice.wav", "song.mp3"), category(home, "音频"));
        assertEquals(List.of("set.rar", "pack.zip"), category(home, "压缩包"));
    }

    @Test
    public void documentsByTypeTabs() throws IOException {
        MediaStoreHost media = MediaStoreHost.install();
        String[] files = {"a.doc", "b.docx", "c.xls", "d.xlsx", "e.ppt", "f.pptx", "g.pdf", "h.txt", "i.jpg"};
        // date_added runs 100 to 108 by index, so 全部 lists h.txt down to a.doc. i.jpg, at 108 the
        // newest, is not a document, and no tab lists it.
        for (int i = 0; i < files.length; i++) {
            add(media, "Documents/" + files[i], 100 + i);
        }
        HomeActivity home = filesTab();
        tapRow(home.findViewById(R.id.recycler_view), "文档");
        DocListActivity docs = open(DocListActivity.class, next(home));
        ViewPager pager = docs.findViewById(R.id.view_pager);
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put("全部", List.of("h.txt", "g.pdf", "f.pptx", "e.ppt", "d.xlsx", "c.xls", "b.docx", "a.doc"));
        expected.put("Word文档", List.of("b.docx", "a.doc"));
        expected.put("EXCLE表格", List.of("d.xlsx", "c.xls"));
        expected.put("PPT", List.of("f.pptx", "e.ppt"));
        expected.put("PDF文件", List.of("g.pdf"));
        expected.put("TXT文件", List.of("h.txt"));
        // The expected map keeps insertion order, so its keys must match the tab titles in order,
        // and its values line up with the pager's page indices below.
        assertEquals(new ArrayList<>(expected.keySet()), texts(docs.findViewById(R.id.tb_layout)));
        int i = 0;
        for (List<String> rows : expected.values()) {
            assertEquals(rows, page(pager, i++, rows.size()));
        }
    }

    @Test
    public void installedAppsListedAndUninstallAsked() {
        // Packages are added through the shadow PackageManager; the one flagged FLAG_SYSTEM must
        // be left out of the list.
        install("com.example.notes", "便签", "2.1", 0);
        install("com.example.system", "系统组件", "1.0", ApplicationInfo.FLAG_SYSTEM);
        HomeActivity home = filesTab();
        home.findViewById(R.id.rl_app).performClick();
        AppListActivity apps = open(AppListActivity.class, next(home));
        RecyclerView rv = apps.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() > 0);
        assertFalse(texts(rv).contains("系统组件"));
        View notes = row(rv, "便签");
        // The row shows the label, versionName and the uninstall button's text, in that order.
        assertEquals(List.of("便签", "2.1", "卸载"), texts(notes));
        notes.findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = next(apps);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstall is requested with ACTION_DELETE on a package: URI for the row's package name.
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }

    @Test
    public void weChatFilesByTypeAndEmptyQqFolderShowsEmptyView() throws IOException {
        // This test installs no MediaStore provider; the files are made directly under the WeChat
        // picture folder and the received-files folder.
        make("Pictures/WeiXin/w1.jpg");
        make("Pictures/WeiXin/clip.mp4");
        String received = "Android/data/com.tencent.mm/MicroMsg/Download/";
        make(received + "report.pdf");
        make(received + "song.mp3");
        make(received + "pack.zip");
        HomeActivity home = filesTab();
        home.findViewById(R.id.weixin_feild).performClick();
        TencentActivity weChat = open(TencentActivity.class, next(home));
        assertEquals("微信文件", text(weChat, R.id.pub_title_title));
        ViewPager pager = weChat.findViewById(R.id.view_pager);
        assertEquals(List.of("图片", "文档", "视频", "音乐", "压缩包"), texts(weChat.findViewById(R.id.tb_layout)));
        assertEquals(List.of("w1.jpg"), page(pager, 0, 1));
        // FileScanner's document types take archives in too
        assertEquals(List.of("pack.zip", "report.pdf"), sorted(page(pager, 1, 2)));
        assertEquals(List.of("clip.mp4"), page(pager, 2, 1));
        assertEquals(List.of("song.mp3"), page(pager, 3, 1));
        assertEquals(List.of("pack.zip"), page(pager, 4, 1));

        // The same Home instance opens the QQ screen, for which no files exist.
        home.findViewById(R.id.qq_feild).performClick();
        TencentActivity qq = open(TencentActivity.class, next(home));
        assertEquals("QQ文件", text(qq, R.id.pub_title_title));
        ViewPager qqPager = qq.findViewById(R.id.view_pager);
        // Each of the five tabs lists nothing and shows its empty view.
        for (int i = 0; i < 5; i++) {
            assertEquals(List.of(), page(qqPager, i, 0));
            assertTrue(fragmentView(qqPager, i).findViewById(R.id.ll_no_content).isShown());
        }
    }

    @Test
    public void searchFindsByNameAndNothingForNoMatch() throws IOException {
        // The keyword is matched inside names, in any folder depth, including Download/old;
        // photo.jpg must not match.
        make("Documents/年度报告.pdf");
        make("Download/old/报告草稿.docx");
        make("DCIM/photo.jpg");
        HomeActivity home = filesTab();
        home.findViewById(R.id.ll_search).performClick();
        FilesSearchActivity search = open(FilesSearchActivity.class, next(home));
        // Results are sorted by code point: 年 (U+5E74) comes before 报 (U+62A5), so 年度报告.pdf is
        // first.
        assertEquals(List.of("年度报告.pdf", "报告草稿.docx"), search(search, "报告"));
        // The edit bar shows only while there are results.
        assertTrue(search.findViewById(R.id.fmv_file).isShown());
        assertEquals(List.of(), search(search, "合同"));
        assertTrue(search.findViewById(R.id.ll_no_content).isShown());
        assertFalse(search.findViewById(R.id.fmv_file).isShown());
    }

    @Test
    public void aSearchStartedBeforeTheLastEndedListsOnlyItsOwnFinds() throws IOException {
        // 200 files spread over ten folders give the first search a large tree to walk.
        for (int i = 0; i < 200; i++) {
            make("Reports/" + i % 10 + "/报告" + i + ".pdf");
        }
        HomeActivity home = filesTab();
        home.findViewById(R.id.ll_search).performClick();
        FilesSearchActivity search = open(FilesSearchActivity.class, next(home));
        ((EditText) search.findViewById(R.id.et_input_content)).setText("报告");
        // The first search is started and not waited for; the second, through search(), must list
        // nothing from the first's finds.
        search.findViewById(R.id.bt_search).performClick();
        assertEquals(List.of(), search(search, "合同"));
    }

    // --- helpers -------------------------------------------------------------------------

    /** The rows of the category list Home's entry with this label opens. */
    private static List<String> category(HomeActivity home, String label) {
        RecyclerView menu = home.findViewById(R.id.recycler_view);
        // 压缩包 has its own entry, rl_zip, rather than a row in the category list.
        if (label.equals("压缩包")) {
            home.findViewById(R.id.rl_zip).performClick();
        } else {
            tapRow(menu, label);
        }
        FilesSingleActivity list = open(FilesSingleActivity.class, next(home));
        assertEquals(label, text(list, R.id.pub_title_title));
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // The wait holds until the empty view is hidden and rows are attached, so an early empty
        // state is not read as the result.
        waitFor(() -> !list.findViewById(R.id.ll_no_content).isShown() && rv.getChildCount() > 0);
        return names(rv);
    }

    /** Selects the pager's tab i as the user does and returns the rows its page lists. */
    private static List<String> page(ViewPager pager, int i, int rows) {
        pager.setCurrentItem(i);
        // Idling after setCurrentItem lets the pager attach the page's fragment before its list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = fragmentView(pager, i).findViewById(R.id.recycler_view);
        try {
            waitFor(() -> rv.getChildCount() == rows);
        } catch (AssertionError e) {
            // The rethrow names the tab and the rows it did list, which the bare timeout would
            // not.
            throw new AssertionError("tab " + i + " lists " + names(rv));
        }
        return names(rv);
    }

    private static View fragmentView(ViewPager pager, int i) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** Types the keyword, taps 搜索 and waits for the scan to end (its loading view closes). */
    private static List<String> search(FilesSearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.et_input_content)).setText(keyword);
        search.findViewById(R.id.bt_search).performClick();
        // The loading dialog is captured right after the tap; its closing marks the end of the
        // scan.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return sorted(names(search.findViewById(R.id.recycler_view)));
    }

    private static void install(String packageName, String label, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app its label without resources; flags decide whether it
        // counts as a system app.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list is left as it was.
        List<String> out = new ArrayList<>(list);
        Collections.sort(out);
        return out;
    }

    /** HomeActivity reached from the launcher, on the Files tab. */
    static HomeActivity filesTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = home(next(splash));
        home.findViewById(R.id.mcb_files).performClick();
        // pb_storage exists only once the Files tab's content is laid out.
        waitFor(() -> home.findViewById(R.id.pb_storage) != null);
        return home;
    }

    /** Makes the file and registers it with the host's MediaStore as a device's scanner would. */
    private File add(MediaStoreHost media, String path, long dateAdded) throws IOException {
        File file = make(path);
        // The MIME type comes from the extension: c.jpg gives jpg, then image/jpeg, which
        // MediaStoreHost.add files as media_type 1; duration is 0.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        media.add(file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext), dateAdded, 0);
        return file;
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        // The check fails early if the tap opened a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the check box of the row. */
    static void select(RecyclerView rv, String name) {
        row(rv, name).findViewById(R.id.iv_select_status).performClick();
        // Idling lets the click's rebinding run before the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file of 2 KB (the scanners skip files up to 1 KB). */
    static File make(String path) throws IOException {
        // Creates any missing parent folders and writes 2048 zero bytes, replacing any earlier
        // content.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Reads each attached row's file name in child order, which is screen order from the
            // top.
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return out;
    }

    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A row matches when one of its texts equals the given text exactly; a substring does
            // not match. With no match the error lists every row's texts.
            if (texts(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(rv));
    }

    static void tapRow(RecyclerView rv, String text) {
        row(rv, text).performClick();
        // Idling lets the screen the tap starts, or the list it reloads, be seen by the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
