/*
 * Holds app-wide settings as public static strings: debug and release hosts, web page addresses, a
 * test account and code, and help contacts.
 */
package com.thl.zipframe.config;

/**
 * App 的一些设置
 */

public class AppConfig {

    /************************** URL配置 ********************************/

    public static String GENERALHOST_DEBUG;  //debug测试版

    public static String GENERALHOST_RELEASE;



    public static String url_question;          //常见问题

    public static String url_third;          //第三方SDK使用清单

    public static String url_list;           //权限清单说明

    public static String url_agreement;      //用户协议

    public static String url_private;        //隐私政策



    /**
     * Like every field here it has no initializer, so it reads null until some code assigns it.
     */
    public static String test_acount;       //测试的帐号


    public static String test_code;           //测试验证码


    /**************************** 帮助 ***********************************/
    public static String contact_email;  //联系邮箱
    public static String contact_mobile; //联系电话
    public static String contact_qq;   //qq号

}
