/*
 * Serializable holder for a single show flag.
 */
package com.quamevio.dair.entity;

import java.io.Serializable;

public class RecycleBean implements Serializable{
    public boolean isShow;
}
