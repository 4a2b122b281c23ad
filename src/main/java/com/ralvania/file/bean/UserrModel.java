/*
 * Login result parsed by Gson, carrying the user id and token as strings.
 */
package com.ralvania.file.bean;

/**
 * /api/login 的结果
 */
public class UserrModel {
    private String user_id;
    private String token;

    public String getUser_id() {
        return user_id;
    }

    public String getToken() {
        return token;
    }
}
