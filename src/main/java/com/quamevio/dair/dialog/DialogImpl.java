/*
 * Builds and shows each kind of app dialog and turns its button or item events into DialogCallBack
 * codes: YES, CANCEL or a list position. Every method shows the dialog it builds and returns it,
 * so the caller can dismiss it later. Top dialogs close themselves: each one is sent to the
 * Handler in a delayed message that carries that dialog and dismisses it after SHOW_TIME.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.callBack.OnBottomListCallback;
import com.quamevio.dair.callBack.OnProgressCallback;
import com.quamevio.dair.utils.UIUtil;

import java.util.List;

public class DialogImpl extends IDialog {

    private TopDialog mTopDialog;

    @Override
    public Dialog showMessageDialog(Context context, String title, CharSequence msg,
                                    final DialogCallBack dialogCallBack) {
        MessageDialog dialog = new MessageDialog(context, msg, title);
        // Its one button closes it; the caller then hears YES.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialogCallBack != null) {
                    dialogCallBack.onClick(YES);
                }
            }
        });
        dialog.show();

        return dialog;
    }

    @Override
    public Dialog showChooseDialog(Context context, String title, String content, DialogCallBack dialogCallBack) {
        // Null button texts leave both labels as the layout defines them.
        return showChooseDialog(context, title, content, null, null, dialogCallBack);
    }

    @Override
    public Dialog showChooseDialog(Context context, String title, CharSequence content, String cancelMsg, String yesMsg,
                                   final DialogCallBack dialogCallBack) {
        ChooseDialog dialog = new ChooseDialog(context, content, title);
        // ChooseDialog dismisses before calling this, so the callback gets CANCEL from the left
        // button and YES from the right one after the dialog has closed.
        dialog.setLeftButton(cancelMsg, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogCallBack != null) {
                    dialogCallBack.onClick(CANCEL);
                }

            }
        });
        dialog.setRightButton(yesMsg, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogCallBack != null) {
                    dialogCallBack.onClick(YES);
                }
            }
        });

        dialog.show();

        return dialog;
    }

    @Override
    public Dialog showItemDialog(Context context, String title, List<String> data, final DialogCallBack dialogCallBack) {
        final MenuDialog dialog = new MenuDialog(context, data, title);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked position is passed as is; it is zero or more, so it never equals YES
                // or CANCEL.
                dialog.dismiss();
                if (dialogCallBack != null) {
                    dialogCallBack.onClick(position);
                }
            }
        });
        dialog.show();

        return dialog;
    }

    @Override
    public Dialog showProgressDialog(Context context, String title) {
        Dialog progressDialog = new Dialog(context, R.style.translucentDialog);
        progressDialog.setContentView(R.layout.dialog_progress);

        TextView msg = progressDialog.findViewById(R.id.tv_progress);
        msg.setText(title);

        // The box side is the smaller of width/2.5 and height/2.5: on a 1080x1920 screen w is 432
        // and h is 768, so the minimum size becomes 432 by 432.
        DisplayMetrics display = UIUtil.getDisplayMetrics(context);
        int w = (int) (display.widthPixels / 2.5);
        int h = (int) (display.heightPixels / 2.5);
        int length = w < h ? w : h;
        View container = progressDialog.findViewById(R.id.ll_container);
        container.setMinimumHeight(length);
        container.setMinimumWidth(length);

        // The back key closes it; otherwise it stays until the returned dialog is dismissed.
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public Dialog showTopDialog(Context context, int iconRes, String msg) {
        // Only the latest top dialog is tracked. Each delayed dismiss closes the dialog it was
        // sent for.
        mTopDialog = new TopDialog(context, msg, iconRes);
        mTopDialog.setCanceledOnTouchOutside(true);
        mTopDialog.setCancelable(true);
        if(!mTopDialog.isShowing()){
            mTopDialog.show();
        }
        // The dismiss is queued only if the dialog is actually showing after show().
        if(mTopDialog.isShowing()){
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISMISS, mTopDialog),SHOW_TIME);
        }
        return mTopDialog;
    }

    @Override
    public Dialog showBrightness(Context context, OnProgressCallback callback) {
        BrightnessDialog dialog = new BrightnessDialog(context, callback);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    @Override
    public Dialog showBottomListDialog(Context context, OnBottomListCallback callback) {
        // A new dialog is built on each call, so isShowing is false here and show always runs.
        BottomListDialog dialog= new BottomListDialog(context, callback);
        if(!dialog.isShowing()){
            dialog.show();
        }
        return dialog;
    }

    @Override
    public Dialog showPayDialog(Context context,String album_id) {
        // The album id is passed on to the bill request that the dialog makes when WeChat pay is
        // tapped.
        PayWayChooseDialog dialog = new PayWayChooseDialog(context,album_id);
        dialog.show();
        return dialog;
    }

    //消息
    private final int MSG_DISMISS = 10000;
    /**
     * Delay in milliseconds before a top dialog is closed.
     */
    private final int SHOW_TIME = 1500;
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * DialogImpl. That thread must have a Looper, such as the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DISMISS:
                    Dialog topDialog = (Dialog) msg.obj;
                    // A dialog the user has already closed is skipped, so it is not dismissed
                    // twice.
                    if (topDialog != null && topDialog.isShowing()) {
                        topDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
