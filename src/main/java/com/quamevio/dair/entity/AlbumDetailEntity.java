/*
 * Holds an album detail response: a result code, a message, and one album whose track list is a
 * list of MusicListBean. isSuccess treats code "0" as success and isLoginTimeOut treats "401" as
 * an expired login. The album and track constructors let local download records be wrapped in the
 * same shape as a server reply, with the free and paid flags preset to "1".
 */
package com.quamevio.dair.entity;

import com.quamevio.dair.dao.DownInfo;

import java.io.Serializable;
import java.util.List;

public class AlbumDetailEntity implements Serializable {

    public String code;
    //请求结果
    public String msg;
    //结果集
    public ResDataBean res_data;

    /**
     * Builds the response around local data only; code stays null, so both isSuccess and
     * isLoginTimeOut return false for such an object.
     */
    public AlbumDetailEntity(ResDataBean res_data) {
        this.res_data = res_data;
    }

    public boolean isSuccess() {
        return "0".equals(code);
    }

    public boolean isLoginTimeOut(){
        return "401".equals(code);
    }

    public static class MusicListBean implements Serializable {

        //音频ID
        public String music_id;
        //是否试听
        public String audition;
        //名称
        public String name;
        //歌手
        public String singer;
        //时长
        public String duration;
        //封面url
        public String music_thumb;
        //作品播放链接
        public String url;
        public String fsize;

        public MusicListBean() {
        }

        /**
         * Copies a download record into a track entry and sets audition to "1"; music_id and
         * duration stay null because DownInfo supplies nothing for them.
         */
        public MusicListBean(DownInfo downInfo) {
            audition = "1";
            name = downInfo.getMusic_name();
            url = downInfo.getMusic_url();
            fsize = downInfo.getFsize();
            music_thumb = downInfo.getMusic_thumb();
            singer = downInfo.getSinger();
        }
    }

    public static class ResDataBean implements Serializable {

        //作品ID
        public String album_id;
        //封面
        public String thumb;
        public String remark;
        //专辑类型
        public String atomize;
        //是否免费作品 1:可以播放  0:需要付费
        public String is_free = "1";

        public String time;
        //开光加持作品：1开光加持，0无
        public String lighting;
        //价格
        public String price;
        //是否付费 1:已付费 0:未付费
        public String is_pay = "1";
        //是否收藏，0：没收藏、1：是收藏
        public String is_collect;
        //专辑名称
        public String name="我的下载";

        public List<MusicListBean> music_list;

        public ResDataBean(List<MusicListBean> music_list) {
            this.music_list = music_list;
        }
    }
}
