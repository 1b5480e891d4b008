/*
 * String keys and values shared by the login screens: intent extra names and the CODE_TYPE values
 * that select each verification flow.
 */
package com.quamevio.dair.ui.login;

public interface LoginConstants {
    String INTENT_TYPE = "intent_type";
    String CODE_TYPE = "code_type";

    //修改手机号
    String OLD_PHONE = "change_old";
    String NEW_PHONE = "change_new";

    String REGISTER = "reg";
    String FORGOT = "common"; //忘记密码

    String BIND_QQ = "bind_qq";
    String BIND_WX = "bind_wexin";

    String AREA_CODE = "area_code";
}
