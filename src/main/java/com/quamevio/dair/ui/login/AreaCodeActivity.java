/*
 * Shows a fixed list of selectable region codes and hands the one tapped back to the caller as an
 * activity result. initView sets up the list layout, initData fills the in-memory list and
 * attaches the adapter, and the adapter both draws each row and, on a tap, returns the "area_code"
 * extra with RESULT_OK and finishes. The list is built once and shared by every adapter call
 * through mDataList.
 */
package com.quamevio.dair.ui.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.TextTitleBar;

import java.util.ArrayList;
import java.util.List;

public class AreaCodeActivity extends BaseActivity {
  private RecyclerView mRecyclerView;
  private TextTitleBar mTitleBar;
  /**
   * Filled by initDataList before the adapter is attached; the adapter reads it by position, so
   * its order is the on-screen order.
   */
  private List<AreaCodeBean> mDataList;

  @Override protected void initView() {
    setContentView(R.layout.activity_recycler);
    mRecyclerView = findViewById(R.id.recycleView);
    mTitleBar = findViewById(R.id.titlebar);
  }

  /**
   * Uses mTitleBar and mRecyclerView, so initView must have run first; the list is created before
   * setAdapter so the adapter never reads a null list.
   */
  @Override protected void initData() {
    mTitleBar.setTitleText(R.string.choose_area_code);
    initDataList();
    mRecyclerView.setAdapter(new AreaAdapter());
  }

  private void initDataList() {
    /**
     * 列表添加目前支持的国家和区域
     */
    mDataList = new ArrayList<>();
    // Codes are stored without a plus sign and onBindViewHolder adds it, so "0086" is shown as
    // "+0086" while the caller receives the bare "0086".
    mDataList.add(new AreaCodeBean("中国大陆", "0086"));
    mDataList.add(new AreaCodeBean("香港", "00852"));
  }

  @Override protected void bindEvent() {
  }

  private class AreaAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private int padding;

    public AreaAdapter() {
      // Converted once per adapter rather than per row; the 20 dp value becomes the left and right
      // inner padding of every row.
      padding = UIUtil.dp2px(AreaCodeActivity.this, 20);
    }

    /**
     * Builds each row in code rather than from a layout: a 55 dp tall horizontal bar. The name
     * text takes all spare width through zero width with weight 1, and the code text wraps its
     * content at the right edge.
     */
    @Override public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Context context = AreaCodeActivity.this;
      LinearLayout item = new LinearLayout(AreaCodeActivity.this);
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setLayoutParams(
          new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UIUtil.dp2px(context, 55)));
      item.setPadding(padding, 0, padding, 0);
      TextView area_name = new TextView(AreaCodeActivity.this);
      area_name.setGravity(Gravity.CENTER_VERTICAL);
      // These ids are what onBindViewHolder looks up through holder.getView, so the two must
      // match.
      area_name.setId(R.id.tv_title);
      area_name.setTextColor(ContextCompat.getColor(context, R.color.sec_text_color));
      area_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      item.addView(area_name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

      TextView area_code = new TextView(AreaCodeActivity.this);
      area_code.setId(R.id.tv_content);
      area_code.setGravity(Gravity.CENTER_VERTICAL);
      area_code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      area_code.setTextColor(ContextCompat.getColor(context, R.color.main_text_color));
      item.addView(area_code, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.MATCH_PARENT));
      return new BaseViewHolder(item);
    }

    @Override public void onBindViewHolder(BaseViewHolder holder, int position) {
      TextView area_name = holder.getView(R.id.tv_title);
      TextView area_code = holder.getView(R.id.tv_content);
      final AreaCodeBean areaCodeBean = mDataList.get(position);
      area_name.setText(areaCodeBean.areaName);
      area_code.setText(String.format("+%s", areaCodeBean.code));
      // Set on every bind so the listener captures the bean for the current position; a recycled
      // row gets a fresh listener.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent intent = new Intent();
          // InputPhoneActivity reads this "area_code" extra in onActivityResult when the result is
          // RESULT_OK.
          intent.putExtra("area_code", areaCodeBean.code);
          setResult(RESULT_OK, intent);
          finish();
        }
      });
    }

    @Override public int getItemCount() {
      return mDataList.size();
    }
  }

  private class AreaCodeBean {
    String areaName;
    String code;

    AreaCodeBean(String areaName, String code) {
      this.areaName = areaName;
      this.code = code;
    }
  }
}
