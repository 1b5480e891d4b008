/*
 * Holds the banner list response, where each entry has an image, a jump target and a type code.
 * The helpers read the outer code: "0" means success and "401" an expired login.
 */
package com.quamevio.dair.entity;

import java.util.List;

public class BannerEntity {

    //错误码
    public String code;
    //描述信息
    public String msg;
    //数据集
    public List<ResDataBean> res_data;

    public boolean isSuccess() {
        return "0".equals(code);
    }

    public boolean isLoginTimeOut(){
        return "401".equals(code);
    }

    public static class ResDataBean {

        //图片地址
        public String thumb;
        //跳转地址
        public String url;
        //类型: 0文章、1微信公众号文章、2、声音作品
        public String type;
        public String album_id;
        public String title;
    }
}
