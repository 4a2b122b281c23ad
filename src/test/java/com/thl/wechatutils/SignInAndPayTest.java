package com.thl.wechatutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.thl.alipay.AlipayHelper;
import com.thl.alipay.OnAliPayListener;
import com.thl.tencentutils.QQUserInfo;
import com.thl.tencentutils.TencentHelper;
import com.thl.tencentutils.TencentListener;
import com.thl.tencentutils.TencentLoginActivity;
import com.thl.wechatutils.bean.WxPayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInAndPayTest {
    private final List<String> heard = new ArrayList<>();

    @Test
    public void wechatAndAlipayAnswerFailureUnlessATestMarksAlipayPaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WechatHelper.toWechatlogin(activity.getFragmentManager(), wxListener("login"));
        WechatHelper.toWechatPay(activity.getFragmentManager(), new Gson().fromJson("{prepayid:'p1'}", WxPayInfo.class), wxListener("pay"));
        new AlipayHelper(activity, aliListener()).startAliPay("https://pay.example/p1");
        shadowOf(Looper.getMainLooper()).idle();
        AlipayHelper.setPaidForTest(true);
        new AlipayHelper(activity, aliListener()).startAliPay("https://pay.example/p2");
        shadowOf(Looper.getMainLooper()).idle();
        AlipayHelper.setPaidForTest(false);

        assertEquals(List.of("login 您还没有安装微信", "pay 您还没有安装微信", "ali 支付未完成", "ali paid"), heard);
    }

    @Test
    public void qqLoginReportsThatQqIsNotAvailable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TencentHelper.toTencentlogin(activity, new TencentListener() {
            @Override
            public void onLoginSuccess(QQUserInfo userInfo, String openId) {
                heard.add("qq " + openId);
            }

            @Override
            public void onFailed(Exception e) {
                heard.add(e.getMessage());
            }
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        TencentLoginActivity login = Robolectric.buildActivity(TencentLoginActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("qq登录失败，错误码：-6,QQ登录不可用"), heard);
        assertTrue(login.isFinishing());
    }

    private WXchatListener wxListener(String name) {
        return new WXchatListener() {
            @Override
            public void onFailed(Exception e) {
                heard.add(name + " " + e.getMessage());
            }

            @Override
            public void onSuccess(String result) {
                heard.add(name + " ok");
            }
        };
    }

    private OnAliPayListener aliListener() {
        return new OnAliPayListener() {
            @Override
            public void paySuccess() {
                heard.add("ali paid");
            }

            @Override
            public void payFailure(Exception e) {
                heard.add("ali " + e.getMessage());
            }
        };
    }
}
