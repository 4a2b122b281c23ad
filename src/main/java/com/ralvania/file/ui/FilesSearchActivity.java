/*
 * Searches external storage for a keyword and lists matches as the scan finds them. Every row is
 * built in edit mode, so a tap only toggles selection for the FileManagerView actions. The search
 * button, the keyboard search key, refresh and a confirmed menu action all call startSearch, which
 * clears the list and starts a new FileScanner. A wrapper listener passes that scanner's events to
 * the shared results listener only while it is still the current scanner. The first match hides
 * the empty view and shows the action bar, and the scan's completion hides the loading view.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.holder.FilesDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerCheckAdapter;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;

import java.util.ArrayList;
import java.util.List;

public class FilesSearchActivity extends BaseAppActivity {

    Activity mActivity;
    /**
     * The most recent scanner. Callbacks from any other scanner are dropped.
     */
    private FileScanner fileScanner;
    /**
     * The actual result handling. It is built once and fed only through the wrapper in
     * startSearch.
     */
    private FileScanner.OnFileScannerListener results;

    EditText editText;
    ImageView iv_clear;
    RecyclerView recyclerView;
    RecyclerCheckAdapter adapter;
    LinearLayout llNoContent;
    FileManagerView fileManagerView;

    FileMenuDialog fileMenuDialog;

    /**
     * startSearch reads this again from the input box, so the box text is always what gets
     * searched.
     */
    String keyWord;

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_search;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_cancel) {
            finish();
        } else if (v.getId() == R.id.iv_clear) {
            // Clearing the text leaves the current results; the text watcher hides the clear icon.
            editText.setText("");
        } else {
            keyWord = editText.getText().toString();
            startSearch();
        }
    }

    @Override
    public void initializeView() {
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);

        mActivity = this;
        fileManagerView = findViewById(R.id.fmv_file);
        editText = findViewById(R.id.et_input_content);
        iv_clear = findViewById(R.id.iv_clear);
        recyclerView = findViewById(R.id.recycler_view);
        llNoContent = findViewById(R.id.ll_no_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerCheckAdapter(this);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.bt_search).setOnClickListener(this);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);

        results = new FileScanner.OnFileScannerListener() {
            @Override
            public void onSuccess(List<String> list) {
                loadingView.hideLoading();
            }

            @Override
            public void onItemSuccess(String path) {
                // This runs for every match, but only the first match changes what is visible.
                llNoContent.setVisibility(View.GONE);
                fileManagerView.setVisibility(View.VISIBLE);
                FileBean bean = FileScanner.newFileBean(path);
                RecyclerDataHolder<FileBean> holder = new FilesDataHolder(bean, true);
                holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                    @Override
                    public void onItemClick(int position, FileBean bean, int viewId) {
                        // A tap anywhere on a result row toggles its selection; results are never
                        // opened from here.
                        adapter.clickPosition(position);
                    }
                });
                // Rows are appended, so results appear in the order the scan reports them.
                adapter.addDataHolder(holder);
            }
        };
        fileManagerView.setActivity(mActivity);
        fileManagerView.setListener(new FileManagerView.OnFileManagerListener() {
            @Override
            public ArrayList<FileBean> getFileBeanList() {
                return (ArrayList<FileBean>) adapter.getSelectData();
            }

            @Override
            public void onZip(ArrayList<FileBean> fileBeans) {
                payDialog = new PayConfigDialog(mActivity);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                    @Override
                    public void onPassValidation() {
                        ZipSettingActivity.openActivity(mActivity, fileBeans);
                    }
                }).show();
            }

            @Override
            public void onShowMenu(FileBean bean) {
                fileMenuDialog.setFileBean(bean);
                // Unlike the manager, no folder path is given to the menu.
                fileMenuDialog.show();
            }

            @Override
            public void onRefresh() {
                // Refresh searches again with the text that is in the box now, which may differ
                // from the last search.
                startSearch();
            }
        });
        // Created after the listener that uses it; onShowMenu only runs later, on a user action.
        fileMenuDialog = new FileMenuDialog(mActivity);
        fileMenuDialog.setListener(new FileMenuDialog.OnFileMenuListener() {
            @Override
            public void onConfirm() {
                startSearch();
            }
        });
        // 设置软键盘的搜索按钮响应
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false still lets the default action handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyWord = editText.getText().toString();
                    startSearch();
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty and hides the clear icon.
                if (s.toString().trim().length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resets the view to the empty state and clears the old rows before the new scan starts, so
     * each search starts from no results.
     */
    public void startSearch() {
        // 隐藏软键盘
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        llNoContent.setVisibility(View.VISIBLE);
        fileManagerView.setVisibility(View.GONE);
        adapter.clearDataHolder();
        keyWord = editText.getText().toString();
        // A new scanner for each search: an earlier scan may still be running, and what it finds
        // no longer counts.
        final FileScanner scanner = fileScanner = new FileScanner(this);
        scanner.setListener(new FileScanner.OnFileScannerListener() {
            @Override
            public void onSuccess(List<String> list) {
                // Identity check: once a newer search has replaced fileScanner, this scanner's
                // events are ignored.
                if (scanner == fileScanner) results.onSuccess(list);
            }

            @Override
            public void onItemSuccess(String path) {
                if (scanner == fileScanner) results.onItemSuccess(path);
            }
        });
        fileScanner.setKeyWords(keyWord);
        loadingView.showLoading("正在扫描文件，请稍等");
        // The scan starts at the external storage root; the loading view stays up until
        // results.onSuccess hides it.
        fileScanner.scanner(Environment.getExternalStorageDirectory(), -1);
    }

    /**
     * Holds only the most recent pay dialog; each zip request replaces it.
     */
    private PayConfigDialog payDialog;

}
