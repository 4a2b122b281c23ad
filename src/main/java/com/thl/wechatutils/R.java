package com.thl.wechatutils;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int WxAppId = 2131820546;

        public static final int WxAppSecret = 2131820547;

        private string() {
        }
    }

}
