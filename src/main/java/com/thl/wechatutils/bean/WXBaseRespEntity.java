package com.thl.wechatutils.bean;

/**
 * The login answer (SendAuth.Resp) read back through Gson: the code to trade for a token.
 */
public class WXBaseRespEntity {
    /**
     * Only code is read, and any other field of the answer is ignored.
     */
    private String code;

    public String getCode() {
        return code;
    }
}
