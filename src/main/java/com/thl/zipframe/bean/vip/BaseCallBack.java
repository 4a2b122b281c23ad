/*
 * Provides a generic OkHttpUtils callback that parses the response body with Gson into the
 * subclass's type argument. The constructor captures that type from the anonymous subclass.
 * parseNetworkResponse uses it to build the object, and onResponse then checks the success flag on
 * a BaseModel or BaseVipModel. A success goes to the subclass's success. A failed flag, an unknown
 * type or a transport error all go to onFailed, which by default only logs.
 */
package com.thl.zipframe.bean.vip;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.thl.zipframe.bean.base.BaseModel;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BaseCallBack<T> extends Callback<T> {
    public Type mType;

    public BaseCallBack() {
        // This must run in a subclass that states T, e.g. new BaseCallBack<BaseVipModel<Object>>()
        // { ... }. A raw subclass makes getSuperclassTypeParameter throw.
        mType = getSuperclassTypeParameter(getClass());
    }

    /**
     * 接口成功的回调方法
     *
     * @param data
     */
    public abstract void success(T data);

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        // Reads the whole body as one string. The body can be consumed only once, so nothing else
        // may read it afterwards.
        String json = response.body().string();
        Log.d("==========", "parseNetworkResponse:" + response.request().url());
        Gson gson = new Gson();
        // Gson uses the captured generic type, so nested arguments such as UserVipModel inside
        // BaseVipModel become typed objects, not maps.
        T data = gson.fromJson(json, mType);
        return data;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        Log.d("==========", "onError:" + call.request().url());
        onFailed(e);
    }

    @Override
    public void onResponse(T data, int id) {

        //先判断接口是否成功
        if (data instanceof BaseModel) {
            BaseModel model = (BaseModel) data;
            //判断是否成功
            if (model.isSuccess()) {
                success(data);
            } else {
                onFailed(new Exception(model.getInfo()));
            }
        } else if (data instanceof BaseVipModel) {
            BaseVipModel model = (BaseVipModel) data;
            //判断是否成功
            if (model.isSuccess()) {
                success(data);
            } else {
                onFailed(new Exception(model.getMsg()));
            }
        } else {
            // This branch is reached for any other type and also for null data, since instanceof
            // is false for null.
            onFailed(new Exception("类型错误"));
        }

    }

    /**
     * 失败
     *
     * @param e
     */
    public void onFailed(Exception e) {
        // Default failure handling only logs the message. Subclasses override this to react to
        // errors.
        Log.d("==========", "onFailed:" + e.getMessage());
    }

    static Type getSuperclassTypeParameter(Class<?> subclass) {
        // Reads the generic superclass of the concrete class, so only the direct parent's type
        // arguments count.
        Type superclass = subclass.getGenericSuperclass();
        // A plain Class here means the subclass extended BaseCallBack without a type argument, so
        // there is nothing to parse into.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Index 0 is T, the only type parameter. canonicalize turns it into Gson's own Type form
        // for fromJson.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }
}
