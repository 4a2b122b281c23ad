/*
 * Response envelope; only the generic data has a getter, while code and msg stay private.
 */
package com.ralvania.file.retrofit.http.bean;

/**
 * {"code":200,"msg":"","data":...}
 */
public class BaseEntity<T> {
    private int code;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }
}
