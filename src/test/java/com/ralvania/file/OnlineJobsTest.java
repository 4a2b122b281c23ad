/*
 * Checks the online tab of HomeActivity and the title details and saved-titles screens against the
 * server returned by AppServer.start(), under Robolectric. Each test opens Home through
 * StartTest.home and polls with StartTest.waitFor until the server's replies have filled the
 * category tabs, the ViewPager pages and their RecyclerView grids. Assertions read the screen
 * through StartTest.texts and read saved titles as LitePal InfoBean rows. Screens are chained by
 * taking the Intent one screen started and building the next activity from it. The server object
 * is shared by every test class, so its state is reset before each test and its failing mode is
 * switched off after each test.
 */
package com.ralvania.file;

import static com.ralvania.file.StartTest.home;
import static com.ralvania.file.StartTest.texts;
import static com.ralvania.file.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvania.file.server.AppServer;
import com.ralvania.file.ui.CollectActivity;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.ui.PieceListActivity;
import com.ralvania.file.ui.ResourceDetailsActivity;
import com.ralvania.file.ui.fragment.TemplateTypeFragment;
import com.thl.zipframe.bean.InfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Job 19: the online tab (TwoFragment) shows the server's categories as tabs, each with its titles;
 * the 片单 button opens the saved titles. Job 20: a title's details, collect and un-collect.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    @Before
    public void server() {
        // Tests change this shared server with setCate and setFailing, so each test starts from
        // reset().
        AppServer.start().reset();
    }

    @After
    public void serverUp() {
        // Failing mode is switched off explicitly rather than left to the next reset(), because a
        // failing server would break later tests in any class that uses AppServer.start().
        AppServer.start().setFailing(false);
    }

    @Test
    public void categoriesBecomeTabsEachWithItsTitles() {
        HomeActivity home = openHome();
        View tabs = home.findViewById(R.id.two_top_layout);
        // The reply arrives asynchronously, so the test polls until four labels show; texts()
        // returns them in layout order, which must match the server's category order.
        waitFor(() -> texts(tabs).size() == 4);
        assertEquals(List.of("爱情", "悬疑", "喜剧", "家庭"), texts(tabs));

        ViewPager pager = home.findViewById(R.id.vp_main);
        // page() asks the pager's adapter for the fragment at an index, and grid() returns that
        // fragment's rcv_template list. Waiting on the last page's single row comes before the
        // other pages are read.
        waitFor(() -> grid(page(pager, 3)).getChildCount() == 1);
        assertEquals(List.of("春天的第三封信", "灯塔下的约定"), texts(grid(page(pager, 0))));
        assertEquals(List.of("雨夜钟楼", "第七号房间"), texts(grid(page(pager, 1))));
        assertEquals(List.of("外婆的缝纫机"), texts(grid(page(pager, 3))));

        // A tab tap moves the pager to that category
        ((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(2).performClick();
        // Runs the click's posted work so that the pager's new position can be read; tapping the
        // third tab must select item 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        // two_movie_list must start CollectActivity. Robolectric only records the Intent, so the
        // test builds the screen from it.
        home.findViewById(R.id.two_movie_list).performClick();
        Intent saved = shadowOf(home).getNextStartedActivity();
        assertEquals(CollectActivity.class.getName(), saved.getComponent().getClassName());
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, saved).setup().get();
        assertTrue(texts(collect.findViewById(R.id.date_tab)).contains("片单收藏"));
        // Nothing has been collected in this test, so the saved-titles fragment shows its empty
        // text.
        assertTrue(texts(pieceList(collect).getView()).contains("还没有收藏的片单"));
    }

    @Test
    public void serverFailureShowsTheErrorView() {
        // Failing mode is set before Home opens, so that Home's first category request is the one
        // that fails.
        AppServer.start().setFailing(true);
        HomeActivity home = openHome();
        TextView hint = home.findViewById(R.id.null_data_hint);
        // The failure shows both the hint text and a toast, and no tab labels are created.
        waitFor(() -> "数据加载失败!".equals(hint.getText().toString()));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(ShadowToast.showedToast("获取数据失败！"));
        assertEquals(0, texts(home.findViewById(R.id.two_top_layout)).size());
    }

    @Test
    public void moreCategoriesThanIconsAndAReplyWithoutData() {
        // Builds a JSON array of 15 objects; only the first gets no leading comma. For two ids the
        // result would be [{"cate_id":1,"name":"分类1"},{"cate_id":2,"name":"分类2"}].
        StringBuilder fifteen = new StringBuilder("[");
        for (int id = 1; id <= 15; id++) {
            fifteen.append(id == 1 ? "" : ",").append("{\"cate_id\":").append(id).append(",\"name\":\"分类").append(id).append("\"}");
        }
        AppServer.start().setCate(fifteen.append("]").toString());
        View tabs = openHome().findViewById(R.id.two_top_layout);
        // All 15 categories must become tabs, and the last label checks that the order holds to
        // the end.
        waitFor(() -> texts(tabs).size() == 15);
        assertEquals("分类15", texts(tabs).get(14));

        // The literal reply "null" must produce the no-data text, not the load-failure text used
        // by the failing test.
        AppServer.start().setCate("null");
        TextView hint = openHome().findViewById(R.id.null_data_hint);
        waitFor(() -> "暂无数据！".equals(hint.getText().toString()));
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void leavingBeforeTheCategoriesArriveIsQuiet() {
        // The server answers one request at a time, so holding it makes the reply come after the
        // screen is gone.
        synchronized (AppServer.start()) {
            Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class))
                    .setup().pause().stop().destroy();
        }
        // The screen is already destroyed, so the test keeps the main looper running for 2 s of
        // wall time to deliver the late reply. The test passes as long as nothing throws.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void detailsCollectUncollectAndCollectAgain() {
        HomeActivity home = openHome();
        ViewPager pager = home.findViewById(R.id.vp_main);
        // Page 1 holds two titles. Clicking its first row records the details Intent, which
        // details() checks and builds.
        waitFor(() -> grid(page(pager, 1)).getChildCount() == 2);
        grid(page(pager, 1)).getChildAt(0).performClick();
        ResourceDetailsActivity details = details(shadowOf(home).getNextStartedActivity());
        // Details arrive from the server after setup, so the test waits for the name before
        // reading the other fields.
        waitFor(() -> "雨夜钟楼".equals(text(details, R.id.details_name)));
        assertEquals("导演：邵明川", text(details, R.id.res_direct));
        assertEquals("演员：顾长风、叶青禾", text(details, R.id.res_actor));
        assertEquals("8.5分", text(details, R.id.res_bar_size));
        assertTrue(text(details, R.id.res_introduction).startsWith("一座停摆多年的钟楼"));
        assertEquals("未收藏", text(details, R.id.love_text));

        View collect = details.findViewById(R.id.res_collect);
        // Each click on res_collect updates the label and the InfoBean rows at once, with no wait.
        // Three clicks go saved, removed, saved.
        collect.performClick();
        assertEquals("已收藏", text(details, R.id.love_text));
        assertEquals(List.of("雨夜钟楼"), savedTitles());
        collect.performClick();
        assertEquals("未收藏", text(details, R.id.love_text));
        assertEquals(List.of(), savedTitles());
        collect.performClick();
        assertEquals(List.of("雨夜钟楼"), savedTitles());

        // The saved titles page lists it and opens it again, from the saved copy
        ActivityController<CollectActivity> collectScreen =
                Robolectric.buildActivity(CollectActivity.class, new Intent(home, CollectActivity.class)).setup();
        // texts(rows) gives the row's texts in layout order: the title twice, then the
        // introduction.
        RecyclerView rows = pieceList(collectScreen.get()).getView().findViewById(R.id.rcv_template);
        assertEquals(List.of("雨夜钟楼", "雨夜钟楼", "一座停摆多年的钟楼在雨夜突然敲响，小镇上的警察开始追查当年的旧案。"),
                texts(rows));
        // This Intent comes from the saved row, and the details screen must show the title as
        // collected.
        rows.getChildAt(0).performClick();
        ResourceDetailsActivity fromSaved = details(shadowOf(collectScreen.get()).getNextStartedActivity());
        assertEquals("雨夜钟楼", text(fromSaved, R.id.details_name));
        assertEquals("已收藏", text(fromSaved, R.id.love_text));
        fromSaved.findViewById(R.id.res_collect).performClick();
        assertEquals("未收藏", text(fromSaved, R.id.love_text));
        // Pausing and resuming the saved-titles screen must reread the list, so the un-collect
        // made on the details screen empties it.
        collectScreen.pause().resume();
        assertTrue(texts(pieceList(collectScreen.get()).getView()).contains("还没有收藏的片单"));
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** Home as the splash opens it; its first tab is the online one. */
    private static HomeActivity openHome() {
        // StartTest.home asserts that the Intent targets HomeActivity and then builds and sets up
        // the activity.
        return home(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private static Fragment page(ViewPager pager, int index) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static RecyclerView grid(Fragment page) {
        // Fails with an assertion if the adapter returns another fragment type, before its view is
        // searched.
        assertTrue(page instanceof TemplateTypeFragment);
        return page.getView().findViewById(R.id.rcv_template);
    }

    private static Fragment pieceList(CollectActivity collect) {
        // Searches the collect screen's fragments by type and returns the first match. If there is
        // none, it fails with an AssertionError.
        for (Fragment f : collect.getSupportFragmentManager().getFragments()) {
            if (f instanceof PieceListActivity) {
                return f;
            }
        }
        throw new AssertionError("no saved titles page");
    }

    private static ResourceDetailsActivity details(Intent intent) {
        // Asserts the target class first, so a click that opens the wrong screen fails here.
        assertEquals(ResourceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResourceDetailsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so an id that belongs to another view type throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> savedTitles() {
        // Titles of all saved InfoBean rows, in the order LitePal's findAll returns them.
        return LitePal.findAll(InfoBean.class).stream().map(InfoBean::getF_Title).collect(Collectors.toList());
    }
}
