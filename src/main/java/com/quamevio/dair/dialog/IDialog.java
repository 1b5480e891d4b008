/*
 * Declares the dialog calls the app uses and hands out one shared DialogImpl through getInstance.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;

import com.quamevio.dair.callBack.OnBottomListCallback;
import com.quamevio.dair.callBack.OnProgressCallback;

import java.util.List;

public abstract class IDialog {

    /**
     * Negative like YES, so these codes cannot clash with list positions, which start at zero.
     */
    public static final int CANCEL = -2;

    public static final int YES = -1;

    private static IDialog dialog;

    /**
     * Lazy and unsynchronized: the first caller creates the instance. It must be called on a
     * thread with a Looper, such as the main thread, because DialogImpl's Handler needs one.
     */
    public static IDialog getInstance() {
        if (dialog == null) {
            dialog = new DialogImpl();
        }

        return dialog;
    }


    /**
     * 显示对话对话框
     */
    public abstract Dialog showMessageDialog(Context context, String title, CharSequence message,
                                             DialogCallBack dialogCallBack);


    /**
     * Uses the layout's own button labels; the left button reports CANCEL and the right one YES.
     */
    public abstract Dialog showChooseDialog(Context context, String title, String message,
                                            DialogCallBack dialogCallBack);


    /**
     * button0Text labels the left (CANCEL) button and button1Text the right (YES) one; null keeps
     * the layout label.
     */
    public abstract Dialog showChooseDialog(Context context, String title, CharSequence message,
                                            String button0Text, String button1Text, DialogCallBack dialogCallBack);

    /**
     * 弹出列表菜单
     */
    public abstract Dialog showItemDialog(Context context, String title, List<String> data,
                                          DialogCallBack dialogCallBack);

    /**
     * 显示进度条
     */
    public abstract Dialog showProgressDialog(Context context, String msg);

    /**
     * 显示顶部弹出对话框
     *
     * @param msg     弹出内容
     * @return 返回弹出对话框dialog
     */
    public abstract Dialog showTopDialog(Context context, int iconRes, String msg);

    /**
     * 显示亮度调节对话框
     *
     * @param callback 返回底层回调接口
     * @return 返回亮度调节弹出对话框dialog
     */
    public abstract Dialog showBrightness(Context context, OnProgressCallback callback);


    /**
     * 显示底部列表对话框
     *
     * @return 返回底部列表弹出对话框dialog
     */
    public abstract Dialog showBottomListDialog(Context context, OnBottomListCallback callback);

    /**
     * 显示底部支付对话框
     *
     * @return 返回底部支付弹出对话框dialog
     */
    public abstract Dialog showPayDialog(Context context,String album_id);

}
