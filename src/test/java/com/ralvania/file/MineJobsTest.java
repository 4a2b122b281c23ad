/*
 * Drives the Mine tab, its About, feedback and contact screens, and the profile screen under
 * Robolectric against an AppServer started before each test, checking which activity each entry
 * starts and what the screens show. Each test builds Home through home(), which stores the
 * agreement flag and waits until a uid is stored; mine() and tab() then reach a tab's fragment
 * through its "fragment_cache_" tag. A click is judged by the next Intent started from the host
 * activity's shadow, and the target is built from that Intent when its content matters. The
 * ClearingEndsTheRun shadow, set for the whole class, turns the data-clearing call into a
 * DataCleared exception, so the withdrawal tests can assert it and keep running.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.next;
import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralvania.file.dialog.AgainCancelPrivacyDialog;
import com.ralvania.file.dialog.CancelPrivacyDialog;
import com.ralvania.file.dialog.DownloadDialog;
import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.AdviceSucesseseActivity;
import com.ralvania.file.ui.CollectActivity;
import com.ralvania.file.ui.ContainerActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.LoginActivity;
import com.ralvania.file.ui.LogoutActivity;
import com.ralvania.file.ui.PayActivity;
import com.ralvania.file.ui.PersonActivity;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Year;
import java.util.List;

/**
 * Jobs 25, 26, 27, 29 and 30: the Mine tab and the profile screen (PersonActivity, from the Video
 * tab) with their entries: About, feedback, contact, withdrawing consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MineJobsTest.ClearingEndsTheRun.class)
public class MineJobsTest {
    /**
     * Robolectric's application, used for the host string and the activity-manager system service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read from resources, so the expected page URLs follow the build's host, e.g. host +
     * "/page/agreement.html".
     */
    private final String host = app.getString(R.string.server_host);
    /**
     * setFailing and makeVip in a test act on this instance.
     */
    private AppServer server;

    @Before
    public void setUp() {
        MediaStoreHost.host();
        // The server is started after MediaStoreHost.host() in every test.
        server = AppServer.start();
    }

    // Job 25
    @Test
    public void aboutShowsTheVersionAndOpensTheAgreementPrivacyAndFilingPages() {
        HomeActivity home = home();
        // About is reached from the Mine tab's ll_about entry and opens in a ContainerActivity.
        ContainerActivity about = open(home, mine(home), R.id.ll_about);
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(List.of("关于我们", "V1.0")));
        // page() clicks the link and takes the next started Intent, so each of these checks sees
        // only its own link's page.
        page(about, R.id.tv_user_agreement, host + "/page/agreement.html", "用户协议");
        page(about, R.id.tv_private, host + "/page/privacy.html", "隐私政策");
        // the filing page opens under the privacy title (the code passes it); not checked here
        page(about, R.id.beian, "https://beian.miit.gov.cn", null);
    }

    // Job 26
    @Test
    public void feedbackReachesTheServerAndOpensTheThanksPage() {
        HomeActivity home = home();
        // The feedback entry's ContainerActivity; both fields are filled before confirming.
        ContainerActivity advice = open(home, mine(home), R.id.ll_feed_back);
        type(advice, R.id.et_input_content, "解压大文件时很慢");
        type(advice, R.id.et_input_mobile, "13800000000");
        advice.findViewById(R.id.bt_confirm).performClick();

        // Taken right after the click; it must be the thanks screen, as checked below.
        Intent thanks = next(advice);
        // The server recorded only the content text, not the phone number typed into the second
        // field.
        assertEquals(List.of("解压大文件时很慢"), server.feedbacks());
        // A successful submit empties the content field.
        assertEquals("", ((EditText) advice.findViewById(R.id.et_input_content)).getText().toString());
        assertEquals(AdviceSucesseseActivity.class.getName(), thanks.getComponent().getClassName());
        // Building the thanks screen from the started Intent checks that it renders the success
        // message.
        Activity done = Robolectric.buildActivity(AdviceSucesseseActivity.class, thanks).setup().get();
        assertTrue(texts(done.getWindow().getDecorView()).contains("提交成功，感谢您的反馈！"));
    }

    @Test
    public void emptyOrFailedFeedbackOpensNoThanksPage() {
        HomeActivity home = home();
        ContainerActivity advice = open(home, mine(home), R.id.ll_feed_back);
        // With no content the screen only toasts "请输入反馈内容"; nothing reaches the server, as the
        // final assert shows.
        advice.findViewById(R.id.bt_confirm).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        // From here the server answers every request as a failure.
        server.setFailing(true);
        type(advice, R.id.et_input_content, "视频列表是空的");
        advice.findViewById(R.id.bt_confirm).performClick();
        // The failure toast comes after the request answers, so the test waits for it;
        // String.valueOf turns a missing toast into "null" instead of throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败"));
        // A failed submit keeps the typed content, starts no activity and leaves the server's list
        // empty.
        assertEquals("视频列表是空的", ((EditText) advice.findViewById(R.id.et_input_content)).getText().toString());
        assertNull(shadowOf(advice).getNextStartedActivity());
        assertTrue(server.feedbacks().isEmpty());
    }

    // Job 27
    @Test
    public void contactShowsTheServersEmailAndQqAndOpensTheChatWithTheUsersValues() {
        // a new process: nothing has told the app its contact details yet
        AppConfig.contact_email = null;
        AppConfig.contact_qq = null;
        HomeActivity home = home();
        // Home's start-up fills contact_email from the server; the contact screen is opened only
        // after that, so what it shows comes from the server.
        waitFor(() -> AppConfig.contact_email != null);
        ContainerActivity contact = open(home, mine(home), R.id.ll_contact);
        List<String> shown = texts(contact.getWindow().getDecorView());
        // shown.toString() as the message prints every text on screen when the check fails.
        assertTrue(shown.toString(), shown.containsAll(List.of("客服邮箱：support@filemanager.example", "QQ：800012345")));

        // tv_confirm starts the chat page; its URL query carries the stored uid, the device ID,
        // the nickname and the package name.
        contact.findViewById(R.id.tv_confirm).performClick();
        Intent chat = shadowOf(contact).getNextStartedActivity();
        assertEquals("在线客服", chat.getStringExtra(Fhad_WebPageActivity.TAG_TITLE));
        Uri url = chat.getData();
        assertEquals(PreferenceConfig.getKeyValue("uid_of_login", String.class), url.getQueryParameter("user_id"));
        assertEquals(ZipApplication.getCustomDeviceID(), url.getQueryParameter("device_id"));
        // The user here is still the guest that home() waited for, so the nickname is the guest
        // one.
        assertEquals("游客", url.getQueryParameter("nickname"));
        assertEquals("com.ralvania.file", url.getQueryParameter("package_name"));
    }

    // Job 29
    @Test
    public void withdrawingConsentAsksTwiceThenClearsTheAppData() {
        HomeActivity home = home();
        // Withdrawal starts from the Mine tab's ll_cancel_secret_privacy entry and shows
        // CancelPrivacyDialog first.
        mine(home).findViewById(R.id.ll_cancel_secret_privacy).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof CancelPrivacyDialog);
        View sure = first.findViewById(R.id.tv_sure);
        // idle() runs only tasks already due and does not move the clock, so the confirm button is
        // still disabled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sure.isEnabled());
        // idleFor moves the looper's clock ten seconds forward; after that the confirm button is
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(sure.isEnabled());
        sure.performClick();

        // Confirming the first dialog dismisses it and shows AgainCancelPrivacyDialog.
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof AgainCancelPrivacyDialog);
        assertFalse(first.isShowing());
        // No clearing has been requested yet: only the second confirmation asks for it.
        assertFalse(activityManager().isApplicationUserDataCleared());
        // The shadow throws DataCleared from clearApplicationUserData, so the exception proves the
        // call; super recorded it first, which the next assert reads.
        assertThrows(DataCleared.class, () -> second.findViewById(R.id.tv_sure).performClick());
        assertTrue(activityManager().isApplicationUserDataCleared());
    }

    @Test
    public void cancellingEitherConfirmationKeepsEverything() {
        HomeActivity home = home();
        View mine = mine(home);
        mine.findViewById(R.id.ll_cancel_secret_privacy).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Cancelling the first dialog dismisses it and shows nothing new: the latest dialog is
        // still the same one.
        first.findViewById(R.id.tv_cancel).performClick();
        assertFalse(first.isShowing());
        assertEquals(first, ShadowDialog.getLatestDialog());

        mine.findViewById(R.id.ll_cancel_secret_privacy).performClick();
        // The second run waits out the ten-second delay again, because a new CancelPrivacyDialog
        // starts with its button disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.tv_cancel).performClick();
        assertFalse(second.isShowing());
        assertFalse(activityManager().isApplicationUserDataCleared());
        // After cancelling the second dialog nothing was cleared, Home is not finishing and the
        // stored uid is still there.
        assertFalse(home.isFinishing());
        assertFalse(TextUtils.isEmpty(PreferenceConfig.getKeyValue("uid_of_login", String.class)));
    }

    // Job 30
    @Test
    public void mineTabShowsAGuestAndOpensEachEntry() {
        HomeActivity home = home();
        View mine = mine(home);
        List<String> shown = texts(mine);
        // A guest sees the not-signed-in texts and no VIP badge; its login entry leads to
        // LoginActivity.
        assertTrue(shown.toString(), shown.containsAll(List.of("未登录", "您暂未开通会员", "点击登录")));
        assertEquals(View.GONE, mine.findViewById(R.id.iv_vip).getVisibility());
        opensEachEntry(home, mine, LoginActivity.class);
    }

    @Test
    public void profileFromTheVideoTabShowsASignedInVipAndOpensEachEntry() {
        home();
        // The guest uid that home() waited for; the VIP is set on this uid below.
        String uid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
        // WeChat is not installed here; the test gives the bind that its sign-in ends with
        boolean[] bound = new boolean[1];
        HttpVipMethodUtils.userBinder("wx", "wx-openid-1", "", "微信用户", "", new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> model) {
                bound[0] = true;
            }
        });
        waitFor(() -> bound[0]);
        // Five years past the current year, so the expiry stays in the future whenever the test
        // runs.
        String expiry = (Year.now().getValue() + 5) + "-06-30 12:00:00";
        server.makeVip(uid, expiry);

        // A new Home reads the bound VIP user; the test waits until the app reports a login.
        HomeActivity next = home();
        waitFor(() -> FrameApplication.mContext.isLogin());
        // Switches to the Video tab; idle() lets its fragment be added before tab() looks it up by
        // tag.
        next.findViewById(R.id.mcb_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tab(next, R.id.mcb_video).findViewById(R.id.personal_me).performClick();
        // personal_me on the Video tab starts PersonActivity.
        Intent intent = shadowOf(next).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
        View screen = person.getWindow().getDecorView();
        List<String> shown = texts(screen);
        // The profile shows the nickname given to the bind, the expiry string built above and the
        // settings entry.
        assertTrue(shown.toString(), shown.containsAll(List.of("微信用户", "会员到期时间：" + expiry, "设置")));
        assertEquals(View.VISIBLE, person.findViewById(R.id.iv_vip).getVisibility());
        // Signed in, the login entry leads to LogoutActivity instead of LoginActivity.
        opensEachEntry(person, screen, LogoutActivity.class);

        // the profile screen's own withdrawal, after both confirmations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // opensEachEntry ended by opening CancelPrivacyDialog, so after the ten-second wait the
        // latest dialog's confirm button is enabled; its click shows the second dialog, whose
        // confirm throws DataCleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertThrows(DataCleared.class, () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick());
        assertTrue(activityManager().isApplicationUserDataCleared());
    }

    /** The entries the Mine tab and the profile screen share (both use the same layout). */
    private void opensEachEntry(Activity host, View screen, Class<?> loginScreen) {
        // opened() takes each click's Intent off the queue, so every check sees only the entry
        // just clicked.
        assertEquals(loginScreen.getName(), opened(host, screen, R.id.ll_login).getComponent().getClassName());
        assertEquals(PayActivity.class.getName(), opened(host, screen, R.id.iv_vip_pay).getComponent().getClassName());
        assertEquals(CollectActivity.class.getName(), opened(host, screen, R.id.ll_shoucang).getComponent().getClassName());
        // Pairs of entry view ID and the "fragment_tag" extra its ContainerActivity Intent must
        // carry; the -1 default makes a missing extra fail.
        int[][] containerTags = {{R.id.ll_about, 1}, {R.id.ll_feed_back, 3}, {R.id.ll_contact, 6}};
        for (int[] entry : containerTags) {
            Intent intent = opened(host, screen, entry[0]);
            assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(entry[1], intent.getIntExtra("fragment_tag", -1));
        }
        assertPage(opened(host, screen, R.id.ll_user_agreement), this.host + "/page/agreement.html", "用户协议");
        assertPage(opened(host, screen, R.id.ll_private), this.host + "/page/privacy.html", "隐私政策");
        assertPage(opened(host, screen, R.id.list_url), this.host + "/page/list.html", "隐私-收集清单");
        assertPage(opened(host, screen, R.id.third_url), this.host + "/page/third.html", "隐私-三方共享");

        // The update check answers later, so the current latest dialog is kept and the test waits
        // for a different one, which must be a DownloadDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.ll_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        // This click comes last, which leaves CancelPrivacyDialog as the latest dialog for the
        // caller.
        screen.findViewById(R.id.ll_cancel_secret_privacy).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CancelPrivacyDialog);
    }

    /** Home as the splash opens it after the agreement; waits until the guest login is stored. */
    private HomeActivity home() {
        // Stored before Home is built, so Home starts as it would after the agreement was
        // accepted.
        PreferenceConfig.setKeyValue("is_agreement", 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // Home's start-up stores a guest uid; tests that read it or open screens depending on it
        // rely on this wait.
        waitFor(() -> !TextUtils.isEmpty(PreferenceConfig.getKeyValue("uid_of_login", String.class)));
        return home;
    }

    private static View mine(HomeActivity home) {
        // Selects the Mine tab; idle() runs the pending fragment work before tab() looks the
        // fragment up.
        home.findViewById(R.id.mcb_find).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tab(home, R.id.mcb_find);
    }

    private static View tab(HomeActivity home, int tabId) {
        // Home keeps each tab's fragment under "fragment_cache_" plus the ID of the tab's button.
        return home.getSupportFragmentManager().findFragmentByTag("fragment_cache_" + tabId).getView();
    }

    private static Intent opened(Activity host, View screen, int entry) {
        screen.findViewById(entry).performClick();
        // getNextStartedActivity removes the Intent it returns, so a later call sees only later
        // starts.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue("entry opened nothing", intent != null);
        return intent;
    }

    private static ContainerActivity open(Activity host, View screen, int entry) {
        Intent intent = opened(host, screen, entry);
        // Building the ContainerActivity from the Intent brings up the fragment chosen by its
        // extra, so its views can be found.
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** The page opens in Fhad_WebPageActivity under the title (when given) and loads the URL. */
    private static void page(Activity host, int link, String url, String title) {
        host.findViewById(link).performClick();
        assertPage(shadowOf(host).getNextStartedActivity(), url, title);
    }

    private static void assertPage(Intent intent, String url, String title) {
        assertEquals(Fhad_WebPageActivity.class.getName(), intent.getComponent().getClassName());
        Fhad_WebPageActivity page = Robolectric.buildActivity(Fhad_WebPageActivity.class, intent).setup().get();
        // A null title skips the title check and only the loaded URL is compared.
        assertTrue(title == null || texts(page.getWindow().getDecorView()).contains(title));
        WebView web = page.findViewById(com.thl.thl_advertlibrary.R.id.fhad_web_view);
        // Robolectric's WebView shadow records the last URL passed to it; it must equal the
        // expected page.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ClearingEndsTheRun activityManager() {
        // Shadow.extract returns the shadow installed by @Config, so the cast to
        // ClearingEndsTheRun holds.
        return Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Unchecked, so it passes out of the click listener and performClick to assertThrows.
     */
    static class DataCleared extends RuntimeException {
    }

    /**
     * The host's part. Robolectric's ShadowActivityManager records the request to clear the app's
     * data (it deletes nothing) and answers true; the code then calls System.exit(0), which would end
     * the test run. This shadow records the same request and stops the call there.
     */
    @Implements(ActivityManager.class)
    public static class ClearingEndsTheRun extends ShadowActivityManager {
        @Implementation
        protected boolean clearApplicationUserData() {
            // super records the request, so isApplicationUserDataCleared turns true before the
            // throw stops the caller.
            super.clearApplicationUserData();
            throw new DataCleared();
        }
    }
}
