/*
 * Drives zipping, unzipping and zip records through the same screens a user passes, on files
 * written under the storage root from MediaStoreHost.host(). Most tests first call startHome,
 * which runs the splash and waits until the app has stored a login uid. They then call becomeVip,
 * which has the server mark that uid VIP and builds a new Home until ZipApplication.isVip is true;
 * this order is required because makeVip reads the stored uid. Helpers chain screens by taking the
 * Intent a screen started (started) and building that activity, and they find list rows by their
 * tv_file_name text. Archives are prepared and inspected independently with zip4j, and records are
 * read back as LitePal FileBean rows filtered by fileType.
 */
package com.ralvania.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.FilesManagerActivity;
import com.ralvania.file.ui.FolderSelectActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.SplashActivity;
import com.ralvania.file.ui.UnZipSettingActivity;
import com.ralvania.file.ui.ZipRecordActivity;
import com.ralvania.file.ui.ZipSettingActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.config.AppFileConfig;
import com.thl.zipframe.config.PreferenceConfig;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Jobs 10-12: zip (ZipSettingActivity), unzip (UnZipSettingActivity), zip records
 * (ZipRecordActivity), and the VIP gate (PayConfigDialog) in front of zip and unzip. Every test
 * reaches the archive screens the way the app does: Files tab, file manager, its edit bar or an
 * archive's row, the gate. A user is VIP only by the server's own call after the app registered it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipJobsTest {
    /**
     * Storage root from MediaStoreHost.host(); write() and the tests resolve every path against
     * it.
     */
    private File root;

    @Before
    public void setUp() {
        // Only the storage root is needed here, not MediaStore registration.
        root = MediaStoreHost.host();
    }

    @Test
    public void gateOffersVipToOthersAndLetsVipThrough() throws Exception {
        // One plain file to select and a zip4j archive without a password to tap.
        write("note.txt", "x");
        zip4j(new File(root, "old.zip"), null, write("in/old.txt", "old"));
        // startHome alone does not make the user VIP, so both zip and unzip must hit the gate.
        FilesManagerActivity files = filesManager(startHome());
        // pub_title_menu switches the list to selection mode, where iv_select_status marks a row.
        files.findViewById(R.id.pub_title_menu).performClick();
        row(files, "note.txt").findViewById(R.id.iv_select_status).performClick();

        // Zipping without VIP shows PayConfigDialog. assertOffer cancels it and checks that
        // nothing started.
        files.findViewById(R.id.ll_zip).performClick();
        Dialog offer = assertOffer(files, null);
        row(files, "old.zip").performClick();
        // Passing the first offer makes assertOffer require a new dialog rather than the old one
        // still being reported as latest.
        assertOffer(files, offer);

        // With VIP, the same steps start ZipSettingActivity, which carries the selection as a list
        // of FileBean under key_bundle.
        files = filesManager(becomeVip());
        files.findViewById(R.id.pub_title_menu).performClick();
        row(files, "note.txt").findViewById(R.id.iv_select_status).performClick();
        files.findViewById(R.id.ll_zip).performClick();
        Intent zip = started(files, ZipSettingActivity.class);
        List<FileBean> selected = (List<FileBean>) zip.getSerializableExtra("key_bundle");
        assertEquals(new File(root, "note.txt").getPath(), selected.get(0).getFilePath());
        row(files, "old.zip").performClick();
        // Tapping the archive now starts UnZipSettingActivity with a single FileBean under the
        // same key.
        Intent unzip = started(files, UnZipSettingActivity.class);
        assertEquals(new File(root, "old.zip").getPath(), ((FileBean) unzip.getSerializableExtra("key_bundle")).getFilePath());
    }

    @Test
    public void zipsTheSelectionWithAndWithoutPasswordAndRecordsIt() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/b.txt", "beta");
        startHome();
        // becomeVip must follow startHome, because it reads the uid that startHome waited for.
        HomeActivity home = becomeVip();
        File folder = AppFileConfig.getZipFolder();

        ZipSettingActivity zip = zipSetting(home, "docs", "a.txt", "b.txt");
        EditText name = zip.findViewById(R.id.et_input_content);
        // The target folder field is prefilled with the app's zip folder.
        assertEquals(folder.getPath(), ((TextView) zip.findViewById(R.id.et_input_folder)).getText().toString());
        name.setText("");
        // An empty name is refused with a toast, and the screen stays open.
        zip.findViewById(R.id.tv_confirm).performClick();
        assertEquals("压缩包名字不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(zip.isFinishing());
        name.setText("plain");
        zip.findViewById(R.id.tv_confirm).performClick();
        // zipping runs off the main thread, which goes on meanwhile
        assertFalse(zip.isFinishing());
        // Polls until the screen finishes, which happens when the background zip is done.
        StartTest.waitFor(zip::isFinishing);
        File plain = new File(folder, "plain.zip");
        assertEquals("压缩成功，保存路径：" + plain.getPath(), ShadowToast.getTextOfLatestToast());
        // entries() sorts the names, so the check does not depend on entry order in the archive.
        assertEquals(List.of("a.txt", "b.txt"), entries(plain));
        assertFalse(new ZipFile(plain).isEncrypted());

        // The same name again, with a password: a new archive beside the first, not added to it.
        zip = zipSetting(home, "docs", "b.txt");
        ((EditText) zip.findViewById(R.id.et_input_content)).setText("plain");
        // iv_pwd_open turns on the password, so confirming opens a dialog with a password field
        // and a repeat field.
        zip.findViewById(R.id.iv_pwd_open).performClick();
        zip.findViewById(R.id.tv_confirm).performClick();
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((EditText) pwd.findViewById(R.id.et_input_content)).setText("1234");
        ((EditText) pwd.findViewById(R.id.et_input_pwd)).setText("1243");
        pwd.findViewById(R.id.bt_confirm).performClick();
        // 1234 against 1243 is refused with a toast, and the screen stays open.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(zip.isFinishing());
        ((EditText) pwd.findViewById(R.id.et_input_pwd)).setText("1234");
        pwd.findViewById(R.id.bt_confirm).performClick();
        StartTest.waitFor(zip::isFinishing);
        // plain.zip already exists, so the new archive is named plain(1).zip; the first archive
        // keeps its two entries.
        File secret = new File(folder, "plain(1).zip");
        assertTrue(new ZipFile(secret).isEncrypted());
        assertEquals(List.of("b.txt"), entries(secret));
        // Reading b.txt back with 1234 shows the archive is encrypted with that password.
        assertEquals("beta", unzip4j(secret, "1234", "b.txt"));
        assertEquals(List.of("a.txt", "b.txt"), entries(plain));

        List<String> recorded = new ArrayList<>();
        // Zip records are FileBean rows with fileType "4". They come back in LitePal's default
        // order, which must match creation order here.
        for (FileBean bean : LitePal.where("fileType = ?", "4").find(FileBean.class)) {
            recorded.add(bean.getFilePath());
        }
        assertEquals(List.of(plain.getPath(), secret.getPath()), recorded);
    }

    @Test
    public void unzipsIntoTheChosenFolderAndDeletesTheArchiveOnRequest() throws Exception {
        // The archive sits in Download; Out is created beforehand as the chosen destination.
        File photos = new File(root, "Download/photos.zip");
        photos.getParentFile().mkdirs();
        zip4j(photos, null, write("a.txt", "alpha"));
        new File(root, "Out").mkdirs();
        startHome();
        FilesManagerActivity files = filesManager(becomeVip());
        // Tapping a folder row opens that folder in the file manager.
        row(files, "Download").performClick();
        UnZipSettingActivity unzip = unzipSetting(files, "photos.zip");
        // The name field is prefilled with the archive name minus its extension, and it becomes
        // the output folder's name.
        assertEquals("photos", ((EditText) unzip.findViewById(R.id.et_input_content)).getText().toString());

        unzip.findViewById(R.id.tv_select_folder).performClick();
        // The picker is started for a result; the test builds it from the recorded Intent.
        ShadowActivity.IntentForResult pick = shadowOf(unzip).getNextStartedActivityForResult();
        FolderSelectActivity folders = Robolectric.buildActivity(FolderSelectActivity.class, pick.intent).setup().get();
        // After Back the picker must still list Out, and tapping Out's select mark must finish it.
        folders.onBackPressed();
        row(folders, "Out").findViewById(R.id.iv_select_status).performClick();
        assertTrue(folders.isFinishing());
        // Robolectric does not route results between activities, so the picker's result code and
        // Intent are handed to the unzip screen by hand.
        shadowOf(unzip).receiveResult(pick.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        File out = new File(root, "Out");
        assertEquals(out.getPath(), ((TextView) unzip.findViewById(R.id.et_input_folder)).getText().toString());

        // tv_delete asks for the archive to be deleted after extraction. Unzipping here ends
        // within the click, because the toast and finish are checked with no wait.
        unzip.findViewById(R.id.tv_delete).performClick();
        unzip.findViewById(R.id.bt_confirm).performClick();
        assertEquals("解压成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(unzip.isFinishing());
        assertEquals("alpha", read(new File(out, "photos/a.txt")));
        assertFalse(photos.exists());
        // Unzip records are FileBean rows with fileType "7", holding the output folder, not the
        // archive.
        assertEquals(new File(out, "photos").getPath(), LitePal.where("fileType = ?", "7").find(FileBean.class).get(0).getFilePath());
    }

    @Test
    public void folderPickerLeavesAtTheFilesystemTop() {
        // Started at "/" through key_common, Back has no parent to go to and must finish the
        // picker.
        FolderSelectActivity folders = Robolectric.buildActivity(FolderSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderSelectActivity.class).putExtra("key_common", "/")).setup().get();
        folders.onBackPressed();
        assertTrue(folders.isFinishing());
    }

    @Test
    public void unzipRefusesAWrongPasswordAndOpensRar() throws Exception {
        File download = new File(root, "Download");
        download.mkdirs();
        // zip4j encrypts this archive with AES-256 under 1234. The RAR comes from a test resource
        // and is stored with an upper-case extension.
        zip4j(new File(download, "locked.zip"), "1234", write("secret.txt", "psst"));
        try (InputStream rar = getClass().getResourceAsStream("tiny.rar")) {
            Files.copy(rar, new File(download, "Tiny.RAR").toPath());
        }
        startHome();
        FilesManagerActivity files = filesManager(becomeVip());
        row(files, "Download").performClick();
        // With no folder chosen, output goes under the app's default unzip folder.
        File into = AppFileConfig.getUnZipFolder();

        UnZipSettingActivity unzip = unzipSetting(files, "locked.zip");
        // Confirming an encrypted archive asks for a password; password() fills it in and
        // confirms.
        unzip.findViewById(R.id.bt_confirm).performClick();
        password("0000");
        // A wrong password shows a failure toast and leaves the screen open for another try.
        assertEquals("解压失败", ShadowToast.getTextOfLatestToast());
        assertFalse(unzip.isFinishing());
        unzip.findViewById(R.id.bt_confirm).performClick();
        password("1234");
        assertTrue(unzip.isFinishing());
        assertEquals("psst", read(new File(into, "locked/secret.txt")));

        // The RAR extracts into a folder named without its extension and keeps its nested notes
        // folder. The archive stays, because tv_delete was not tapped.
        unzip = unzipSetting(files, "Tiny.RAR");
        unzip.findViewById(R.id.bt_confirm).performClick();
        assertEquals("解压成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("hello from rar\n", read(new File(into, "Tiny/hello.txt")));
        assertEquals("buy milk\n", read(new File(into, "Tiny/notes/todo.txt")));
        assertTrue(new File(download, "Tiny.RAR").exists());
    }

    @Test
    public void zipRecordsListOpenRenameDeleteShareAndDropMissing() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/b.txt", "beta");
        startHome();
        HomeActivity home = becomeVip();
        // Two separate archives, each named by zipAs and each waited on until its screen finishes.
        zipAs(home, "one", "a.txt");
        zipAs(home, "two", "b.txt");
        File folder = AppFileConfig.getZipFolder();
        ZipRecordActivity records = zipRecords(home);
        assertEquals(List.of("one.zip", "two.zip"), names(records));

        // tap() asserts that the menu entry is shown before clicking it. Opening must send
        // ACTION_VIEW typed application/zip.
        tap(menu(records, "one.zip").findViewById(R.id.tv_detail_show));
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/zip", open.getType());
        tap(menu(records, "one.zip").findViewById(R.id.tv_share));
        // Share starts a chooser, and its wrapped ACTION_SEND stream must point at one.zip.
        Intent share = shadowOf(records).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("one.zip"));

        tap(menu(records, "two.zip").findViewById(R.id.tv_rename));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_input_content)).setText("renamed");
        rename.findViewById(R.id.bt_confirm).performClick();
        // The rename lands after the dialog closes, so the test polls the list, then checks that
        // the file on disk was renamed.
        StartTest.waitFor(() -> names(records).contains("renamed.zip"));
        assertTrue(new File(folder, "renamed.zip").exists());
        assertFalse(new File(folder, "two.zip").exists());

        tap(menu(records, "one.zip").findViewById(R.id.tv_delete));
        // Delete needs the confirm dialog, and then removes both the list row and the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        StartTest.waitFor(() -> names(records).equals(List.of("renamed.zip")));
        assertFalse(new File(folder, "one.zip").exists());

        // A record whose archive went away (here: deleted elsewhere) is dropped on the next visit.
        assertTrue(new File(folder, "renamed.zip").delete());
        // A new records screen must drop the record whose file is missing, show ll_no_content, and
        // leave no fileType "4" rows.
        ZipRecordActivity again = zipRecords(home);
        assertEquals(List.of(), names(again));
        assertTrue(again.findViewById(R.id.ll_no_content).isShown());
        assertEquals(0, LitePal.where("fileType = ?", "4").find(FileBean.class).size());
    }

    // ---- helpers ----

    /** The first start: the app registers the device (token check fails, /api/login). */
    private static HomeActivity startHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.fhad_tv_agree).performClick();
        HomeActivity home = StartTest.home(StartTest.next(splash));
        // TextUtils.isEmpty also treats a missing preference (null) as not yet registered.
        StartTest.waitFor(() -> !TextUtils.isEmpty(PreferenceConfig.getKeyValue("uid_of_login", String.class)));
        return home;
    }

    /** The server's own call makes the registered user VIP; the app's next start reads the user again. */
    private static HomeActivity becomeVip() {
        // Marks the stored uid VIP with a far-future expiry, then builds a new Home so the app
        // reads the user again, and polls until isVip is true.
        AppServer.start().makeVip(PreferenceConfig.getKeyValue("uid_of_login", String.class), "2099-12-31 23:59:59");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartTest.waitFor(ZipApplication::isVip);
        return home;
    }

    private static FilesManagerActivity filesManager(HomeActivity home) {
        // The Files tab's view appears after the tab switch, so the test waits for ll_file_manager
        // before clicking it.
        home.findViewById(R.id.mcb_files).performClick();
        StartTest.waitFor(() -> home.findViewById(R.id.ll_file_manager) != null);
        home.findViewById(R.id.ll_file_manager).performClick();
        return Robolectric.buildActivity(FilesManagerActivity.class, started(home, FilesManagerActivity.class)).setup().get();
    }

    /** File manager -> folder -> edit -> select -> zip -> gate -> ZipSettingActivity. */
    private static ZipSettingActivity zipSetting(HomeActivity home, String folder, String... names) {
        // Each call opens a new file manager. It enters the folder, switches to selection mode,
        // marks each name and zips. Without VIP no screen starts and started() fails on the
        // missing Intent.
        FilesManagerActivity files = filesManager(home);
        row(files, folder).performClick();
        files.findViewById(R.id.pub_title_menu).performClick();
        for (String name : names) {
            row(files, name).findViewById(R.id.iv_select_status).performClick();
        }
        files.findViewById(R.id.ll_zip).performClick();
        return Robolectric.buildActivity(ZipSettingActivity.class, started(files, ZipSettingActivity.class)).setup().get();
    }

    private static void zipAs(HomeActivity home, String name, String file) {
        // No password is set, so the archive is plain and is named after the given name.
        ZipSettingActivity zip = zipSetting(home, "docs", file);
        ((EditText) zip.findViewById(R.id.et_input_content)).setText(name);
        zip.findViewById(R.id.tv_confirm).performClick();
        StartTest.waitFor(zip::isFinishing);
    }

    /** An archive's row in the file manager -> gate -> UnZipSettingActivity. */
    private static UnZipSettingActivity unzipSetting(FilesManagerActivity files, String archive) {
        // The tap only gets past the gate when the user is VIP.
        row(files, archive).performClick();
        return Robolectric.buildActivity(UnZipSettingActivity.class, started(files, UnZipSettingActivity.class)).setup().get();
    }

    private static void password(String password) {
        // Fills the latest dialog's et_input_content and confirms; it is used for the unzip
        // password dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_content)).setText(password);
        dialog.findViewById(R.id.bt_confirm).performClick();
    }

    private static ZipRecordActivity zipRecords(HomeActivity home) {
        // Clicks ll_zip_record on Home and builds the records screen from the Intent that click
        // started.
        home.findViewById(R.id.ll_zip_record).performClick();
        return Robolectric.buildActivity(ZipRecordActivity.class, started(home, ZipRecordActivity.class)).setup().get();
    }

    /** The row's menu (its options button). */
    private static Dialog menu(Activity screen, String name) {
        // Clicks the row's iv_options and returns the dialog it opened.
        row(screen, name).findViewById(R.id.iv_options).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** A menu entry the user can see and tap. */
    private static void tap(View entry) {
        // isShown() also requires every ancestor to be visible, so an entry hidden by its menu
        // fails here.
        assertTrue(entry.isShown());
        entry.performClick();
    }

    private static List<String> names(Activity screen) {
        // Idles first so pending adapter updates are laid out, then reads tv_file_name from each
        // attached row in order.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Dialog assertOffer(Activity from, Dialog previous) {
        // The latest dialog must be a new, showing PayConfigDialog with the membership offer.
        // Cancelling it must start nothing.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PayConfigDialog);
        assertNotSame(previous, offer);
        assertTrue(offer.isShowing());
        assertTrue(StartTest.texts(offer.getWindow().getDecorView()).contains("开通会员"));
        offer.findViewById(R.id.tv_cancel).performClick();
        assertNull(shadowOf(from).getNextStartedActivity());
        return offer;
    }

    private static Intent started(Activity from, Class<?> screen) {
        // Takes the next started Intent from the queue and asserts its target class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The list row showing that file name. */
    private static View row(Activity screen, String name) {
        // Idles first so the list reflects recent changes. Rows without tv_file_name are skipped,
        // and a miss fails with every text the list shows.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + StartTest.texts(list));
    }

    private File write(String path, String content) throws Exception {
        // Creates parent folders as needed and writes the content as UTF-8 under the root.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void zip4j(File zip, String password, File... files) throws Exception {
        ZipParameters parameters = new ZipParameters();
        // A null password gives a plain archive; otherwise every added file is AES-256 encrypted
        // with it.
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }
        for (File file : files) {
            // Each file is added through a new ZipFile on the same path, so the archive grows by
            // one entry per file.
            new ZipFile(zip).addFile(file, parameters);
        }
    }

    private static List<String> entries(File zip) throws Exception {
        // A TreeSet sorts the entry names and drops duplicates, for example ["b.txt", "a.txt"]
        // becomes ["a.txt", "b.txt"].
        TreeSet<String> names = new TreeSet<>();
        for (Object header : new ZipFile(zip).getFileHeaders()) {
            names.add(((FileHeader) header).getFileName());
        }
        return new ArrayList<>(names);
    }

    private static String unzip4j(File zip, String password, String entry) throws Exception {
        // Reads a single entry with the given password and returns its content as UTF-8.
        ZipFile file = new ZipFile(zip);
        file.setPassword(password);
        try (InputStream in = file.getInputStream(file.getFileHeader(entry))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
