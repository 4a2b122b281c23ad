/*
 * One category's drama list, parsed by Gson. The field names must match the JSON keys, so renaming
 * any of them breaks parsing.
 */
package com.ralvania.file.bean;

import java.util.List;

/**
 * 一个分类下的影视列表
 */
public class KoreanDramaBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int F_Id;
        private String F_Title;
        private String pic;

        public int getF_Id() {
            return F_Id;
        }

        public String getF_Title() {
            return F_Title;
        }

        public String getPic() {
            return pic;
        }
    }
}
