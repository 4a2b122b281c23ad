/*
 * Base OkHttp callback that parses the reply with Gson into the subclass's type argument, then
 * routes it to success or onFailed. The constructor reads that type from the generic superclass,
 * so subclasses must name a concrete type. A reply counts as success only if it is a
 * Fhad_BaseModel with code 200. Other codes fail with the server's info, and network errors also
 * go to onFailed.
 */
package com.thl.thl_advertlibrary.network.bean;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Subclasses are created with a concrete type argument (usually anonymous), which Gson parses
 * the reply into.
 */
public abstract class Fhad_BaseCallBack<T> extends Callback<T> {
    private final Type mType;

    public Fhad_BaseCallBack() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof Class) {
            // A raw subclass has no type argument to read, so it is refused here.
            throw new RuntimeException("Missing type parameter.");
        }
        mType = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }

    public abstract void success(T data);

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        return new Gson().fromJson(response.body().string(), mType);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        onFailed(e);
    }

    @Override
    public void onResponse(T data, int id) {
        if (data instanceof Fhad_BaseModel) {
            Fhad_BaseModel model = (Fhad_BaseModel) data;
            if (model.isSuccess()) {
                success(data);
            } else {
                onFailed(new Exception(model.getInfo()));
            }
        } else {
            onFailed(new Exception("类型错误"));
        }
    }

    public void onFailed(Exception e) {
        Log.d("Fhad_BaseCallBack", "onFailed:" + e.getMessage());
    }
}
