/*
 * Opens one of four fragments inside a single container activity, chosen by an integer tag that
 * getFragmentByTag maps to a fragment class. The openFragment overloads fill in a default
 * status-bar colour and null data, then start this activity with the tag, colour and optional
 * Serializable data as extras under the keys fragment_tag, fragment_color and fragment_data.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;

import com.ralvania.file.ui.fragment.AboutFragment;
import com.ralvania.file.ui.fragment.AdviceFragment;
import com.ralvania.file.ui.fragment.ContactFragment;
import com.ralvania.file.ui.fragment.SettingFragment;
import com.thl.zipframe.base.BaseContainerActivity;

import java.io.Serializable;

public class ContainerActivity extends BaseContainerActivity {

    @Override
    public Class getFragmentByTag(int fragmentTag) {
        // Only tags 1, 3, 6 and 12 are mapped; any other tag yields null.
        switch (fragmentTag) {
            case 1:
                return AboutFragment.class;
            case 3:
                return AdviceFragment.class;
            case 6:
                return ContactFragment.class;
            case 12:
                return SettingFragment.class;
            default:
                return null;
        }
    }

    @Override
    public void initializeView() {
        super.initializeView();

    }

    /**
     * 打开一个布局
     *
     * @param context     上下文
     * @param fragmentTag 片段标签
     */
    public static void openFragment(Context context, int fragmentTag) {
        // Supplies the fixed default colour value used when the caller gives none.
        openFragment( context, fragmentTag, 0x1312D00);
    }

    /**
     * 打开一个布局
     *
     * @param context       上下文
     * @param fragmentTag   片段标签
     * @param statusbarClor 状态栏颜色
     */
    public static void openFragment(Context context, int fragmentTag, int statusbarClor) {
        // No fragment data is passed, so the fragment_data extra is null.
        openFragment( context, fragmentTag, statusbarClor, null);
    }

    /**
     * 打开一个布局
     *
     * @param context       上下文
     * @param fragmentTag   片段标签
     * @param statusbarClor 状态栏颜色
     * @param fragmentData  片段数据
     */
    public static void openFragment(Context context, int fragmentTag, int statusbarClor, Serializable fragmentData) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("fragment_tag", fragmentTag);
        intent.putExtra("fragment_color", statusbarClor);
        intent.putExtra("fragment_data", fragmentData);
        context.startActivity(intent);
    }
}
