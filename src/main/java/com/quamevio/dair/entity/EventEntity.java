/*
 * Pairs a string key with any payload; receivers use the key to decide how to cast value.
 */
package com.quamevio.dair.entity;

import java.io.Serializable;

public class EventEntity implements Serializable{
    public String key;
    public Object value;

    public EventEntity(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
