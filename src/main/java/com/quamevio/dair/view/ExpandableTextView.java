/*
 * Switches on click between a three-line cap and no cap. expanded is the only state; it starts
 * false and decides which way the next tap goes.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text shown collapsed to COLLAPSED_LINES lines, ending in an ellipsis when longer. A tap expands
 * it to the full text; with showCollapse set, a further tap collapses it again, otherwise it stays
 * expanded.
 */
public class ExpandableTextView extends TextView {

    private static final int COLLAPSED_LINES = 3;

    /**
     * Whether an expanded text can be collapsed again by a tap.
     */
    public boolean showCollapse;

    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text of three lines or fewer looks the same either way, but a tap still flips
                // expanded.
                if (!expanded) {
                    expanded = true;
                    // With the cap at Integer.MAX_VALUE no line is cut, so the ellipsis
                    // disappears.
                    setMaxLines(Integer.MAX_VALUE);
                } else if (showCollapse) {
                    expanded = false;
                    setMaxLines(COLLAPSED_LINES);
                }
            }
        });
    }
}
