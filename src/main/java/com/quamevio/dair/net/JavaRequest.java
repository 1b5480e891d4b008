/*
 * Retrofit interface for login and registration, account changes and WeChat payment. GET calls
 * send query parameters, while POST and PUT calls send the given map as the JSON body through the
 * Gson converter. Replies come back as BaseEntity, with res_data typed wherever the reply carries
 * data. HttpManager.getBaseUrl sends every class other than AirRequest to its second host, so
 * these paths resolve against that host.
 */
package com.quamevio.dair.net;

import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.CheckPayEntity;
import com.quamevio.dair.entity.LoginEntity;
import com.quamevio.dair.entity.WxBillEntity;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Methods typed as raw BaseEntity leave res_data without a declared type, so Gson fills it with a
 * generic structure rather than an entity class.
 */
public interface JavaRequest {

    /*******
     * -----------------登录注册模块------------------
     ********/
    //获取验证码
    @GET("code/get")
    Observable<BaseEntity> getCode(@Query("type") String type, @Query("phone") String phone, @Query("area_code") String area_code);

    //验证验证码
    @POST("code/verify")
    Observable<BaseEntity<Map<String, String>>> verifyCode(@Body Map<String, String> map);

    //手机号注册
    @POST("register/phone")
    Observable<BaseEntity<LoginEntity>> registerPhone(@Body Map<String, String> map);

    //第三方登录
    @POST("login/third")
    Observable<BaseEntity<LoginEntity>> loginByThirdPlatform(@Body Map<String, String> map);

    //手机号登录
    @POST("login/phone")
    Observable<BaseEntity<LoginEntity>> loginByPhone(@Body Map<String, String> map);

    //绑定第三方登录
    @POST("user/third/bind")
    Observable<BaseEntity> bindThirdPlatform(@Body Map<String, String> map);

    //更改密码
    @PUT("user/password")
    Observable<BaseEntity<LoginEntity>> setPassword(@Body Map<String, String> map);

    //更改绑定手机
    @PUT("user/phone")
    Observable<BaseEntity<LoginEntity>> changeNewPhone(@Body Map<String, String> map);


    //获取微信支付单号
    @POST("pay/bill/make")
    Observable<BaseEntity<WxBillEntity>> getWxPayBill(@Body Map<String, String> map);


    //查询支付结果
    @GET("pay/bill/query")
    Observable<BaseEntity<CheckPayEntity>> checkWxPayBill(@Query("pre_pay_no") String pre_pay_no);
}
