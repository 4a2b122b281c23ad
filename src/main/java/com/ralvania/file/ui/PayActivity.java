/*
 * Shows the user's membership status, lets them pick a plan and a payment channel, and then pays.
 * Plans are fetched from the server into a radio list, and checking a row stores its VipConfig in
 * vipConfig; choosing WeChat or Alipay sets payType. Pressing pay while logged in requests an
 * order with both values and hands it to the chosen channel's helper. On success it re-reads the
 * user profile from the base-info endpoint, stores it as the logged-in user and posts a
 * LoginEvent. initData redraws the header from the global user and is rerun after login events and
 * after payment.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.dialog.PaySuccessDialog;
import com.ralvania.file.dialog.TestDialog;
import com.ralvania.file.holder.PayDataHolder;
import com.thl.alipay.AlipayHelper;
import com.thl.alipay.OnAliPayListener;
import com.thl.framework.event.LoginEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerRadioAdapter;
import com.thl.wechatutils.WXchatListener;
import com.thl.wechatutils.WechatHelper;
import com.thl.wechatutils.bean.WxPayInfo;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.bean.vip.VipConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseAppActivity {
    /**
     * Parses vip expiry strings in initData; text that does not match this pattern raises
     * ParseException and skips the lifetime check.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TextView tv_vip_time;
    ImageView iv_vip;
    ImageView iv_user_head;
    TextView tv_user_name;
    RecyclerView recycler_view;

    RecyclerRadioAdapter adapter;

    ImageView mIvWx;
    ImageView mIvAlipay;
    /**
     * Tap counter for the test-vip row; it starts at 1, so the fifth tap opens the dialog.
     */
    private int star = 1;
    /**
     * Selected channel, always one of TYPE_ALI_PAY or TYPE_WECHAT_PAY; it is sent with the order
     * and picks the payment helper.
     */
    String payType;
    /**
     * Plan to pay for; it starts as the "key_common" extra and is replaced whenever a list row is
     * checked.
     */
    VipConfig vipConfig;

    public static void openActivity(Context mContext) {
        Intent openActIntent = new Intent(mContext, PayActivity.class);
        mContext.startActivity(openActIntent);
    }

    @Override
    protected void initParams(Intent intent) {
        vipConfig = (VipConfig) intent.getSerializableExtra("key_common");
    }

    @Override
    public void onEvent(LoginEvent event) {
        super.onEvent(event);
        initData();
    }

    @Override
    public void initData() {
        if (ZipApplication.mContext.mUser != null) {
            // Status 2 is treated as an active membership and shows its expiry date; any other
            // status shows the not-a-member text and hides the vip icon.
            if (ZipApplication.mContext.mUser.getStatus() == 2) {
                tv_vip_time.setText("会员到期时间:" + ZipApplication.mContext.mUser.getVip_expire_date());
                iv_vip.setVisibility(View.VISIBLE);
                try {
                    Date date = format.parse(ZipApplication.mContext.mUser.getVip_expire_date());
                    // Date.getYear counts from 1900, so adding 1900 gives the calendar year; an
                    // expiry more than 50 years past the current year, e.g. 80 years ahead, is
                    // shown as lifetime membership instead of a date.
                    int year = date.getYear() + 1900 - Calendar.getInstance().get(Calendar.YEAR);
                    if (year > 50) {
                        tv_vip_time.setText("你已是终身会员");
                    }
                } catch (ParseException e) {
                    // An unparsable expiry leaves the plain expiry text in place.
                    e.printStackTrace();
                }

            } else {
                tv_vip_time.setText("您暂未开通会员");
                iv_vip.setVisibility(View.GONE);
            }
        }

        if (ZipApplication.mContext.isLogin()) {
            // Loads the user's avatar cropped to a circle, falling back to the default icon if
            // loading fails.
            Glide.with(iv_user_head).load(ZipApplication.mContext.mUser.getAvatar())
                    .apply(new RequestOptions().error(R.mipmap.icon_touxiang).circleCrop())
                    .into(iv_user_head);
            tv_user_name.setText(ZipApplication.mContext.mUser.getNickname());
        } else {
            Glide.with(iv_user_head).load(R.mipmap.icon_touxiang).apply(new RequestOptions().circleCrop()).into(iv_user_head);
            // Without a login, a stored uid equal to the one written by the test dialog shows a
            // test-account label and clears the vip line.
            String tempuid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
            if (!TextUtils.isEmpty(tempuid) && tempuid.equals("187545")) {
                tv_user_name.setText("测试账号已登录");
                tv_vip_time.setText("");
                iv_vip.setVisibility(View.GONE);
            } else {
                tv_user_name.setText("点击登录");
            }
        }
    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this).setStatusBarTransparent().setTextBlack(true);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        tv_vip_time = findViewById(R.id.tv_vip_time);
        iv_vip = findViewById(R.id.iv_vip);
        iv_user_head = findViewById(R.id.iv_user_head);
        tv_user_name = findViewById(R.id.tv_user_name);
        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new RecyclerRadioAdapter(this);
        recycler_view.setAdapter(adapter);
        mIvWx = findViewById(R.id.iv_wx);
        mIvWx.setOnClickListener(this);
        mIvAlipay = findViewById(R.id.iv_alipay);
        mIvAlipay.setOnClickListener(this);
        findViewById(R.id.tv_pay).setOnClickListener(this);
        findViewById(R.id.ll_login).setOnClickListener(this);
        // WeChat is the selected channel until the user taps another.
        payType = TYPE_WECHAT_PAY;
        showPayView();

        // Repeated taps open the test account dialog
        findViewById(R.id.ll_test_vip).setOnClickListener(view -> {
            // Taps 1 to 4 raise star from 1 to 5; the fifth and every later tap finds star at 5
            // and opens the dialog.
            if (star < 5) {
                star++;
            } else if (star == 5) {
                new TestDialog(this, new TestDialog.CommonListener() {
                    @Override
                    public void doSure() {
                        // Confirming stores a fixed uid and token as the login, then checkToken
                        // checks them against the server and logs in with the result.
                        PreferenceConfig.setKeyValue("uid_of_login", "187545");
                        PreferenceConfig.setKeyValue("token_of_login", "YOUR_TEST_TOKEN");
                        checkToken();
                    }
                }).show();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(view -> {
            finish();
        });

        // The plan list loads last, after the adapter is attached, so a successful response has a
        // list to fill.
        getConfigInfo();
    }

    public void getConfigInfo() {
        HttpVipMethodUtils.getConfig(new BaseCallBack<BaseVipModel<List<VipConfig>>>() {
            @Override
            public void success(BaseVipModel<List<VipConfig>> doubleBaseVipModel) {
                // A null or empty plan list is routed to onFailed, which toasts and closes the
                // screen since nothing can be bought.
                if (doubleBaseVipModel.getData() != null&&doubleBaseVipModel.getData().size()>0){
                    List<RecyclerDataHolder> datas = new ArrayList<>();
                    for (VipConfig vipConfig : doubleBaseVipModel.getData()) {
                        PayDataHolder recyclerDataHolder = new PayDataHolder(vipConfig);
                        recyclerDataHolder.setItemCallBack(new RecycleItemCallBack<VipConfig>() {
                            @Override
                            public void onItemClick(int position, VipConfig vipConfig, int id) {
                                adapter.selectPosition(position);
                            }

                            @Override
                            public void onItemCheck(int position, VipConfig vipConfig, boolean isChecked) {
                                // Checking a row makes its plan the one doPay will order.
                                PayActivity.this.vipConfig=vipConfig;
                            }
                        });
                        datas.add(recyclerDataHolder);
                    }
                    adapter.setDataHolders(datas);
                    // Preselects the first plan in the list.
                    adapter.selectPosition(0);
                } else {
                    onFailed(new Exception("支付参数获取失败"));
                }
            }

            @Override
            public void onFailed(Exception e) {
                PayActivity.this.showToast(e.getMessage(), Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_pay;
    }

    public static final String TYPE_ALI_PAY = "ali";
    public static final String TYPE_WECHAT_PAY = "wx";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_wx: {
                payType = TYPE_WECHAT_PAY;
                showPayView();
                break;
            }
            case R.id.iv_alipay: {
                payType = TYPE_ALI_PAY;
                showPayView();
            }
            break;
            case R.id.tv_pay: {
                // Paying requires a login; otherwise the login screen opens and no order is made.
                if (!ZipApplication.mContext.isLogin())
                    startActivity(new Intent(PayActivity.this, LoginActivity.class));
                else {
                    doPay();
                }
                break;
            }
            case R.id.ll_login: {
                if (!ZipApplication.mContext.isLogin())
                    startActivity(new Intent(PayActivity.this, LoginActivity.class));
                break;
            }
        }
    }

    private void showPayView() {
        // Swaps the selected and unselected icons between the two channel buttons to match
        // payType.
        if (payType == TYPE_ALI_PAY) {
            mIvAlipay.setImageResource(R.mipmap.icon_select_status);
            mIvWx.setImageResource(R.mipmap.icon_select);
        } else if (payType == TYPE_WECHAT_PAY) {
            mIvWx.setImageResource(R.mipmap.icon_select_status);
            mIvAlipay.setImageResource(R.mipmap.icon_select);
        }
    }

    private void doPay() {
        // Creates a server order for the chosen plan and channel; the response data is
        // round-tripped through Gson into a JSONObject so its fields can be read by name.
        HttpVipMethodUtils.payOrder(vipConfig.getConfig_id(), payType, 0, new BaseCallBack<BaseVipModel<Object>>() {
            @Override
            public void success(BaseVipModel<Object> orderModelBaseVipModel) {
                try {
                    String orderStr = new Gson().toJson(orderModelBaseVipModel.getData());
                    JSONObject object = new JSONObject(orderStr);
                    // The results are discarded, but getString throws JSONException when order_id
                    // or trade_no is missing, which lands in the catch and stops before any
                    // payment starts.
                    object.getString("order_id");
                    object.getString("trade_no");
                    OnPayResultListener payResultListener = new OnPayResultListener() {
                        @Override
                        public void onFailed(Exception e) {
                            Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onSuccess(String type, String trade_no) {
                            // After a channel reports success, the profile is fetched again so the
                            // new vip status is known.
                            String url = HttpVipMethodUtils.GENERAL_HOST + "/api/baseInfo";
                            PostFormBuilder builder = OkHttpUtils.post().url(url);
                            HttpVipMethodUtils.addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
                                @Override
                                public void success(BaseVipModel<UserVipModel> userVipModelBaseVipModel) {
                                    String tempuid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
                                    UserVipModel user = userVipModelBaseVipModel.getData();
                                    // The returned user gets the uid stored at login, then becomes
                                    // the app's logged-in user.
                                    user.setUser_id(tempuid);
                                    FrameApplication.mContext.setLoginIn(user);
                                    EventBus.getDefault().post(new LoginEvent(true));
                                    initData();
                                    // If the app still reports no login, a success dialog is shown
                                    // and the screen stays open; otherwise it toasts and closes.
                                    if (!ZipApplication.mContext.isLogin()) {
                                        new PaySuccessDialog(PayActivity.this).show();
                                    } else {
                                        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                        PayActivity.this.finish();
                                    }
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    super.onFailed(e);
                                }
                            });
                        }
                    };

                    // WeChat receives the whole order object; any other type reads the order's
                    // link field for Alipay, which throws JSONException if that field is absent.
                    if (TextUtils.equals(payType, TYPE_WECHAT_PAY)) {
                        PayActivity.this.doPay_weixin(object, payResultListener);
                    } else {
                        String link = object.getString("link");
                        PayActivity.this.doPay_Ali(link, payResultListener);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Exception e) {
                super.onFailed(e);
            }
        });
    }

    /**
     * Starts Alipay with the order link and adapts its callbacks to OnPayResultListener, passing
     * an empty trade number on success.
     */
    private void doPay_Ali(String link, OnPayResultListener payResultListener) {
        AlipayHelper alipayHelper = new AlipayHelper(this, new OnAliPayListener() {
            @Override
            public void paySuccess() {
                payResultListener.onSuccess(TYPE_ALI_PAY, "");
            }

            @Override
            public void payFailure(Exception e) {
                payResultListener.onFailed(e);
            }
        });
        alipayHelper.startAliPay(link);
    }

    /**
     * Maps the order JSON onto WxPayInfo by field name and starts WeChat pay, forwarding the
     * transaction id on success.
     */
    private void doPay_weixin(JSONObject object, OnPayResultListener payResultListener) throws JSONException {
        WxPayInfo wxPayInfo = new Gson().fromJson(object.toString(), WxPayInfo.class);
        WechatHelper.toWechatPay(getFragmentManager(), wxPayInfo, new WXchatListener() {
            @Override
            public void onFailed(Exception e) {
                payResultListener.onFailed(e);
            }

            @Override
            public void onSuccess(String transaction_id) {
                payResultListener.onSuccess(TYPE_WECHAT_PAY, transaction_id);
            }
        });
    }

    /**
     * Shared result callback for both channels, so doPay writes its success handling once.
     */
    public interface OnPayResultListener {
        void onFailed(Exception e);

        void onSuccess(String type, String trade_no);
    }

    /**
     * Called from the test dialog: it fetches the profile for the stored token, logs in with the
     * stored uid, posts LoginEvent, shows a membership toast and closes the screen; failures go to
     * the base callback's onFailed.
     */
    final void checkToken() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/baseInfo";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        HttpVipMethodUtils.addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> userVipModelBaseVipModel) {
                String tempuid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
                UserVipModel user = userVipModelBaseVipModel.getData();
                user.setUser_id(tempuid);
                FrameApplication.mContext.setLoginIn(user);
                EventBus.getDefault().post(new LoginEvent(true));
                Toast.makeText(PayActivity.this, "你已是会员", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailed(Exception e) {
                super.onFailed(e);
            }
        });
    }
}
