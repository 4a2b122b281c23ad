/*
 * Robolectric tests that drive the account screens against AppServer, which is started and reset
 * before each test. Shared helpers build the flows the tests rely on. guest opens Home and waits
 * for a uid to be stored, and signIn completes a QQ login by calling the Tencent listener
 * directly. The open methods build each activity through setup. Replies arrive asynchronously, so
 * the tests poll with StartTest.waitFor. They read the token and uid back from PreferenceConfig to
 * compare values before and after each action.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.home;
import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.LoginActivity;
import com.ralvania.file.ui.LogoutActivity;
import com.ralvania.file.ui.PayActivity;
import com.thl.alipay.AlipayHelper;
import com.thl.tencentutils.QQUserInfo;
import com.thl.tencentutils.TencentHelper;
import com.thl.tencentutils.TencentLoginActivity;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Jobs 21 to 24: the guest account made at Home's start, the login screen, logout and account
 * cancel, and the VIP purchase screen, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /** A phone screen tall enough for the three plans (Robolectric's default screen is smaller). */
    private static final String PHONE = "w360dp-h760dp";

    @Before
    public void server() {
        // Runs before every test, so each one works against a server that has just been reset.
        AppServer.start().reset();
    }

    @Test
    public void newInstallRegistersAGuestOnceAndTheNextStartKeepsIt() {
        // A new install has no token; guest makes Home register one, and the second Home start
        // must reuse that uid and token rather than register again.
        assertTrue(TextUtils.isEmpty(token()));
        String uid = guest();
        String token = token();

        openHome();
        // mUser is filled in after Home starts, so the test waits before reading the stored
        // LitePal row.
        waitFor(() -> FrameApplication.mContext.mUser != null);
        UserVipModel user = LitePal.findFirst(UserVipModel.class);
        assertEquals(uid, ReflectionHelpers.getField(user, "user_id"));
        // The stored user is a skip-type guest, so isLogin stays false even though a user row and
        // a token exist.
        assertEquals("skip", user.getLogin_type());
        assertEquals(token, token());
        assertEquals(uid, PreferenceConfig.getKeyValue("uid_of_login", String.class));
        assertFalse(FrameApplication.mContext.isLogin());
    }

    @Test
    public void loginNeedsTheAgreementAndQQAndWeChatAreNotAvailable() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup().get();
        // Without the agreement ticked, both the QQ and the WeChat buttons only toast a reminder
        // and start no activity.
        for (int button : new int[]{R.id.ll_qq_login, R.id.ll_wx_login}) {
            ShadowToast.reset();
            login.findViewById(button).performClick();
            // Idles the main looper so that posted work, such as the toast, has run before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast("请阅读并同意用户协议和隐私协议内容"));
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        // Ticking iv_choice lets QQ open TencentLoginActivity, which here reports QQ as
        // unavailable with code -6 and finishes.
        login.findViewById(R.id.iv_choice).performClick();
        login.findViewById(R.id.ll_qq_login).performClick();
        Intent qq = shadowOf(login).getNextStartedActivity();
        assertEquals(TencentLoginActivity.class.getName(), qq.getComponent().getClassName());
        TencentLoginActivity qqScreen = Robolectric.buildActivity(TencentLoginActivity.class, qq).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("qq登录失败，错误码：-6,QQ登录不可用"));
        assertTrue(qqScreen.isFinishing());

        // WeChat fails with a not-installed toast, and the login screen stays open and logged out.
        login.findViewById(R.id.ll_wx_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("您还没有安装微信"));
        assertFalse(login.isFinishing());
        assertFalse(FrameApplication.mContext.isLogin());

        login.findViewById(R.id.tv_user_agreement).performClick();
        // The agreement and privacy links open the web page screen with the configured URL and
        // title.
        assertPage(shadowOf(login).getNextStartedActivity(), AppConfig.url_agreement, "用户协议");
        login.findViewById(R.id.tv_private).performClick();
        assertPage(shadowOf(login).getNextStartedActivity(), AppConfig.url_private, "隐私协议");
    }

    @Test
    public void logoutAndCancelTellTheServerClearAndLoginAGuestAgain() throws Exception {
        // Logout needs a signed-in user, so a guest is made first and then signs in through QQ.
        guest();
        String uid = signIn();
        String token = token();
        LogoutActivity logout = openLogout();
        logout.findViewById(R.id.tv_logout).performClick();
        // Logout is done once a new, non-empty token replaces the old one, which means a guest has
        // been logged in again.
        waitFor(() -> !TextUtils.isEmpty(token()) && !token.equals(token()));
        assertTrue(ShadowToast.showedToast("退出登录成功！"));
        assertTrue(logout.isFinishing());
        assertLoggedOut();
        assertNotEquals(uid, PreferenceConfig.getKeyValue("uid_of_login", String.class));
        // The server must now refuse the old token with code 401.
        assertEquals(401, baseInfoCode(token));

        String uid2 = signIn();
        String token2 = token();
        LogoutActivity cancel = openLogout();
        cancel.findViewById(R.id.ll_destroy_user).performClick();
        // Cancelling the dialog leaves the user signed in and the screen open; only tv_confirm
        // goes on to cancel the account.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(FrameApplication.mContext.isLogin());
        assertFalse(cancel.isFinishing());

        cancel.findViewById(R.id.ll_destroy_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !TextUtils.isEmpty(token()) && !token2.equals(token()));
        assertTrue(ShadowToast.showedToast("注销账号成功！"));
        assertTrue(cancel.isFinishing());
        assertLoggedOut();
        // After the account is cancelled, makeVip rejects the old uid with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AppServer.start().makeVip(uid2, "2099-01-01 00:00:00"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void plansAreListedAndPayingAnswersUnpaid() {
        guest();
        signIn();
        PayActivity pay = openPay();
        RecyclerView plans = pay.findViewById(R.id.recycler_view);
        // Plans load asynchronously; three rows are expected, and the first is selected by
        // default.
        waitFor(() -> plans.getChildCount() == 3);
        assertEquals(List.of("月度会员", "¥15.00", "年度会员", "¥68.00", "终身会员", "¥128.00"), texts(plans));
        assertEquals(List.of(true, false, false), selected(plans));
        // Clicking the second row moves the selection mark to that row alone.
        plans.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true, false), selected(plans));
        assertEquals("您暂未开通会员", text(pay, R.id.tv_vip_time));

        // Each payment way, WeChat and then Alipay, is chosen and paid in turn, and each must end
        // in the failure toast with VIP still off.
        for (int way : new int[]{R.id.iv_wx, R.id.iv_alipay}) {
            ShadowToast.reset();
            pay.findViewById(way).performClick();
            pay.findViewById(R.id.tv_pay).performClick();
            waitFor(() -> ShadowToast.showedToast("支付失败"));
        }
        assertFalse(ZipApplication.isVip());
        assertFalse(pay.isFinishing());
        assertEquals("您暂未开通会员", text(pay, R.id.tv_vip_time));
        assertEquals(View.GONE, pay.findViewById(R.id.iv_vip).getVisibility());

        // a payment the test's own call marks paid: the app re-reads the user, and VIP comes only from the server
        AlipayHelper.setPaidForTest(true);
        // The finally clears the Alipay flag even when an assertion fails, so later tests see
        // unpaid payments again.
        try {
            pay.findViewById(R.id.tv_pay).performClick();
            waitFor(() -> ShadowToast.showedToast("支付成功"));
            assertTrue(pay.isFinishing());
            assertFalse(ZipApplication.isVip());
        } finally {
            AlipayHelper.setPaidForTest(false);
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aUserMadeVipOnTheServerIsShownAsVipAndPayingAsGuestAsksForLogin() {
        String uid = guest();
        // The expiry is 30 days ahead (30 × 86,400,000 ms), written in the same pattern the pay
        // screen shows after its label.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30L * 86400000));
        AppServer.start().makeVip(uid, expiry);
        openHome();
        // The pay screen reads the user fetched at Home's start, so the test waits for it first.
        waitFor(() -> FrameApplication.mContext.mUser != null);

        PayActivity pay = openPay();
        assertEquals("会员到期时间:" + expiry, text(pay, R.id.tv_vip_time));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.iv_vip).getVisibility());
        assertTrue(ZipApplication.isVip());

        waitFor(() -> ((RecyclerView) pay.findViewById(R.id.recycler_view)).getChildCount() == 3);
        // The user is a guest who has not logged in, so paying opens LoginActivity instead of a
        // payment.
        pay.findViewById(R.id.tv_pay).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenTestAccountTapsGiveNothing() {
        PayActivity pay = openPay();
        // Five taps on ll_test_vip bring up a dialog; confirming it must not grant VIP, store a
        // user or close the screen.
        for (int i = 0; i < 5; i++) {
            pay.findViewById(R.id.ll_test_vip).performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Waits until OkHttp's dispatcher has no running or queued calls, so any request the
        // dialog started has finished before the assertions.
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ZipApplication.isVip());
        assertNull(LitePal.findFirst(UserVipModel.class));
        assertFalse(pay.isFinishing());
    }

    /** A new install's first start: Home's token check registers the device as a guest. */
    private static String guest() {
        openHome();
        // The uid shows up in preferences once the reply to the guest registration has been
        // stored.
        waitFor(() -> !TextUtils.isEmpty(PreferenceConfig.getKeyValue("uid_of_login", String.class)));
        return PreferenceConfig.getKeyValue("uid_of_login", String.class);
    }

    /** The guest signs in on the login screen; the test answers for QQ as a signed-in QQ would. */
    private static String signIn() {
        // The uid is read before signing in and returned, so callers can compare it after logout
        // or pass it to makeVip.
        String uid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup().get();
        login.findViewById(R.id.iv_choice).performClick();
        login.findViewById(R.id.ll_qq_login).performClick();
        QQUserInfo qq = new QQUserInfo();
        qq.setNickname("小周");
        qq.setFigureurl_qq_1("");
        // Delivers a successful QQ result, with a fixed nickname and open id, straight to
        // TencentHelper.listener after the QQ tap.
        TencentHelper.listener.onLoginSuccess(qq, "qq-open-id");
        waitFor(login::isFinishing);
        assertTrue(FrameApplication.mContext.isLogin());
        assertEquals("小周", FrameApplication.mContext.mUser.getNickname());
        return uid;
    }

    private static HomeActivity openHome() {
        return home(new Intent(app(), HomeActivity.class));
    }

    private static LogoutActivity openLogout() {
        return Robolectric.buildActivity(LogoutActivity.class, new Intent(app(), LogoutActivity.class)).setup().get();
    }

    private static PayActivity openPay() {
        return Robolectric.buildActivity(PayActivity.class, new Intent(app(), PayActivity.class)).setup().get();
    }

    /**
     * Logged out means no login flag, no user in memory and no stored user row.
     */
    private static void assertLoggedOut() {
        assertFalse(FrameApplication.mContext.isLogin());
        assertNull(FrameApplication.mContext.mUser);
        assertNull(LitePal.findFirst(UserVipModel.class));
    }

    private static void assertPage(Intent page, String url, String title) {
        assertEquals(Fhad_WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getDataString());
        assertEquals(title, page.getStringExtra(Fhad_WebPageActivity.TAG_TITLE));
    }

    private static List<Boolean> selected(RecyclerView plans) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < plans.getChildCount(); i++) {
            ImageView mark = plans.getChildAt(i).findViewById(R.id.iv_select_status);
            // A row counts as selected when its status icon was created from icon_select_status,
            // the resource id recorded by Robolectric's drawable shadow.
            out.add(shadowOf(mark.getDrawable()).getCreatedFromResId() == R.mipmap.icon_select_status);
        }
        return out;
    }

    /** What the server answers to a token check with this token. */
    private static int baseInfoCode(String token) throws Exception {
        // Posts the token to /api/baseInfo on the configured host through a separate client,
        // outside the app, and returns the JSON code field.
        Request request = new Request.Builder().url(app().getString(R.string.server_host) + "/api/baseInfo")
                .post(new FormBody.Builder().add("token", token).build()).build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getInt("code");
        }
    }

    private static String token() {
        return PreferenceConfig.getKeyValue("token_of_login", String.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
