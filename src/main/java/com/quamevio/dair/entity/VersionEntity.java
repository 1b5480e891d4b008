/*
 * Holds the update check reply, which has no success helper, so callers read code themselves. The
 * inner data says whether to update, where the new apk is and which version it is.
 */
package com.quamevio.dair.entity;

public class VersionEntity {

    public String code;
    public String msg;
    public ResDataBean res_data;

    public static class ResDataBean {
        //0正常 1更新
        public String is_update;
        //版本状态
        public String status;
        //版本类型，和app端的type相匹配，如果不匹配，忽略
        public String type;
        //新apk的下载地址
        public String url;
        //新版本的版本号
        public String version;
        public String version_id;
        //版本备注
        public String version_remark;
    }
}
