/*
 * Same shape as BaseModel but with the message under msg. Any code other than 200 is a failure,
 * including an unset code of 0.
 */
package com.thl.zipframe.bean.vip;

/**
 * 会员接口返回：{"code":200,"msg":"...","data":...}
 */
public class BaseVipModel<T> {

    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
