// Stand-in for the footer wrapper type of the SimpleRefreshLayout library
// (com.dengzq.simplerefreshlayout), which no registry here serves. Written from the app's callers.
package com.dengzq.simplerefreshlayout;

import android.view.View;

/**
 * The view shown below the content while it is pulled up at its end and while more is loading.
 * The layout tells it which stage the pull is in.
 */
public interface IFooterWrapper {

    /**
     * The view the layout places below its content.
     */
    View getFooterView();

    /**
     * Being pulled up, not yet far enough to load more.
     */
    void pullUp();

    /**
     * Pulled far enough: letting go starts loading more.
     */
    void pullUpReleasable();

    /**
     * Let go far enough: loading until SimpleRefreshLayout.onLoadMoreComplete.
     */
    void pullUpRelease();
}
