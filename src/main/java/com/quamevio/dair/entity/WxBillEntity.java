/*
 * Fields of a WeChat pre-payment order: timestamp, nonce, sign type, prepay id and signature.
 */
package com.quamevio.dair.entity;

public class WxBillEntity {

    //时间
    public String timeStamp;
    //随机数
    public String nonceStr;
    //微信加密类型
    public String signType;
    //预支付id
    public String prepayId;
    //微信加密串
    public String paySign;
}
