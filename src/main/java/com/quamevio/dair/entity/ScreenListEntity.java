/*
 * Holds the full section list. Each entry has a name, icons, platform images, an Android video
 * frame, a colour and an iOS asset version; success means code "0".
 */
package com.quamevio.dair.entity;

import java.io.Serializable;
import java.util.List;

//所有飞天排排站
public class ScreenListEntity implements Serializable {

    public String code;
    public String msg;

    public List<ResDataBean> res_data;

    public boolean isSuccess() {
        return "0".equals(code);
    }

    public static class ResDataBean {
        public String scene_id;
        public String name;
        public String ico;
        public String thumb_android;
        public String thumb_ios;
        //安卓视频帧
        public String thumb_vframe_android;
        public String click_ico;
        public String color;
        //ios素材版本
        public String thumb_ios_version;
        /**
         * Local click flag, false unless the JSON sets it.
         */
        public boolean hasClick = false;
    }
}
