/*
 * Runs the launch screen on a privacy-consent splash base class. This subclass supplies the
 * layout, the agreement dialog text with its links, and what happens on accept or decline.
 * Accepting stores is_agreement = 1, which numberUsed reports, and moves on after a delay.
 * Declining shows AgainDialog, which either closes this screen or brings the agreement back.
 * sureSkip and doSKip both end in skipMain, which records the first install time, creates the app
 * folder and opens either the lock screen or the home screen depending on the saved lock settings.
 */
package com.ralvania.file.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralvania.file.LockActivity.LockScreenActivity;
import com.ralvania.file.LockActivity.PreferenceHelper;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.dialog.AgainDialog;
import com.ralvania.file.utils.PreferenceUtils;
import com.thl.thl_advertlibrary.activity.Fhad_BaseSplashActivity_Privacy;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;

public class SplashActivity extends Fhad_BaseSplashActivity_Privacy {
    @Override
    public void initView() {
        setContentView(R.layout.activity_splash);
        rl_content=findViewById(R.id.rl_content);
        bt_confirm=findViewById(R.id.bt_confirm);
    }

    @Override
    public void sureSkip() {
        // Consent is stored before anything else, so numberUsed returns 1 from here on.
        PreferenceConfig.setKeyValue("is_agreement", 1);
        agreementConfirm();
        // Moves on 3.6 seconds later, without blocking the main thread meanwhile; a second skip in
        // that time (e.g. on returning to the app) does not open the next screen twice.
        rl_content.postDelayed(() -> {
            if (!isFinishing()) {
                skipMain();
            }
        }, 3600);
    }
    @Override
    public void cancelSkip() {
        // Declining does not close the screen at once; the user gets a second prompt first.
        showAgainDialog();
    }

    @Override
    public int numberUsed() {
        // Reports the stored consent flag, which is 1 once sureSkip has run.
        return PreferenceConfig.getKeyValue("is_agreement", Integer.class);
    }
    @Override
    public boolean isVipUsed() {
        return false;
    }

    @Override
    public int numberVip() {
        return 0;
    }

    @Override
    public void doSKip() {
        // Goes straight to skipMain, without the delay that sureSkip uses.
        skipMain();
    }
    private void showAgainDialog() {
        new AgainDialog(this, new AgainDialog.AgainListener() {
            @Override
            public void doExitApp() {
                // Exit finishes only this activity.
                finish();
            }

            @Override
            public void doBack() {
                // Back brings up the agreement dialog again through the base class.
                showAgreementDialog();
            }
        }).show();
    }

    @Override
    public void initSpannableString(TextView tvMsg, String appName) {
        //点击后要跳转的内容
         String str = String.format(getString(R.string.fhad_app_agreement_new), AdvertConfig.appName);
         SpannableString spannableString = new SpannableString(str);
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens the agreement URL in whichever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.url_agreement)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Blue, with no underline, replacing the default link style.
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        // Each span covers exactly the four characters of its phrase, so the formatted resource
        // must contain both "用户协议" and "隐私政策". If one is absent, indexOf returns -1 and setSpan
        // throws.
        spannableString.setSpan(myClickableSpan, str.indexOf("用户协议"), str.indexOf("用户协议")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
               // Same pattern for the privacy policy URL.
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.url_private)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(myClickableSpan, str.indexOf("隐私政策"),
                str.indexOf("隐私政策")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMsg.setText(spannableString);
        // Makes the spans clickable
         tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public void privateConfirm() {

    }

    public void agreementConfirm() {

    }

    @Override
    public int initAgreement() {
        return R.layout.fhad_dialog_agreement;
    }

    public void skipMain(){
        PreferenceUtils.init(this);
        // 0 means no install time has been saved yet, so the time is written only on the first
        // pass.
        if(PreferenceUtils.getTimeInstallApp()==0){
            PreferenceUtils.setTimeInstallApp(System.currentTimeMillis());
        }
        ZipApplication.createFolder();
        String ques = (String) PreferenceHelper.getValueFromPreference(this, String.class, "securityanswer", "");
        String pass = (String) PreferenceHelper.getValueFromPreference(this, String.class, "PASSWORD", "");
        boolean isOpen = PreferenceHelper.getValueBoolean(this, PreferenceHelper.PREF_KEY_ONOFF_ENABLED, false);
        // The lock screen opens only when locking is switched on and both a security answer and a
        // password are saved; if either is empty, the home screen opens even with the switch on.
        if(isOpen&&!TextUtils.isEmpty(ques)&&!TextUtils.isEmpty(pass)) {
                startActivity(new Intent(SplashActivity.this, LockScreenActivity.class));
                finish();
        }else {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            // Both branches finish the splash, so Back does not return to it.
            finish();
        }
    }
}
