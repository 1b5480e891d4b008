/*
 * The offsets are fixed at construction and applied alike to every item, whatever its position.
 */
package com.quamevio.dair.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item of a RecyclerView the same offsets in pixels, in the order left, top, right,
 * bottom: (0, 0, 0, 10 dp) leaves a 10 dp gap under each item.
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public MyItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Called for each item on every layout; the values are raw pixels, so any dp size must be
        // converted before it is passed to the constructor.
        outRect.set(left, top, right, bottom);
    }
}
