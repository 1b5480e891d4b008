package com.quamevio.dair.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

//排排站表
@Entity
public class ScreenEntity {
    @Id
    private Long _id;
    private String scene_id;
    private String name;
    private String ico;
    private String thumb_android;
    private String color;
    private String thumb_air_version;
    private String thumb_pro_version;
    private String orderby;


    public String getOrderby() {
        return this.orderby;
    }
    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
    public String getThumb_pro_version() {
        return this.thumb_pro_version;
    }

    public void setThumb_pro_version(String thumb_pro_version) {
        this.thumb_pro_version = thumb_pro_version;
    }



    public String getThumb_air_version() {
        return this.thumb_air_version;
    }

    public void setThumb_air_version(String thumb_air_version) {
        this.thumb_air_version = thumb_air_version;
    }



    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }


    public String getThumb_android() {
        return this.thumb_android;
    }

    public void setThumb_android(String thumb_android) {
        this.thumb_android = thumb_android;
    }


    public String getIco() {
        return this.ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getScene_id() {
        return this.scene_id;
    }

    public void setScene_id(String scene_id) {
        this.scene_id = scene_id;
    }

    public Long get_id() {
        return this._id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
    @Generated(hash = 1537913453)
    public ScreenEntity(Long _id, String scene_id, String name, String ico,
            String thumb_android, String color, String thumb_air_version,
            String thumb_pro_version, String orderby) {
        this._id = _id;
        this.scene_id = scene_id;
        this.name = name;
        this.ico = ico;
        this.thumb_android = thumb_android;
        this.color = color;
        this.thumb_air_version = thumb_air_version;
        this.thumb_pro_version = thumb_pro_version;
        this.orderby = orderby;
    }
    @Generated(hash = 1297034128)
    public ScreenEntity() {
    }

}
