package com.thl.thl_advertlibrary.config;

import android.content.Context;

import com.thl.thl_advertlibrary.network.bean.FreeTimeModel;
import com.thl.thl_advertlibrary.utils.Fhad_SPUtils;

/**
 * Process-wide advert settings in static fields, set at start-up and read by the request code.
 */
public class AdvertConfig {
    //应用名，隐私弹窗和穿山甲配置使用
    public static String appName;
    //广告服务器地址，应用启动时写入
    public static String GENERAL_HOST_BUSS;
    //设备OAID
    public static String mDeviceOid;
    //随请求上报的 F_ErrCode
    public static String differTime = "";
    //服务器下发的广告配置
    public static FreeTimeModel freeTimeModel;
    //广告免费时间（毫秒）
    public static long advertFreeTime;

    /**
     * 拿到OAID后保存，请求拦截器从这里读取
     */
    public static void initParam(Context context, String oaid) {
        // An empty id, not null, tells the interceptor that the lookup has answered.
        mDeviceOid = oaid == null ? "" : oaid;
        // Also kept in preferences under YM_DEVICE_OID.
        Fhad_SPUtils.put(context.getApplicationContext(), Fhad_SPUtils.YM_DEVICE_OID, mDeviceOid);
    }
}
