/*
 * Category parsed by Gson; its cate_id is the value getKoreanDramas takes.
 */
package com.ralvania.file.bean;

/**
 * 影视分类
 */
public class CateBean {
    private int cate_id;
    private String name;

    public int getCate_id() {
        return cate_id;
    }

    public String getName() {
        return name;
    }
}
