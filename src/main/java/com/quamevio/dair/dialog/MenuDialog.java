/*
 * Shows a titled list of strings in a dialog. The list, title and item listener are stored before
 * show and wired up in onCreate, so the listener must be set first; a click passes the row
 * position to it. An empty title hides the title row, and a touch on the outer layout closes the
 * dialog only when setCanceledOnTouchOutside(true) was called.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamevio.dair.R;

import java.util.List;

public class MenuDialog extends Dialog {

    private List<String> mDataList;
    private LayoutInflater mLayoutInflater;
    private AdapterView.OnItemClickListener onItemClickListener;
    private String title;
    private boolean canceledOnTouchOutside;

    public MenuDialog(Context activity, List<String> menuList, String title) {
        super(activity, R.style.translucentDialog);
        // The list is kept by reference and read each time a row is drawn.
        mDataList = menuList;
        mLayoutInflater = LayoutInflater.from(activity);
        this.title = title;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_menu);

        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
            findViewById(R.id.dialog_title_line).setVisibility(View.GONE);
        }

        listView = findViewById(R.id.listview_dialog_menu);
        listView.setAdapter(new DialogMenuAdapter());
        // Read only here, so a listener set after the first show is never attached.
        listView.setOnItemClickListener(onItemClickListener);

        findViewById(R.id.linear_outside).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (canceledOnTouchOutside) {
                    dismiss();
                }
                // Returning false lets the view handle the touch as usual.
                return false;
            }
        });
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }


    /**
     * getItem and getItemId return null and 0, so listeners must use the position to find the
     * string in mDataList.
     */
    private class DialogMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call without reusing convertView. With a null parent,
            // the layout params set on the item layout's root are dropped.
            TextView tv = (TextView) mLayoutInflater.inflate(R.layout.dialog_menu_item, null);
            tv.setText(mDataList.get(position));

            return tv;
        }
    }
}
