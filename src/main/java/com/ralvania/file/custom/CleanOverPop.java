/*
 * Full-screen popup that reports a size in MB. It closes on the close button, on the confirm
 * button, or on a tap above the content block. The constructor inflates the layout, wires the
 * listeners, and then applies the window settings and text.
 */
package com.ralvania.file.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvania.file.R;

public class CleanOverPop extends PopupWindow {
    private View mMenuView;

    private ImageButton ibn_delete;
    private TextView tv_size;
    private Button btn_confirm;

    public CleanOverPop(final Activity context, String data) {
        super(context);
        // Inflated with no parent and then installed as the popup content in initData.
        mMenuView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_clean_over_pop, null);

        ibn_delete = mMenuView.findViewById(R.id.ibn_clean_pop_over);
        tv_size = mMenuView.findViewById(R.id.tv_clean_pop_over_size);
        btn_confirm = mMenuView.findViewById(R.id.btn_clean_pop_over);

        setListener();
        initData(data);
    }

    private void setListener() {
        ibn_delete.setOnClickListener(v -> CleanOverPop.this.dismiss());

        btn_confirm.setOnClickListener(v -> CleanOverPop.this.dismiss());

        // The tap's y, relative to mMenuView, is compared with the top of the content block. Only
        // ACTION_UP above it dismisses the popup.
        mMenuView.setOnTouchListener((v, event) -> {

            //获取位置信息
            int top = mMenuView.findViewById(R.id.lt_clean_pop_over).getTop();
            int y = (int) event.getY();
            //点击其它区域
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < top) {
                    //销毁弹出框
                    CleanOverPop.this.dismiss();
                }
            }
            // Every touch on the root is consumed, so taps at or below the content top do nothing
            // here.
            return true;
        });
    }

    private void initData(String data) {
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Matching the parent on both axes makes mMenuView cover the screen; that is why taps
        // outside the content block reach the touch listener.
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //允许弹窗超出屏幕边界
        this.setClippingEnabled(false);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupWindow_anim);
        // A translucent dark backdrop fills the area around the content.
        this.setBackgroundDrawable(new ColorDrawable(0x33000000));

        // No space or formatting is added, so "12.5" becomes "12.5MB".
        tv_size.setText(data + "MB");

    }
}
