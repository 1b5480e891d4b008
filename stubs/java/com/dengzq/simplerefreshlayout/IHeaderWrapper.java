// Stand-in for the header wrapper type of the SimpleRefreshLayout library
// (com.dengzq.simplerefreshlayout), which no registry here serves. Written from the app's callers.
package com.dengzq.simplerefreshlayout;

import android.view.View;

/**
 * The view shown above the content while it is pulled down and while it refreshes. The layout
 * tells it which stage the pull is in.
 */
public interface IHeaderWrapper {

    /**
     * The view the layout places above its content.
     */
    View getHeaderView();

    /**
     * Being pulled down, not yet far enough to refresh.
     */
    void pullDown();

    /**
     * Pulled far enough: letting go starts a refresh.
     */
    void pullDownReleasable();

    /**
     * Let go far enough: refreshing until SimpleRefreshLayout.onRefreshComplete.
     */
    void pullDownRelease();
}
