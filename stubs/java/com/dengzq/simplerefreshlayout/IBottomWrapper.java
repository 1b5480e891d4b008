// Stand-in for the bottom wrapper type of the SimpleRefreshLayout library
// (com.dengzq.simplerefreshlayout), which no registry here serves. Written from the app's callers.
package com.dengzq.simplerefreshlayout;

import android.view.View;

/**
 * The view shown below the content, in place of the footer, when the content is pulled up at its
 * end after SimpleRefreshLayout.showNoMore(true): there is nothing more to load.
 */
public interface IBottomWrapper {

    /**
     * The view the layout places below its content.
     */
    View getBottomView();
}
