/*
 * Finds and creates the app's storage folders. getBaseDir picks a folder named rootName on mounted
 * external storage, or a private app folder otherwise, and getDir makes named subfolders under it
 * for downloads and zip and unzip records. The camera folder is resolved separately under
 * DCIM/Camera. init must run before any call that reaches appContext, and every getter returns
 * null when a folder cannot be created.
 */
package com.thl.zipframe.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppFileConfig {

    public static String rootName = "fanghenet";
    /**
     * Set by init. getCacheFile always uses it, and getCameraFolder and getBaseDir use it when
     * external storage is not mounted.
     */
    private static Context appContext;

    private AppFileConfig(){
    }

    public static void init(Context appContexts){
        appContext = appContexts;
    }

    public static File getCacheFile(){
        return appContext.getCacheDir();
    }

    /**
     * 返回 DCIM/Camera 摄像头存储的目录
     */
    public static File getCameraFolder(){
        File file ;
        if(existsSdcard()){
            String fileName = Environment.getExternalStorageDirectory()+"/DCIM/Camera";
            file = new File(fileName);
        }else{
            file = appContext.getFilesDir();
        }
        if(!file.exists()){
            if(!file.mkdirs()){
                return null;
            }
        }
        return file;
    }


    /**
     * 返回DOWNLOAD 文件下载的存储地址
     */
    public static File getDownloadFile(){
        return getDir("download");
    }




    /**
     * 压缩记录存储的地址
     */
    public static File getZipFolder(){
        return getDir("zipRecord");
    }

    public static File getUnZipFolder(){
        return getDir("unZipRecord");
    }



    /**
     * With storage mounted, getDir("download") yields <external root>/fanghenet/download. It
     * returns null if either the base folder or the subfolder cannot be created.
     */
    public static File getDir(String name){
        File file = getBaseDir();
        if(file == null){
            return null;
        }
        File dirFile = new File(file.getAbsolutePath()+ File.separator+name);
        if(!dirFile.exists()){
            if(!dirFile.mkdirs()){
                return null;
            }
        }
        return dirFile;
    }


    public static File getBaseDir(){
        File file;
        if(existsSdcard()){
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+rootName);
        }else{
            // Context.getDir creates this folder itself if it is missing, so the exists check
            // below normally passes.
            file = appContext.getDir(rootName, Context.MODE_PRIVATE);
        }
        if(!file.exists()){
            if(!file.mkdirs()){
                return null;
            }
        }
        return file;
    }



    /**
     * Only the MEDIA_MOUNTED state counts as present, so a read-only mount falls back to private
     * storage.
     */
    private static Boolean existsSdcard()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }




}
