package com.thl.thl_advertlibrary.retrofit;

public class FhAd_BaseEntity<T> {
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
