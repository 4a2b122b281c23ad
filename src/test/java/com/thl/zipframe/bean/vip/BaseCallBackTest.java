/*
 * Feeds hand-built OkHttp responses through BaseCallBack's parseNetworkResponse and onResponse to
 * check how replies are routed. In the vip wrapper, code 200 goes to success; any other code goes
 * to onFailed, with the msg field as the exception message. The plain BaseModel wrapper takes its
 * message from info instead, and a type that is neither wrapper fails with a fixed type-error
 * message. Errors passed to onError reach onFailed with the original exception message.
 */
package com.thl.zipframe.bean.vip;

import static org.junit.Assert.assertEquals;

import com.thl.zipframe.bean.base.BaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class BaseCallBackTest {
    /**
     * Used only to build responses and a call object; creating the call does not send it.
     */
    private static final Request REQUEST = new Request.Builder().url("http://127.0.0.1/api/contact").build();
    /**
     * Both tests log here in callback order, so each assertion also checks the sequence.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void vipRepliesGoToSuccessOrToFailedWithTheServerMessage() throws Exception {
        BaseCallBack<BaseVipModel<ServiceModel>> callBack = new BaseCallBack<BaseVipModel<ServiceModel>>() {
            @Override
            public void success(BaseVipModel<ServiceModel> data) {
                results.add("qq " + data.getData().getQq());
            }

            @Override
            public void onFailed(Exception e) {
                results.add("failed " + e.getMessage());
            }
        };

        // Code 200 with an empty msg is a success; data is parsed as ServiceModel, which gives "qq
        // 10001".
        deliver(callBack, "{\"code\":200,\"msg\":\"\",\"data\":{\"qq\":\"10001\",\"email\":\"a@b.c\"}}");
        // A non-200 code with null data fails, and the msg text becomes the exception message.
        deliver(callBack, "{\"code\":0,\"msg\":\"token已失效\",\"data\":null}");
        // The call only fills the method signature; the IOException message reaches onFailed
        // unchanged.
        callBack.onError(new OkHttpClient().newCall(REQUEST), new IOException("timeout"), 0);

        assertEquals(List.of("qq 10001", "failed token已失效", "failed timeout"), results);
    }

    @Test
    public void plainRepliesUseInfoAndOtherTypesFail() throws Exception {
        BaseCallBack<BaseModel<Object>> callBack = new BaseCallBack<BaseModel<Object>>() {
            @Override
            public void success(BaseModel<Object> data) {
                results.add("ok");
            }

            @Override
            public void onFailed(Exception e) {
                results.add("failed " + e.getMessage());
            }
        };
        BaseCallBack<String> stringCallBack = new BaseCallBack<String>() {
            @Override
            public void success(String data) {
                results.add("string " + data);
            }

            @Override
            public void onFailed(Exception e) {
                results.add("failed " + e.getMessage());
            }
        };

        // Code 200 with an empty data object still counts as a success.
        deliver(callBack, "{\"code\":200,\"info\":\"\",\"data\":{}}");
        // With no data field and code 500, the info text becomes the failure message.
        deliver(callBack, "{\"code\":500,\"info\":\"内容为空\"}");
        // A bare JSON string is neither wrapper type, so it fails with the fixed type-error
        // message instead of reaching success.
        deliver(stringCallBack, "\"text\"");

        assertEquals(List.of("ok", "failed 内容为空", "failed 类型错误"), results);
    }

    /**
     * Wraps the JSON in an HTTP 200 response, so only the JSON code field decides the outcome,
     * then parses it and delivers it on the test thread.
     */
    private <T> void deliver(BaseCallBack<T> callBack, String json) throws Exception {
        Response response = new Response.Builder()
                .request(REQUEST)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json))
                .build();
        callBack.onResponse(callBack.parseNetworkResponse(response, 0), 0);
    }
}
