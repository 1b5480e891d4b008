/*
 * Reports a dialog choice as an int: a list position, or IDialog's YES or CANCEL.
 */
package com.quamevio.dair.dialog;

public interface DialogCallBack {
    void onClick(int index);
}
