/*
 * Shows the details of one media resource (title, director, cast, rating, cover and summary) and
 * lets the user mark it as collected in the local LitePal database. initData picks the source. A
 * non-zero int id in the intent starts a network fetch. Otherwise a serialized InfoBean passed in
 * the intent is shown directly, and with neither the screen closes. Both paths store the bean in
 * data and call setResDate, which also sets the collected state by looking the title up in the
 * database. The collect button then saves or deletes that same bean, and an advert from
 * InterBannerAdvertHelper is loaded into rl_content.
 */
package com.ralvania.file.ui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ralvania.file.R;
import com.ralvania.file.api.RetrofitManagerJava;
import com.ralvania.file.app.BaseActivity;
import com.ralvania.file.retrofit.http.bean.BaseEntity;
import com.thl.thl_advertlibrary.helper.InterBannerAdvertHelper;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.zipframe.bean.InfoBean;

import java.util.ArrayList;
import java.util.Random;

import org.litepal.LitePal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResourceDetailsActivity extends BaseActivity {
    /**
     * Intent extra key for the int resource id; any non-zero value makes initData fetch the
     * resource over the network.
     */
    public static String ResourceId = "resource_id";
    /**
     * Intent extra key for a Serializable InfoBean, read only when no non-zero id was passed.
     */
    public static String ResourceDate = "resource_date";
    private TextView detailsName;
    private ImageView resImg,resCollect;
    private TextView resTitle;
    private TextView resDirect;
    private TextView resActor;
    private TextView resBarSize;
    private RatingBar resBar;
    private TextView resIntroduction;
    private TextView love_text;

    /**
     * Whether the shown resource is collected; set from the database in setResDate and flipped by
     * each tap on resCollect.
     */
    private boolean isCollect=false;
    private RelativeLayout rl_content;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_resource_details;
    }

    @Override
    protected void initView() {
        detailsName = findViewById(R.id.details_name);
        resImg = findViewById(R.id.res_img);
        resTitle = findViewById(R.id.res_title);
        resDirect = findViewById(R.id.res_direct);
        resActor = findViewById(R.id.res_actor);
        resBar = findViewById(R.id.res_bar);
        resBarSize = findViewById(R.id.res_bar_size);
        resCollect = findViewById(R.id.res_collect);
        resIntroduction = findViewById(R.id.res_introduction);
        rl_content = findViewById(R.id.rl_content);
        love_text = findViewById(R.id.love_text);

        TextView much_peo = findViewById(R.id.much_peo);
        // Shows a random count from 500 to 1000. nextInt(501) gives 0 to 500, and the integer sum
        // is formed before the string join, so a draw of 123 displays "623人".
        much_peo.setText(new Random().nextInt(501)+500+"人");
    }

    /**
     * The resource on screen, set by either load path. It stays null while the network request is
     * pending, so the collect button ignores taps until then.
     */
    private InfoBean data;
    @Override
    protected void initData() {


        // 0 is the default when the extra is absent, so an id of 0 is never fetched and falls
        // through to the serialized bean.
        int resourceId = getIntent().getIntExtra(ResourceId, 0);
        InfoBean resourceDate = (InfoBean) getIntent().getSerializableExtra(ResourceDate);
        if (resourceId != 0) {
            new RetrofitManagerJava().getApi().getInfo(resourceId).enqueue(new Callback<BaseEntity<InfoBean>>() {
                @Override
                public void onResponse(Call<BaseEntity<InfoBean>> call, Response<BaseEntity<InfoBean>> response) {
                    // A non-success HTTP status or a null data field leaves the views unfilled and
                    // data null; Retrofit sends only transport and conversion errors to onFailure.
                    if (response.isSuccessful()) {
                        if (response.body().getData() != null) {
                            Log.e("xxx", "onNext: " + response.body().getData());
                            data = response.body().getData();
                            // This callback runs when the request completes, which may be after
                            // the user has left the screen; setResDate checks for that.
                            setResDate(data);

                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseEntity<InfoBean>> call, Throwable t) {
                    Log.e("xxx", "onError: " + "获取资源失败");
                }
            });


        } else {
            if (resourceDate != null) {
                data = resourceDate;

                setResDate(resourceDate);
            } else {
                // With neither an id nor a bean there is nothing to show, so the screen reports an
                // error and closes.
                Toast.makeText(mContext, "数据展示错误", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        initAdData();
    }

    private void initAdData() {
        // Uses the first advert configured for this location key; the helper calls initSuccess
        // with the ad view once it is ready.
        InterBannerAdvertHelper helper = new InterBannerAdvertHelper(mContext, AdvertUtils.searchFirstAdvertByLocation("neirong6"));
        helper.setListener(new InterBannerAdvertHelper.OnIntercrionAdvertListener() {
            @Override
            public void initSuccess(View view) {
                // The ready ad view is placed inside rl_content, the same container passed to
                // initAdvert below.
                helper.showAdvert(rl_content,view);
            }

            @Override
            public void advertClick() {

            }
            @Override
            public void advertDismiss() { }
        });
        helper.initAdvert(rl_content);
    }

    public void setResDate(InfoBean resourceDate) {

        // Skips every view update once the activity is finishing or destroyed, because this method
        // is also reached from the asynchronous network callback.
        if (!isFinishing()&&!isDestroyed()) {
            //影页标题
            detailsName.setText(resourceDate.getF_Title());
            //影页标题
            resTitle.setText(resourceDate.getF_Title());
            //导演
            String driector=resourceDate.getDirectedBy();
            // A director value containing "???" is replaced by a fixed string written into the
            // bean itself, so the replacement is also what gets saved if the item is collected.
            if (driector!=null&&driector.contains("???")){
                resourceDate.setDirectedBy("李宥妍");
            }
            resDirect.setText("导演：" + resourceDate.getDirectedBy());
            //演员
            String actors=resourceDate.getStarring();
            // Same substitution for the cast list, also written into the bean.
            if (actors!=null&&actors.contains("???")){
                resourceDate.setStarring("李洗蕴、姜有锡、崔灿怡、高禹真、杨瑞贤");
            }
            resActor.setText("演员：" + resourceDate.getStarring());
            //评分
            resBar.setRating((float) resourceDate.getAverage() / 2);
            // The star bar above gets half the average, and the float cast keeps the half: an
            // average of 7 gives 3.5 stars, while this text shows the raw "7分".
            resBarSize.setText(resourceDate.getAverage() + "分");
            //封面
            Glide.with(mContext).load(resourceDate.getPic()).error(R.mipmap.image_piandan).apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(resImg);
            //简介
            resIntroduction.setText(resourceDate.getSummary());

            // Collected means at least one saved row has the same title; matching uses the title
            // alone, not an id.
            isCollect = changeInfoBeanState(resourceDate.getF_Title()).size() > 0;
            // Icon and label must agree with isCollect; the collect click repeats the same two
            // updates after flipping it.
            resCollect.setImageDrawable(isCollect ? mContext.getResources().getDrawable(R.mipmap.icon_like_status) : mContext.getResources().getDrawable(R.mipmap.icon_like));
            love_text.setText(isCollect?"已收藏":"未收藏");
        }
    }

    @Override
    protected void initEvent() {
        findViewById(R.id.details_back).setOnClickListener(v -> finish());
        detailsName.setOnClickListener(v -> Toast.makeText(mContext, "" + detailsName.getText().toString(), Toast.LENGTH_SHORT).show());
        resTitle.setOnClickListener(v -> Toast.makeText(mContext, "" + resTitle.getText().toString(), Toast.LENGTH_SHORT).show());
        resActor.setOnClickListener(v -> Toast.makeText(mContext, "" + resActor.getText().toString(), Toast.LENGTH_SHORT).show());
        resCollect.setOnClickListener(v -> {
            // data is null until a load path has run, so taps before then change nothing.
            if (data == null) {
                return;
            }

            // The local state and UI flip first, and the database is then changed to match.
            isCollect = !isCollect;
            resCollect.setImageDrawable(isCollect ? mContext.getResources().getDrawable(R.mipmap.icon_like_status) : mContext.getResources().getDrawable(R.mipmap.icon_like));
            love_text.setText(isCollect?"已收藏":"未收藏");
            if (isCollect) {
                // Collecting stores the current bean, including any "???" substitutions made in
                // setResDate.
                data.save();
            } else {
                // Removes every saved row with this title, not just one, matching the title-based
                // lookup used for the initial state. delete() also clears data's saved id, so
                // collecting again inserts a new row instead of updating the deleted one.
                data.delete();
                LitePal.deleteAll(InfoBean.class, "F_Title = ?", data.getF_Title());
            }
        });

    }

    /**
     * Returns every saved InfoBean whose F_Title equals the given title; an empty list means not
     * collected. The same query runs twice, the first time only to build the log line.
     */
    private static ArrayList<InfoBean> changeInfoBeanState(String F_Title) {
        Log.e("xxx", "changeInfoBeanState: " + LitePal.where("F_Title = ?", F_Title).find(InfoBean.class)+"@@@"+F_Title);
        ArrayList<InfoBean> search = (ArrayList<InfoBean>) LitePal.where("F_Title = ?", F_Title).find(InfoBean.class);
        return search;
    }

    @Override
    protected boolean isBlackStatusBarTextView() {
        return true;
    }

}
