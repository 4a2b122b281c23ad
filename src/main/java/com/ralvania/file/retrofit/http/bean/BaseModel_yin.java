/*
 * Same envelope shape with info in place of msg; only data has a getter.
 */
package com.ralvania.file.retrofit.http.bean;

/**
 * {"code":200,"info":"","data":...}
 */
public class BaseModel_yin<T> {
    private int code;
    private String info;
    private T data;

    public T getData() {
        return data;
    }
}
