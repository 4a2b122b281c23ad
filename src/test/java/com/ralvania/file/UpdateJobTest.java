/*
 * Runs Home's start-up update check against AppServer and checks the three outcomes: a newer
 * version offered, downloaded and handed to the installer, a download whose MD5 differs reported
 * and discarded, and an up-to-date version that shows nothing until the Mine tab's manual check
 * toasts. setVersion(code, md5) changes the server's answer before Home is built. home() and
 * settle() wait until OkHttp has no running or queued calls and the main looper is idle, so a late
 * answer cannot show a dialog or toast after an assertion.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.ralvania.file.dialog.DownloadDialog;
import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.HomeActivity;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import okhttp3.Dispatcher;

/**
 * Job 28: Home's start asks the server for the latest version; a newer one is offered in the
 * DownloadDialog, downloaded, checked against its MD5 and handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where DownloadDialog saves the APK on external storage; compared byte for byte with the
     * served file, and checked absent after a failed MD5 check.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "fanghenet/download/update.apk");
    private AppServer server;

    @Before
    public void setUp() {
        MediaStoreHost.host();
        server = AppServer.start();
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        home();
        // home() has already settled, so the dialog from the start-up check is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("1.1", "1. 压缩解压更快\n2. 修复已知问题", "立即更新")));

        dialog.findViewById(R.id.tv_start).performClick();
        // The download and its check run off the main thread; peek waits without taking the Intent
        // off the queue.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertFalse(dialog.isShowing());
        // The served APK, read relative to the working directory.
        byte[] apk = Files.readAllBytes(Paths.get("stubs/server/data/update.apk"));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The Uri comes from the app's FileProvider authority and carries a read grant, so the
        // installer can open the file.
        assertEquals("com.ralvania.file.downloadProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the FileProvider resolves the Uri to the downloaded file
        try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("update.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void aDownloadWithAWrongMd5IsReportedAndNotInstalled() {
        // Version code 2 with an MD5 the served file does not have; code 1 in the next test is
        // reported current.
        server.setVersion(2, "0123456789abcdef0123456789abcdef");
        home();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_start).performClick();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The mismatched download is not kept on storage.
        assertFalse(saved.exists());
    }

    @Test
    public void anUpToDateVersionShowsNoDialogAndTheManualCheckSaysSo() {
        server.setVersion(1, "115816bf19c71bf1d6de9af37bb2dedd");
        HomeActivity home = home();
        settle();
        // Null means no dialog was created in this test at all.
        assertNull(ShadowDialog.getLatestDialog());
        // The start-up check stays silent when nothing is newer; only the manual check toasts.
        assertFalse(ShadowToast.showedToast("当前为最新版本！"));

        home.findViewById(R.id.mcb_find).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.getSupportFragmentManager().findFragmentByTag("fragment_cache_" + R.id.mcb_find).getView()
                .findViewById(R.id.ll_update).performClick();
        settle();
        assertEquals("当前为最新版本！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadAddressWithoutExtensionIsSavedUnderItsLastSegment() {
        // The URL ends in "update" with no extension, so the last segment alone becomes the file
        // name, in the same folder as update.apk; mSaveFile is read by reflection.
        DownloadDialog dialog = new DownloadDialog(home()).setUrl("http://127.0.0.1:18765/download/update");
        assertEquals(new File(saved.getParentFile(), "update"), ReflectionHelpers.getField(dialog, "mSaveFile"));
    }

    /** Home as the splash opens it after the agreement, once its start-up requests have answered. */
    private HomeActivity home() {
        PreferenceConfig.setKeyValue("is_agreement", 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        waitFor(() -> !TextUtils.isEmpty(PreferenceConfig.getKeyValue("uid_of_login", String.class)));
        settle();
        return home;
    }

    /** Until no request is under way and every answer has been handled. */
    private static void settle() {
        // OkHttpUtils' shared client, whose dispatcher counts the requests still running or
        // waiting.
        Dispatcher requests = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> requests.runningCallsCount() + requests.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
