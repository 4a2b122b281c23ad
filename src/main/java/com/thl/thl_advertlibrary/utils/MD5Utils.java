/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex. When the input
 * is empty, out of range, or cannot be digested, it returns a message string in place of the hash.
 */
package com.thl.thl_advertlibrary.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    public static String calculateMD5(String input) {
        if (input == null || input.isEmpty()) {
            return "错误：输入不能为空";
        }
        // The bounds are inclusive: lengths 10 and 100 pass, while 9 and 101 return the message.
        if (input.length() < 10 || input.length() > 100) {
            return "错误：输入长度需在10-100之间";
        }

        try {
            // 将字符串转为UTF-8字节数组
            byte[] bytes = input.getBytes("UTF-8");

            // 获取MD5摘要实例并计算结果
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);

            // 将字节数组转为32位十六进制字符串
            StringBuilder hexString = new StringBuilder(32);
            for (byte b : digest) {
                // A byte of -1 formats as "ff" and 0x05 as "05", so the 16 digest bytes give 32
                // characters.
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "MD5生成失败: " + e.getMessage();
        }
    }

}
