/*
 * Formats the current time in two fixed patterns, building a new SimpleDateFormat on each call so
 * that no formatter instance is shared between threads.
 */
package com.ralvania.file.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 文件名用的时间，如 20240101120000
     */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    /**
     * 显示和排序用的时间，如 2024-01-01 12:00:00
     */
    public static String getNowDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
