/*
 * Generic response envelope whose res_data type is chosen per endpoint; only code "0" counts as
 * success.
 */
package com.quamevio.dair.entity;

public class BaseEntity<T> {

    //请求码
    public String code;
    //请求结果
    public String msg;
    //数据结果集
    public T res_data;

    public boolean isSuccess() {
        return "0".equals(code);
    }
}
