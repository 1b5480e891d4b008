/*
 * Reports which row of which bottom list dialog was tapped.
 */
package com.quamevio.dair.callBack;

/**
 * Item clicks in the bottom list dialog; reqId names the list that was clicked.
 */
public interface OnBottomListCallback {
    void itemClick(int reqId, int position);
}
