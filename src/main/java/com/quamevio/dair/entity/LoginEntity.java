/*
 * Fields filled from a login or registration reply: access token, linked third-party ids and
 * profile data.
 */
package com.quamevio.dair.entity;

public class LoginEntity {

    public String access_token;
    public String open_id;
    public String qq_id;
    public String nick_name;
    public String phone_number;
    public String avatar_address;
    public String user_id;
}
