/*
 * Path and file helpers built on java.io.File. They split names and suffixes, pick a free name in
 * a folder, copy files and folders recursively, and check a file's MD5. The two name-splitting
 * methods treat the text after the last dot as the suffix only when that dot is not the first
 * character, and getNewFilePath builds on both. copyFile creates missing parent folders.
 * checkFileMd5 feeds the file through the digest in 8 KB blocks.
 */
package com.thl.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtil {

    /**
     * 文件名（含后缀）
     */
    public static String getFileNameWithSuffix(String path) {
        return new File(path).getName();
    }

    /**
     * 后缀（不含点），没有后缀时为 ""；以点开头的文件名（.nomedia）没有后缀
     */
    public static String getFileSuffix(String path) {
        String name = getFileNameWithSuffix(path);
        int index = name.lastIndexOf('.');
        // For archive.tar.gz the last dot gives gz. A name with no dot gives index -1, and so no
        // suffix.
        return index > 0 ? name.substring(index + 1) : "";
    }

    /**
     * 文件名（不含后缀）
     */
    public static String getFileNameWithOutSuffix(String path) {
        String name = getFileNameWithSuffix(path);
        int index = name.lastIndexOf('.');
        // archive.tar.gz gives archive.tar; .nomedia and names without a dot come back whole.
        return index > 0 ? name.substring(0, index) : name;
    }

    /**
     * src 放到 folder 中的路径；同名已存在时依次取 name(1).suffix、name(2).suffix ...
     */
    public static String getNewFilePath(String src, File folder) {
        String name = getFileNameWithOutSuffix(src);
        String suffix = getFileSuffix(src);
        // The dot is added only when a suffix exists, so a suffix-less README becomes README(1)
        // rather than README(1). with a trailing dot.
        String dot = suffix.isEmpty() ? "" : "." + suffix;
        File target = new File(folder, name + dot);
        // Counts up from 1 until a name is free: with photo.jpg and photo(1).jpg present,
        // photo(2).jpg is returned.
        for (int i = 1; target.exists(); i++) {
            target = new File(folder, name + "(" + i + ")" + dot);
        }
        return target.getAbsolutePath();
    }

    /**
     * 复制文件，文件夹连同其内容一起复制
     */
    public static void copyFile(String src, String dst) throws IOException {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (!srcFile.exists()) {
            throw new IOException("文件不存在：" + src);
        }
        if (srcFile.isDirectory()) {
            // 先列出内容再建目标文件夹，复制到自身的子文件夹时不会无限递归
            File[] children = srcFile.listFiles();
            // An existing folder at dst is reused and the copy merges into it; if a missing folder
            // can't be created, the copy aborts.
            if (!dstFile.exists() && !dstFile.mkdirs()) {
                throw new IOException("无法创建文件夹：" + dst);
            }
            // listFiles gives null when the folder can't be read; only the empty target folder is
            // created then.
            if (children != null) {
                for (File child : children) {
                    copyFile(child.getAbsolutePath(), new File(dstFile, child.getName()).getAbsolutePath());
                }
            }
            return;
        }
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建文件夹：" + parent);
        }
        // An existing file at dst is overwritten, because FileOutputStream truncates it on
        // opening.
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * 文件的 MD5 与 md5 是否一致（不区分大小写）
     */
    public static boolean checkFileMd5(String path, String md5) {
        // A null or empty expected value counts as a mismatch without opening the file.
        if (md5 == null || md5.isEmpty()) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two zero-padded lowercase hex digits, so the 16-byte digest
                // gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
