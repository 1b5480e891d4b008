/*
 * Shows a five-page image guide in a ViewPager with a row of dot indicators below it, and records
 * the current guide version as soon as the data is set up. The page-change listener moves the
 * highlighted dot and, on the last page, swaps the dots for a button. That button opens
 * BluetoothOpenActivity when the adapter is off and ScanDeviceActivity when it is on. Pressing
 * back twice within two seconds exits the app.
 */
package com.quamevio.dair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.BluetoothOpenActivity;
import com.quamevio.dair.adapter.CommonViewPageAdapter;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

	// 控件
	ViewPager view_pager;
	Button btn_goto;

	CommonViewPageAdapter adapter;
	List<View> viewList;

	// 底部index
	LinearLayout ll_dot;

	int viewSize;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_guide);
		view_pager = $(R.id.view_pager);
		btn_goto = $(R.id.btn_goto);
		ll_dot = $(R.id.ll_dot);
	}

	@Override
	protected void initData() {

		// 保存最新的引导页版本号
		SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);

		viewList = new ArrayList<View>();

		ImageView iv = createImageView();
		iv.setImageResource(R.drawable.guide_1);
		viewList.add(iv);

		iv = createImageView();
		iv.setImageResource(R.drawable.guide_2);
		viewList.add(iv);

		iv = createImageView();
		iv.setImageResource(R.drawable.guide_3);
		viewList.add(iv);

		iv = createImageView();
		iv.setImageResource(R.drawable.guide_4);
		viewList.add(iv);

		iv = createImageView();
		iv.setImageResource(R.drawable.guide_5);
		viewList.add(iv);

		// 底部index
		int layoutSize = UIUtil.dp2px(MyApplication.appContext, 6);
		LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(
				layoutSize, layoutSize);
		indexParams.rightMargin = indexParams.leftMargin = layoutSize / 2;
		// Dot count equals page count; the page listener relies on both being viewSize.
		viewSize = viewList.size();
		for (int i = 0; i < viewSize; i++) {
			View view = new View(this);
			view.setLayoutParams(indexParams);
			// The first dot starts highlighted because the pager opens on page 0.
			if (i == 0) {
				view.setBackgroundResource(R.drawable.index_checked_bg);
			} else {
				view.setBackgroundResource(R.drawable.index_normal_bg);
			}
			ll_dot.addView(view);
		}

		// Hidden until the last page is selected.
		btn_goto.setVisibility(View.GONE);

		adapter = new CommonViewPageAdapter(viewList);
		view_pager.setAdapter(adapter);
	}

	@Override
	protected void bindEvent() {
		btn_goto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//判断蓝牙模块有无打开
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager
						.getAdapter();
				
				// 判断蓝牙是否开启
				if (!bluetoothAdapter.isEnabled()) {
					startActivity(new Intent(GuideActivity.this,
							BluetoothOpenActivity.class));
				}else {
					startActivity(new Intent(GuideActivity.this,
							ScanDeviceActivity.class));
				}
			}
		});

		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Highlights only the dot whose index matches the selected page and resets the
				// others.
				for (int i = 0; i < viewSize && i < viewSize; i++) {
					if (position == i) {
						ll_dot.getChildAt(i).setBackgroundResource(
								R.drawable.index_checked_bg);
					} else {
						ll_dot.getChildAt(i).setBackgroundResource(
								R.drawable.index_normal_bg);
					}
				}

				// With five pages the last index is 4: the button appears and the dots hide; any
				// earlier page reverses this.
				if (position == viewSize - 1) // 最后一页
				{
					btn_goto.setVisibility(View.VISIBLE);
					ll_dot.setVisibility(View.GONE);
				} else {
					btn_goto.setVisibility(View.GONE);
					ll_dot.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	ImageView createImageView() {
		ImageView iv = new ImageView(this);
		// FIT_XY stretches each guide image to fill the page, ignoring its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;
	}

	/**
	 * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
	 * toast.
	 */
	private long firstTime;

	@Override
	public void onBackPressed() {
		long secondTime = System.currentTimeMillis();

		// Example: a press at t shows the toast; another at t+1500 exits, while one at t+2500
		// shows the toast again and restarts the window.
		if (secondTime - firstTime > 2000) {
			ToastUtil.showToastShort(GuideActivity.this, "再按一次退出");
			firstTime = secondTime;
		} else {
			MyApplication.appContext.exitApp(0);
		}
	}

}
