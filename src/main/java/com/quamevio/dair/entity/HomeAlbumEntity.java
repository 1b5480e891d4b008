/*
 * Holds the album list for one home section: a code, a message, and albums with cover, price,
 * price text, name and remark. Code "0" means success and "401" an expired login.
 */
package com.quamevio.dair.entity;

import java.util.List;

public class HomeAlbumEntity {

    public String code;
    public String msg;
    public List<ResDataBean> res_data;

    public boolean isSuccess() {
        return "0".equals(code);
    }

    public boolean isLoginTimeOut() {
        return "401".equals(code);
    }

    public static class ResDataBean {

        //专辑ID
        public String album_id;
        //封面
        public String thumb;
        //价格
        public String price;
        //价格描述
        public String price_string;
        //专辑名称
        public String name;
        //描述
        public String remark;
    }
}
