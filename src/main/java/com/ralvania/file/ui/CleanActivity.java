/*
 * Shows a cleanup summary of four category sizes in MB plus their total, and opens
 * CleanDetailActivity with those values when the confirm button is pressed. initData asks
 * PreferenceUtils whether to show sizes: if so, setSize fills the views with random values and
 * records a clean time; otherwise the screen shows zeros and a disabled button. After the detail
 * screen is launched, a task delayed by two seconds puts this screen into that same empty state,
 * so coming back shows nothing left to clean.
 */
package com.ralvania.file.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvania.file.R;
import com.ralvania.file.utils.PreferenceUtils;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.zipframe.base.BaseAppActivity;

import java.util.Random;

public class CleanActivity extends BaseAppActivity {

    private ImageView iv_back;
    private TextView tv_size;
    private TextView tv_trash;
    private TextView tv_file;
    private TextView tv_resource;
    private TextView tv_clear;
    private Button btn_confirm;
    /**
     * Total of the four category values set by setSize; it stays 0 when initData takes the empty
     * branch.
     */
    private int size;
    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_clean;
    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this).setStatusBarTransparent().setTextBlack(true);
        iv_back=findViewById(R.id.iv_back);
        tv_size=findViewById(R.id.tv_clean_size);
        btn_confirm=findViewById(R.id.btn_clean_confirm);
        tv_trash=findViewById(R.id.tv_clean_trash);
        tv_file=findViewById(R.id.tv_clean_file);
        tv_resource=findViewById(R.id.tv_clean_resource);
        tv_clear=findViewById(R.id.tv_clean_clear);

        // The activity itself handles clicks and checks the view id in onClick.
        btn_confirm.setOnClickListener(this);
        iv_back.setOnClickListener(__->finish());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clean_confirm){
            Bundle bundle=new Bundle();
            // The total is passed as a bare number string, while the four category strings are
            // copied from the views and so keep their "MB" suffix; CleanDetailActivity reads them
            // under these same keys.
            bundle.putString("cleanSize",size+"");
            bundle.putString("trash",tv_trash.getText().toString());
            bundle.putString("file",tv_file.getText().toString());
            bundle.putString("resource",tv_resource.getText().toString());
            bundle.putString("clear",tv_clear.getText().toString());
            Intent intent=new Intent(CleanActivity.this,CleanDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // The Handler is created on the main thread, so the reset runs there about two seconds
            // later, behind the detail screen just started.
            new Handler().postDelayed(()->{
                tv_size.setText("0");
                btn_confirm.setEnabled(false);
                btn_confirm.setText("暂无清理项");
                btn_confirm.setBackgroundResource(R.drawable.shape_yellow_48);
                tv_trash.setText("0MB");
                tv_file.setText("0MB");
                tv_resource.setText("0MB");
                tv_clear.setText("0MB");
            },2000);
        }
    }

    @Override
    public void initData() {
            // The true branch fills in fresh sizes; the false branch repeats the empty state used
            // after a clean.
            if (PreferenceUtils.isCleanCache()){
                setSize();
            }else {
                tv_size.setText("0");
                btn_confirm.setEnabled(false);
                btn_confirm.setText("暂无清理项");
                btn_confirm.setBackgroundResource(R.drawable.shape_yellow_48);
                tv_trash.setText("0MB");
                tv_file.setText("0MB");
                tv_resource.setText("0MB");
                tv_clear.setText("0MB");
            }
    }

    private void setSize(){
        Random random = new Random();
        // Ranges are trash 5–24, file 10–24, resource 15–44 and clear 10–34, so the total lies
        // between 40 and 126; for example 7 + 12 + 20 + 15 gives 54.
        int trash=random.nextInt(20)+5;
        int file=random.nextInt(15)+10;
        int resource=random.nextInt(30)+15;
        int clear=random.nextInt(25)+10;
        size= trash+file+resource+clear;
        tv_size.setText(size+"");
        tv_trash.setText(trash+"MB");
        tv_file.setText(file+"MB");
        tv_resource.setText(resource+"MB");
        tv_clear.setText(clear+"MB");

        btn_confirm.setEnabled(true);
        btn_confirm.setText("智能清理");
        btn_confirm.setBackgroundResource(R.drawable.shape_yellow_48);
        // The time is stored only after new sizes have been generated and shown.
        PreferenceUtils.setCleanTime();
    }
}
