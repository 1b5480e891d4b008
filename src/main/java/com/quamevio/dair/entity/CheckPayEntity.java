/*
 * Payment query result; unlike the other responses, its code is read as an int and the state is
 * kept as text.
 */
package com.quamevio.dair.entity;

public class CheckPayEntity {

    public int code;
    public String state;


}
