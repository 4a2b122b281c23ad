/*
 * Holds one app-wide setting as a public, non-final static string.
 */
package com.thl.framework;

public class ConstantConfig {

    // 友盟 AppKey
    public static String UMengAppKey = "000000000000000000000000";
}
