/*
 * Opens the gallery picker from either an Activity or an androidx Fragment, whichever the
 * constructor received. When the fragment is set it starts the picker, so the result reaches that
 * fragment's own onActivityResult. photo is a plain field that the caller sets and reads; nothing
 * in this class fills it from the picker result.
 */
package com.thl.zipframe.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * 从相册选图，结果在 Activity / Fragment 的 onActivityResult 中返回（requestCode 为 REQUEST_DICM）
 */
public class PhotoHelper {
    public static final int REQUEST_DICM = 0x1001;

    private Activity activity;
    private Fragment fragment;
    private Uri photo;

    public PhotoHelper(Activity activity) {
        this.activity = activity;
    }

    public PhotoHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 当前照片地址，界面重建时由 onSaveInstanceState 保存
     */
    public Uri getPhoto() {
        return photo;
    }

    public void setPhoto(Uri photo) {
        this.photo = photo;
    }

    /**
     * 打开相册
     */
    public void showDICM() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_DICM);
        } else {
            // Reached only for the Activity constructor, since fragment is null there.
            activity.startActivityForResult(intent, REQUEST_DICM);
        }
    }
}
