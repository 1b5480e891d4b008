/*
 * Collected-albums response with a code, a message and a list of albums, where success means code
 * "0".
 */
package com.quamevio.dair.entity;

import java.util.List;

//收藏专辑
public class CollectionEntity {

    public String code;
    public String msg;
    public List<ResDataBean> res_data;

    public boolean isSuccess() {
        return "0".equals(code);
    }

    /**
     * Each entry starts with isCollect true from its field initializer, so it shows as collected
     * until it is changed locally.
     */
    public static class ResDataBean {
        //专辑ID
        public String album_id;
        //专辑名称
        public String name;
        //歌曲数量
        public String music_num;
        //是否收藏，默认为是
        public boolean isCollect = true;
    }
}
