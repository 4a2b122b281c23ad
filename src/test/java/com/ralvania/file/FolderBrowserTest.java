/*
 * Drives the folder browser from the Files tab on a tall screen, reusing FilesBrowseTest's and
 * StartTest's helpers to make files, select rows and open started activities. browse stores the
 * browser and its list in fields that edit and the checks share, so browse must run first in each
 * test. The first test covers navigation, back handling, new folder and rename. The second covers
 * copy, move through FilesMoveActivity with its result handed back by hand, delete and share. Both
 * check the disk as well as the refreshed list.
 */
package com.ralvania.file;

import static com.ralvania.file.FilesBrowseTest.filesTab;
import static com.ralvania.file.FilesBrowseTest.make;
import static com.ralvania.file.FilesBrowseTest.names;
import static com.ralvania.file.FilesBrowseTest.open;
import static com.ralvania.file.FilesBrowseTest.select;
import static com.ralvania.file.FilesBrowseTest.tapRow;
import static com.ralvania.file.FilesBrowseTest.text;
import static com.ralvania.file.StartTest.next;
import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.ui.FilesManagerActivity;
import com.ralvania.file.ui.FilesMoveActivity;
import com.ralvania.file.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Job 9: the folder browser (FilesManagerActivity) from the Files tab's 浏览, with its edit bar
 * (FileManagerView), menu (FileMenuDialog) and name dialog (EditNameDialog).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class FolderBrowserTest {
    private File root;
    /**
     * Set by browse; null until it runs, so edit and the row helpers need browse first.
     */
    private FilesManagerActivity browser;
    private RecyclerView rv;

    @Before
    public void setUp() {
        root = MediaStoreHost.host();
    }

    @Test
    public void openFolderGoBackNewFolderAndRename() throws IOException {
        make("Docs/plan.txt");
        File notes = make("notes.txt");
        browse();
        // The location line is 位置： followed by the absolute path of the folder shown.
        assertEquals("位置：" + root, text(browser, R.id.tv_current_location));
        tapRow(rv, "Docs");
        assertEquals("位置：" + new File(root, "Docs"), text(browser, R.id.tv_current_location));
        assertEquals(List.of("plan.txt"), names(rv));
        // Back inside a subfolder returns to its parent instead of finishing the screen.
        browser.onBackPressed();
        assertEquals("位置：" + root, text(browser, R.id.tv_current_location));
        assertFalse(browser.isFinishing());

        edit();
        browser.findViewById(R.id.ll_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // With nothing selected, the menu offers only 新建文件夹 and 取消.
        assertEquals(List.of("新建文件夹", "取消"), texts(menu.getWindow().getDecorView()));
        menu.findViewById(R.id.tv_new_folder).performClick();
        // The name field starts as 新建文件夹; typing 工作 creates that directory under root, and the
        // list then shows it.
        assertEquals("新建文件夹", name(ShadowDialog.getLatestDialog(), "工作"));
        assertTrue(new File(root, "工作").isDirectory());
        waitFor(() -> names(rv).contains("工作"));

        select(rv, "notes.txt");
        browser.findViewById(R.id.ll_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // an empty name is refused: the dialog stays and nothing is renamed
        assertEquals("notes", name(rename, ""));
        assertTrue(rename.isShowing());
        assertTrue(notes.exists());
        // The extension is kept: typing memo turns notes.txt into memo.txt.
        name(rename, "memo");
        assertFalse(notes.exists());
        assertTrue(new File(root, "memo.txt").exists());
        waitFor(() -> names(rv).contains("memo.txt") && !names(rv).contains("notes.txt"));

        browser.onBackPressed(); // leaves edit mode
        assertFalse(browser.isFinishing());
        // Outside edit mode and at the root, back finishes the browser.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void copyMoveDeleteAndShareFromTheEditBar() throws IOException {
        make("a.txt");
        File b = make("b.txt");
        File report = make("report.pdf");
        File old = make("Old/list.txt").getParentFile();
        File trash = make("Trash/junk.txt").getParentFile();
        new File(root, "Archive").mkdirs();
        browse();
        edit();
        browser.findViewById(R.id.ll_copy).performClick();
        // Copy with nothing selected only shows a toast.
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        select(rv, "a.txt");
        select(rv, "b.txt");
        browser.findViewById(R.id.ll_copy).performClick();
        // Copy works on one item only; with two selected it shows a toast instead.
        assertEquals("仅支持单个文件复制", ShadowToast.getTextOfLatestToast());
        select(rv, "b.txt"); // off again
        browser.findViewById(R.id.ll_copy).performClick();
        // The offered copy name is the base name plus -副本, and confirming it creates a-副本.txt
        // beside the original.
        assertEquals("a-副本", name(ShadowDialog.getLatestDialog(), "a-副本"));
        assertTrue(new File(root, "a-副本.txt").exists());
        waitFor(() -> names(rv).contains("a-副本.txt"));

        select(rv, "report.pdf");
        select(rv, "Old");
        browser.findViewById(R.id.ll_move).performClick();
        // Move starts the target picker for a result, which is captured here and handed back at
        // the end of this step.
        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        FilesMoveActivity move = open(FilesMoveActivity.class, pick.intent);
        RecyclerView targets = move.findViewById(R.id.recycler_view);
        tapRow(targets, "Archive");
        move.findViewById(R.id.tv_confirm).performClick();
        // Confirming the target asks once more; tv_sure carries out the move and closes the
        // picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertTrue(move.isFinishing());
        assertTrue(new File(root, "Archive/report.pdf").exists());
        // A selected folder moves with its contents.
        assertTrue(new File(root, "Archive/Old/list.txt").exists());
        assertFalse(report.exists());
        assertFalse(old.exists());
        // The result is delivered by hand, and the browser must refresh from it, dropping both
        // moved rows.
        shadowOf(browser).receiveResult(pick.intent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        waitFor(() -> !names(rv).contains("report.pdf") && !names(rv).contains("Old"));

        select(rv, "b.txt");
        select(rv, "Trash");
        browser.findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertFalse(b.exists());
        // Deleting a selected folder removes it together with its contents.
        assertFalse(trash.exists());
        waitFor(() -> !names(rv).contains("b.txt") && !names(rv).contains("Trash"));

        select(rv, "a.txt");
        browser.findViewById(R.id.ll_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share).performClick();
        // Share from the menu goes through a chooser; the SEND intent carries the file's
        // FileProvider URI as its stream.
        Intent send = next(browser).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.ralvania.file.downloadProvider/external/a.txt",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** The folder browser opened from the Files tab's 浏览. */
    private void browse() {
        HomeActivity home = filesTab();
        home.findViewById(R.id.ll_file_manager).performClick();
        browser = open(FilesManagerActivity.class, next(home));
        rv = browser.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so browse returns only once rows are attached.
        waitFor(() -> rv.getChildCount() > 0);
    }

    /** 编辑: the rows get their check boxes and the edit bar shows. */
    private void edit() {
        browser.findViewById(R.id.pub_title_menu).performClick();
        // Entering edit mode shows each row's check box and the edit bar; the wait covers the
        // rebinding.
        waitFor(() -> rv.getChildAt(0).findViewById(R.id.iv_select_status).isShown());
        assertTrue(browser.findViewById(R.id.fmv_file).isShown());
    }

    /** Returns the name the dialog offers, types another and confirms. */
    private static String name(Dialog dialog, String name) {
        EditText input = dialog.findViewById(R.id.et_input_content);
        String offered = input.getText().toString();
        // The offered text is read before it is replaced, so callers can check the dialog's
        // default; the idle lets the confirm's work reach the list.
        input.setText(name);
        dialog.findViewById(R.id.bt_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }
}
