package com.quamevio.dair.view.banner;

import android.content.Context;
import android.view.View;

/**
 * Pairs view creation with binding one item of type T at its position.
 */
public interface MZViewHolder<T> {
    /**
     * 创建 View 如果你喜欢用 xml ,那么这里就把 xml 转换成 view 即可
     * @param context
     * @return 返回根布局
     */

    View createView(Context context);

    /**
     * 绑定数据，当数据发生改变时
     * @param context
     * @param position
     * @param data
     */
    void onBind(Context context, int position, T data);
}
