/*
 * Read-only holder for the support QQ number, email address and question image link, named as in
 * the reply.
 */
package com.thl.zipframe.bean.vip;

/**
 * 客服联系方式（/api/contact）
 */
public class ServiceModel {

    private String qq;
    private String email;
    private String ques_img;

    public String getQq() {
        return qq;
    }

    public String getEmail() {
        return email;
    }

    public String getQues_img() {
        return ques_img;
    }
}
