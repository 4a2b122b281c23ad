/*
 * Gathers shared string constants naming login type, uid and token, the agreement flag, the
 * ad-video limit and count, and a use counter.
 */
package com.thl.zipframe.config;

public class  Constant {

    public static final String KEY_COMMON = "key_common";

    public static final String KEY_OBJECT_ID = "key_object_id";

    public static final String KEY_BUNDLE = "key_bundle";


    public static final String TYPE_OF_LOGIN = "type_of_login";

    public static final String UID_OF_LOGIN = "uid_of_login";

    /**
     * Same text as PreferenceConfig.TOKEN_OF_LOGIN, so both constants name the same entry.
     */
    public static final String TOKEN_OF_LOGIN = "token_of_login";

    public static final String IS_AGREEMENT = "is_agreement";               //是否已经同意协议

    public static final String ADVIDEO_LIMIT = "advideo_limit";  //广告上限

    public static final String ADVIDEO_COUNT = "advideo_count";  //广告已经观看次数

    public static final String NUMBER_OF_USE = "number_of_use";             //使用次数

    public static final String NO_AGREEMENT  = "no_agreement";


}
