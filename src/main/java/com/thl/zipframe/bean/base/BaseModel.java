/*
 * Generic reply wrapper. isSuccess looks at code alone, so a reply with code 200 counts as success
 * even when data is null.
 */
package com.thl.zipframe.bean.base;

/**
 * 接口返回：{"code":200,"info":"...","data":...}
 */
public class BaseModel<T> {

    private int code;
    private String info;
    private T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public String getInfo() {
        return info;
    }

    public T getData() {
        return data;
    }
}
