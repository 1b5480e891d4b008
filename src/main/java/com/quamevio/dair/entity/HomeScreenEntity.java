/*
 * Holds the home section strip, where each entry has a scene id, a name and an icon. Code "0"
 * means success and "401" an expired login.
 */
package com.quamevio.dair.entity;

import java.util.List;

//首页飞天排排站（上方列表）
public class HomeScreenEntity {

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

        public String scene_id;
        public String name;
        public String ico;

        /**
         * Local click flag, false unless the JSON sets it.
         */
        public boolean hasClick = false;
    }
}
