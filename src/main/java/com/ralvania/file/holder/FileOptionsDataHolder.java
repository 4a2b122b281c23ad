/*
 * Same file row as FilesDataHolder, except that showOptions returns true, so iv_options is shown
 * and clickable.
 */
package com.ralvania.file.holder;

import com.thl.zipframe.bean.FileBean;

/**
 * 带更多按钮（iv_options）的文件行
 */
public class FileOptionsDataHolder extends FilesDataHolder {

    public FileOptionsDataHolder(FileBean data, boolean editing) {
        super(data, editing);
    }

    @Override
    protected boolean showOptions() {
        return true;
    }
}
