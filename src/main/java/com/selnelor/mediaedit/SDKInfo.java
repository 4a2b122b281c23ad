/*
 * Holds the SDK's version number and version name as static fields.
 */
package com.selnelor.mediaedit;

public class SDKInfo {

    // SDK版本号
    public static int versionCode = 370;
    // SDK版本名称
    public static String versionName = "3.7.0";
}
